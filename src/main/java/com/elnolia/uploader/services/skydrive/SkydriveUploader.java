/*
 * Background service that uploads one local file to OneDrive. upload refreshes the token if needed
 * and PUTs the file bytes into the chosen folder, or the root if none is set. When there is a
 * description or a GPS position, it sends a second PUT that sets those properties on the new item,
 * using the id from the first response. buildExtras captures the folder and description from
 * preferences into a Bundle, and upload reads them back under the same resource-string keys. Each
 * outcome maps to an UploadResult: token, network or fatal error, or OK.
 */
package com.elnolia.uploader.services.skydrive;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.BaseUploadService;
import com.elnolia.uploader.services.UploadResult;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.ProgressInputEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class SkydriveUploader extends BaseUploadService {

    public SkydriveUploader() {
        super(SkydriveUploader.class.getName());
    }

    @Override
    protected UploadResult upload(SharedPreferences preferences,
                                  Bundle parameters, String localFile) {

        SparseArray<String> refresh =
                SkydriveTokenRefresher.refreshAccessToken(this, preferences, uuid, false);
        // A token failure stops the upload before any file access. Network failures show the
        // network string, and other failures pass on the service message.
        if (refresh.get(1) != null) {
            if ("I".equals(refresh.get(2))) {
                showErrorRes(R.string.uploading_notif_error_network);
            } else {
                notifyError(65536, refresh.get(1));
            }
            return UploadResult.UPLOAD_ERROR_TOKEN;
        }

        File file = new File(localFile);

        // Create upload URL
        String album = parameters.getString(getString(R.string.skydrive_album));
        StringBuilder url = new StringBuilder("https://apis.live.net/v5.0/");
        // An empty or missing folder id uploads to the root, matching the default in buildExtras.
        if (album == null || album.length() == 0) {
            url.append("me/skydrive");
        } else {
            url.append(album);
        }
        url.append("/files/");

        String filename;
        try {
            // The name is URL-encoded because it forms the last path segment, with a space as
            // "%20". If the charset is unsupported, spaces become underscores and no other
            // character is escaped.
            filename = URLEncoder.encode(file.getName(), Charset.defaultCharset().name()).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            Logger.logError(logTag, "Error encoding filename for SkyDrive", e);
            filename = file.getName().replace(' ', '_');
        }
        url.append(filename);
        // The token is read again from preferences so the value written by the refresher is used.
        url.append("?access_token=" + getStringPref(preferences, R.string.skydrive_token, ""));

        // Perform upload
        // The access token is masked before logging
        Logger.logVerbose(logTag, "URL for put: " + url.toString().replaceAll("access_token=[^&]*", "access_token=***"));

        HttpPut httpput = new HttpPut(url.toString());
        httpput.setHeader("Content-type", "application/json");
        String body = null;
        try {
            httpput.setEntity(new ProgressInputEntity(new FileInputStream(file), file.length(), this));
            body = OAuthUtil.readBody(new DefaultHttpClient().execute(httpput));
        } catch (ClientProtocolException e) {
            showErrorMessage(e.getMessage());
            return UploadResult.UPLOAD_ERROR_FATAL;
        } catch (IOException e) {
            showErrorRes(R.string.uploading_notif_error_network);
            return UploadResult.UPLOAD_ERROR_NETWORK;
        }

        Logger.logVerbose(logTag, "Response: \"" + body + "\"");

        JSONObject json;

        // Check upload response
        try {
            // A body that is not JSON, or that carries an "error" object, fails the upload as
            // fatal and shows the service message when one is present.
            json = new JSONObject(body);
            if (json.has("error")) {
                JSONObject error = json.getJSONObject("error");
                if (error.has("message")) {
                    showErrorMessage(error.getString("message"));
                } else {
                    showErrorMessage(body);
                }
                return UploadResult.UPLOAD_ERROR_FATAL;
            }
        } catch (JSONException e) {
            Logger.logError(logTag, "Error reading JSON", e);
            showErrorMessage(body);
            return UploadResult.UPLOAD_ERROR_FATAL;
        }

        // Update photo description and location
        String description = parameters.getString(getString(R.string.skydrive_description));

        // Only fields that have values are added. An empty object skips the second request
        // entirely.
        JSONObject properties = new JSONObject();
        try {
            if (description != null && description.length() > 0) {
                properties.put("description", description);
            }
            // "#hasGPS" tells whether the file has a position. The coordinates come from "#GPS"
            // as [latitude, longitude].
            if (parameters.getBoolean("#hasGPS")) {
                // The array must hold at least latitude and longitude.
                double[] coordinates = parameters.getDoubleArray("#GPS");
                properties.put("location", new JSONObject());
                properties.getJSONObject("location").put("latitude", coordinates[0]);
                properties.getJSONObject("location").put("longitude", coordinates[1]);
            }
        } catch (JSONException e) {
            // A JSON building error is only logged, and whatever was added before it can still be
            // sent.
            Logger.logError(logTag, "Error creating JSON", e);
        }
        if (properties.length() > 0) {
            url = new StringBuilder("https://apis.live.net/v5.0/");
            try {
                // The new item's id comes from the upload response. If it is missing the result is
                // fatal, even though the file is already stored.
                url.append(json.getString("id"));
            } catch (JSONException e) {
                Logger.logError(logTag, "Error reading ID from JSON", e);
                showErrorMessage(body);
                return UploadResult.UPLOAD_ERROR_FATAL;
            }
            url.append("?access_token=" + getStringPref(preferences, R.string.skydrive_token, ""));

            Logger.logVerbose(logTag, "URL for params: \"" + url.toString().replaceAll("access_token=[^&]*", "access_token=***") + "\"");

            httpput = new HttpPut(url.toString());
            httpput.setHeader("Content-type", "application/json");
            try {
                httpput.setEntity(new StringEntity(properties.toString()));
                body = OAuthUtil.readBody(new DefaultHttpClient().execute(httpput));
            } catch (ClientProtocolException e) {
                showErrorMessage(e.getMessage());
                return UploadResult.UPLOAD_ERROR_FATAL;
            } catch (IOException e) {
                showErrorRes(R.string.uploading_notif_error_network);
                return UploadResult.UPLOAD_ERROR_NETWORK;
            }

            // The body of the properties request is only logged; the result stays UPLOAD_OK.
            Logger.logVerbose(logTag, "Response: \"" + body + "\"");
        }

        return UploadResult.UPLOAD_OK;
    }

    @Override
    protected int getNotificationId() {
        // A resource id is reused as the notification id because it is a fixed int distinct from
        // other resource ids.
        return R.string.skydrive_token;
    }

    @Override
    protected Bundle buildExtras(SharedPreferences preferences) {
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.skydrive_album), getStringPref(preferences, R.string.skydrive_album, ""));
        // The fallback description matches the one seeded by SkydrivePreferences.initDefaults.
        bundle.putString(getString(R.string.skydrive_description), getStringPref(preferences, R.string.skydrive_description, "Uploaded by Auto Uploader"));
        return bundle;
    }

    @Override
    public int getUploadType() {
        return R.drawable.logo_skydrive;
    }

    @Override
    public Class getServiceClass() {
        return SkydrivePreferences.class;
    }

    @Override
    public final String getServiceName() {
        return "OneDrive";
    }
}
