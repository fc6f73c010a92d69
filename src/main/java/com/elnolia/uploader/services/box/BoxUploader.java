/*
 * Uploads one file to Box as a multipart POST into the folder chosen in preferences, optionally
 * sharing it. upload refreshes the token first and then calls performUpload. If that reports a
 * token error, upload forces one more refresh and retries once. checkAuthorization turns refresh
 * failures into notifications and a false result, which upload maps to a fatal error. A reply
 * counts as success only when it is JSON containing total_count.
 */
package com.elnolia.uploader.services.box;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.BaseUploadService;
import com.elnolia.uploader.services.CredentialTokens;
import com.elnolia.uploader.services.UploadResult;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.ProgressEntity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxUploader extends BaseUploadService {

    public BoxUploader() {
        super(BoxUploader.class.getName());
    }

    /**
     * Returns false after showing a notification when the refresh reports an error; force is
     * passed straight to the refresh call, and upload sets it only after a token error.
     */
    private boolean checkAuthorization(SharedPreferences prefs, boolean force) {
        boolean ret = true;

        //check the authorization
        SparseArray<Object> tmpPrefs = CredentialTokens.refreshToken(
                this, 
                prefs, 
                uuid, 
                force, 
                R.string.box_api_key, 
                R.string.box_client_secret, 
                R.string.box_token_url, 
                R.string.box_auth_refresh_token_expires, 
                R.string.box_auth_refresh_token, 
                R.string.box_auth_token);
        if (tmpPrefs.get(1) != null) {
            ret = false;
            if ("I".equals(tmpPrefs.get(2))) {
                // When key 2 equals "I", the generic network message is shown; otherwise the
                // message at key 1 is shown under notification id 65536.
                showErrorRes(R.string.uploading_notif_error_network);
            }
            else {
                notifyError(65536, (String)tmpPrefs.get(1));
            }
        }

        return ret;
    }

    @Override
    protected UploadResult upload(SharedPreferences prefs, Bundle extras, String file) {
        UploadResult ret;

        //check the authorization
        if (!checkAuthorization(prefs, false)) {
            // Without valid credentials, no upload is attempted at all.
            return UploadResult.UPLOAD_ERROR_FATAL;
        }

        //perform upload
        ret = performUpload(prefs, extras, file);

        //check the token
        if (ret == UploadResult.UPLOAD_ERROR_TOKEN) {
            //check the authorization
            if (checkAuthorization(prefs, true)) {
                //perform upload
                ret = performUpload(prefs, extras, file);
            }
            else {
                // If even a forced refresh fails, the upload is not retried and the error is
                // fatal.
                ret = UploadResult.UPLOAD_ERROR_FATAL;
            }
        }

        return ret;
    }

    @Override
    protected int getNotificationId() {
        // The token key's resource id doubles as this service's notification id.
        return R.string.box_auth_token;
    }

    @Override
    protected Bundle buildExtras(SharedPreferences prefs) {
        // performUpload reads all its settings from prefs, so the extras stay empty.
        return new Bundle();
    }

    protected UploadResult performUpload(SharedPreferences prefs, Bundle extras, String filePath) {
        UploadResult ret;
        File file = new File(filePath);
        HttpPost post = OAuthUtil.createRequest(getString(R.string.box_upload_url));
        // The token is read from prefs on each call rather than kept in a field.
        post.addHeader("Authorization", "Bearer " + getStringPref(prefs, R.string.box_auth_token, ""));

        ProgressEntity entity = new ProgressEntity(this);
        try {
            entity.addPart("filename", new StringBody(file.getName()));
            // The parent folder defaults to "0", matching the default set on the preferences
            // screen.
            entity.addPart("parent_id", new StringBody(getStringPref(prefs, R.string.box_album, "0")));

        }
        catch(final UnsupportedEncodingException ex) {
            // If either text part cannot be encoded, the failure is only logged, the rest of this
            // block is skipped and the upload still goes ahead.
            Logger.logDebug(logTag, "Error creating info for upload", ex);
        }
        // The file part is added outside the try, so it is sent even when the text parts fail.
        entity.addPart("file", new FileBody(file));

        //sharing information
        if (getBooleanPref(prefs, R.string.box_share, false)) {
            try {
                // Sharing fields are sent only when sharing is on: a share flag, an optional
                // message and one part per address.
                entity.addPart("share", new StringBody("1", Charset.defaultCharset()));

                String tmp = getStringPref(prefs, R.string.box_share_message, "");
                if (tmp != null && tmp.length() > 0) {
                    entity.addPart("message", new StringBody(tmp, Charset.defaultCharset()));
                }

                tmp = getStringPref(prefs, R.string.box_share_emails, "");
                if (tmp != null && tmp.length() > 0) {
                    // Addresses are split on commas and blank pieces are skipped, so "a@x,,b@x"
                    // produces two emails[] parts.
                    String[] emails = tmp.split(",");
                    for (String email : emails) {
                        if (email.trim().length() > 0) {
                            entity.addPart("emails[]", new StringBody(email, Charset.defaultCharset()));
                        }
                    }
                }
            }
            catch(final UnsupportedEncodingException ex) {
                Logger.logDebug(logTag, "Error creating sharing data", ex);
            }
        }

        post.setEntity(entity);

        //perform upload
        StringBuilder build = new StringBuilder();
        // build receives the response body that is checked below.
        ret = post(post, build);

        if (ret == UploadResult.UPLOAD_OK) {
            //check the correctness of the response
            try {
                JSONObject obj = new JSONObject(build.toString());
                // A transport success is accepted only when the body is JSON with total_count;
                // anything else is shown to the user and reported as fatal, so upload does not
                // retry it.
                if (obj.has("total_count")) {
                    ret = UploadResult.UPLOAD_OK;
                }
                else {
                    showErrorMessage(build.toString());
                    return UploadResult.UPLOAD_ERROR_FATAL;
                }
            }
            catch(JSONException ex) {
                showErrorMessage(ex.getMessage());
                return UploadResult.UPLOAD_ERROR_FATAL;
            }
        }

        return ret;
    }

    @Override
    public int getUploadType() {
        // The Box logo drawable id serves as the upload type value.
        return R.drawable.logo_box;
    }

    @Override
    public Class getServiceClass() {
        // Links this uploader to the Box preferences screen.
        return BoxPreferences.class;
    }

    @Override
    public final String getServiceName() {
        return "Box";
    }
}
