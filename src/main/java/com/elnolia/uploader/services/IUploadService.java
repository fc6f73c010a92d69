package com.elnolia.uploader.services;

/**
 * What the monitor needs of an uploader class: its service name.
 */
public interface IUploadService {
    String getServiceName();
}
