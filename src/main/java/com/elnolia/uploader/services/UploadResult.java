/*
 * Outcomes onHandleIntent maps to finishing, invalidating, retrying or disabling a task.
 */
package com.elnolia.uploader.services;

public enum UploadResult {
    UPLOAD_OK,
    UPLOAD_ERROR,
    UPLOAD_ERROR_NETWORK,
    UPLOAD_ERROR_FATAL,
    UPLOAD_ERROR_TOKEN,
    UPLOAD_ERROR_INVALID_FILE,
    UPLOAD_CANCEALED,
}
