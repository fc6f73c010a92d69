/*
 * Uploads one local file to the photo service in two requests. A POST signed with the stored
 * access token and secret sends the name, location, privacy and tags and gets back an upload key
 * and photo id. A second, unsigned multipart POST then sends those with the consumer key, the
 * access token and the file itself. buildExtras stores privacy and tags under the same string keys
 * that upload reads from its data bundle. Network failures return a network-error result; anything
 * else returns a fatal one, unless the reply's error field reads none.
 */
package com.elnolia.uploader.services.fivehundredpx;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.BaseUploadService;
import com.elnolia.uploader.services.UploadResult;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.ProgressEntity;
import com.elnolia.uploader.util.UploadUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class FiveHundredPxUploader extends BaseUploadService {
    
    /** Creates an instance of this class. */
    public FiveHundredPxUploader() {
        super(FiveHundredPxUploader.class.getName());
        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected UploadResult upload(final SharedPreferences prefs, Bundle data, final String localResource) {
        
        // Empty strings are the defaults when nothing is stored under the keys that the login
        // result fills.
        final String token = getStringPref(prefs, R.string.fivehundredpx_user_token, "");
        final String secret = getStringPref(prefs, R.string.fivehundredpx_user_secret, "");
        
        File resource = new File(localResource);
        
        OAuthConsumer consumer = new CommonsHttpOAuthConsumer(getString(R.string.fivehundredpx_key), getString(R.string.fivehundredpx_secret));
        consumer.setTokenWithSecret(token, secret);
        
        // get an upload key
        Bundle params = new Bundle();
        params.putString("name", resource.getName());
        params.putString("description", "");
        params.putString("category", "0");
        
        // Location is sent only when flagged; the array holds latitude at index 0 and longitude at
        // index 1, and each is turned into a decimal string.
        if (data.getBoolean("#hasGPS")) {
            double[] loc = data.getDoubleArray("#GPS");
            params.putString("latitude", String.valueOf(loc[0]));
            params.putString("longitude", String.valueOf(loc[1]));
        }
        
        // Privacy true becomes "1" and false becomes "0"; buildExtras defaults it to true.
        params.putString("privacy", data.getBoolean(getString(R.string.fivehundredpx_privacy)) ? "1" : "0");
        params.putString("tags", data.getString(getString(R.string.fivehundredpx_tags)));
        
        String response = null;
        try {
            // An IOException from this request is reported as a network error.
            response = OAuthUtil.signedPostBody(getString(R.string.fivehundredpx_uploadkey_url), null, params, UploadUtils.DEFAULT_CHARSET, consumer);
            Logger.logVerbose(logTag, "Response from POST upload_key: " + response);
        } catch (IOException ioe) {
            Logger.logError(logTag, "Error getting upload_key", ioe);
            showErrorRes(R.string.uploading_notif_error_network);
            return UploadResult.UPLOAD_ERROR_NETWORK;
        }
        // Cleared so none of the first request's metadata is repeated in the multipart body, which
        // carries only the key, photo id, consumer key, access token and filename.
        params.clear();
        try {
            JSONObject jsonResp = new JSONObject(response);
            if (jsonResp.has("error")) {
                showErrorMessage(jsonResp.getString("error"));
                return UploadResult.UPLOAD_ERROR_FATAL;
            }
            
            params.putString("upload_key", jsonResp.getString("upload_key"));
            // The numeric id is sent as text, so 42 becomes "42". A reply without upload_key or
            // photo.id ends as a fatal error through the JSONException catch.
            params.putString("photo_id", String.valueOf(jsonResp.getJSONObject("photo").getInt("id")));
            
        } catch (JSONException je) {
            Logger.logError(logTag, "Error getting upload key", je);
            showErrorMessage(je.getMessage());
            return UploadResult.UPLOAD_ERROR_FATAL;
        }
        
        params.putString("consumer_key", getString(R.string.fivehundredpx_key));
        
        params.putString("access_key", token);
        
        params.putString("filename", resource.getName());
        
        // now do the actual upload
        HttpPost request = null;
        ProgressEntity requestentity = new ProgressEntity(this);
        
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.logVerbose(logTag, params.keySet().toString());
        }
        
        for (String key : params.keySet()) {
            try {
                // Each value becomes its own text part; one that cannot be encoded is logged and
                // left out while the rest are still added.
                requestentity.addPart(key, new StringBody(params.getString(key)));
            } catch (UnsupportedEncodingException e) {
                Logger.logError(logTag, "Error setting file properties", e);
            }
        }
        
        String fileMimetype = UploadUtils.getMimeType(getApplicationContext(), resource);
        
        // Without a detected MIME type, the file part uses the library's default content type.
        if (fileMimetype == null) {
            requestentity.addPart("file", new FileBody(resource));
        } else {
            requestentity.addPart("file", new FileBody(resource, fileMimetype));
        }
        
        request = new HttpPost(getString(R.string.fivehundredpx_upload_url));
        request.setEntity(requestentity);
        
        String responseStr = null;
        
        try {
            
            // This request is not OAuth-signed; authorization rests on the access_key part.
            // ClientProtocolException is an IOException, so it is caught first and treated as
            // fatal instead of as a network error.
            responseStr = OAuthUtil.readBody(new DefaultHttpClient().execute(request));
            
        } catch (ClientProtocolException e) {
            Logger.logError(logTag, "Error uploading", e);
            showErrorMessage(e.getMessage());
            return UploadResult.UPLOAD_ERROR_FATAL;
        } catch (IOException ioe) {
            Logger.logError(logTag, "Error uploading", ioe);
            showErrorRes(R.string.uploading_notif_error_network);
            return UploadResult.UPLOAD_ERROR_NETWORK;
        }
        
        Logger.logVerbose(logTag, "Response: \"" + responseStr + "\"");
        
        try {
            final JSONObject response1 = new JSONObject(responseStr);
            // Success comes only when the error field equals "none." ignoring case, such as
            // "None.". Any other error text, a reply without an error field, or a body that is not
            // JSON is shown and returned as fatal.
            if (response1.has("error")) {
                if (response1.getString("error").equalsIgnoreCase("none.")) {
                    return UploadResult.UPLOAD_OK;
                }
                showErrorMessage(response1.getString("error"));
                return UploadResult.UPLOAD_ERROR_FATAL;
            } else {
                showErrorMessage(response1.toString());
                return UploadResult.UPLOAD_ERROR_FATAL;
            }
        } catch (JSONException e) {
            showErrorMessage(responseStr);
            return UploadResult.UPLOAD_ERROR_FATAL;
        }
        
    }
    
    @Override
    protected int getNotificationId() {
        return R.string.fivehundredpx_user_token;
    }
    
    @Override
    protected Bundle buildExtras(SharedPreferences prefs) {
        Bundle extras = new Bundle();
        // Privacy defaults to true and tags to empty text, stored under the resolved strings that
        // upload looks up in its data bundle.
        extras.putBoolean(getString(R.string.fivehundredpx_privacy), getBooleanPref(prefs, R.string.fivehundredpx_privacy, true));
        extras.putString(getString(R.string.fivehundredpx_tags), getStringPref(prefs, R.string.fivehundredpx_tags, ""));
        return extras;
    }
    
    @Override
    public int getUploadType() {
        return R.drawable.logo_500px;
    }
    
    @Override
    public Class getServiceClass() {
        
        return FiveHundredPxPreferences.class;
    }
    
    @Override
    public final String getServiceName() {
        return "500px";
    }
}
