package com.elnolia.uploader.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * File type, folder and encoding helpers shared by the monitor and the uploaders.
 */
public final class UploadUtils {
    public static final String nullString = null;
    public static final String DEFAULT_CHARSET = "UTF-8";
    /** An empty multipart body, for signed requests that send only their parameters */
    public static final MultipartEntity NO_PARTS = new MultipartEntity();

    private UploadUtils() {
    }

    /** The MIME type from the file extension, else from the content resolver; null when unknown. */
    public static String getMimeType(Context context, File file) {
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mime == null) {
            mime = URLConnection.guessContentTypeFromName(name);
        }
        if (mime == null && context != null) {
            mime = context.getContentResolver().getType(Uri.fromFile(file));
        }
        return mime;
    }

    /** The camera folder under base, or under the shared pictures folder (DCIM) when base is null. */
    public static String findImageDirectory(File base) {
        if (base == null) {
            base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        }
        return new File(base, "Camera").getAbsolutePath();
    }

    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
