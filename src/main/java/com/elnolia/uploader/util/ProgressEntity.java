/*
 * Multipart body whose writeTo sends all its bytes through a ProgressOutputStream sized by
 * getContentLength, so the upload broadcasts its percent and can be cancelled.
 */
package com.elnolia.uploader.util;

import android.content.Context;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Multipart request body that reports the upload progress while it is written.
 */
public class ProgressEntity extends MultipartEntity {
    private final Context context;

    public ProgressEntity(Context context) {
        this.context = context;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        ProgressOutputStream progress = new ProgressOutputStream(context, out, getContentLength());
        try {
            super.writeTo(progress);
        } finally {
            // Runs even when writing fails or is cancelled, so the receiver never stays
            // registered; the wrapper isn't closed, which leaves the caller's stream open.
            progress.release();
        }
    }
}
