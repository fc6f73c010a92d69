/*
 * Uploads one image to Photobucket with an OAuth-signed multipart POST. A Bundle of upload fields
 * gets the OAuth parameters added and is then signed against the api.photobucket.com URL for the
 * album's upload path. The request itself goes to the user's own subdomain, with the
 * oauth-prefixed entries in an Authorization header. Every entry of the bundle is also sent as a
 * form part next to the file. HTTP and JSON failures are mapped to invalid-file, network or fatal
 * results, and only a reply whose status is "OK" counts as success.
 */
package com.elnolia.uploader.services.photobucket;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.BaseUploadService;
import com.elnolia.uploader.services.UploadResult;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.ProgressEntity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotobucketUploader extends BaseUploadService {

  public PhotobucketUploader() {
    super(PhotobucketUploader.class.getName());
  }

  @Override
  protected UploadResult upload(SharedPreferences prefs, Bundle meta,
      String url) {
    File file = new File(url);
    String uploadPath;
    Bundle oauthBundle = new Bundle();

    // building the post request
    oauthBundle.putString("format", "json");
    oauthBundle.putString("type", "image");
    oauthBundle.putString("filename", file.getName());
    // The declared file length is taken from the file on disk at request-building time.
    oauthBundle.putString("uploadfile_length", String.valueOf(file.length()));
    oauthBundle.putString("scramble", Boolean.toString(getBooleanPref(prefs,
        R.string.photobucket_scramble, false)));

    // The GPS fields are sent only when meta carries "#hasGPS". The "#GPS" array is read as
    // latitude, longitude and altitude at indexes 0, 1 and 2. buildExtras leaves meta empty, so
    // these keys must come from the caller; Bundle.getBoolean returns false when the key is
    // absent.
    if (meta.getBoolean("#hasGPS")) {
      double[] GPS = meta.getDoubleArray("#GPS");
      oauthBundle.putString("latitude", String.valueOf(GPS[0]));
      oauthBundle.putString("longitude", String.valueOf(GPS[1]));
      oauthBundle.putString("altitude", String.valueOf(GPS[2]));
    }

    oauthBundle = OAuthUtil.addOAuthParams(oauthBundle,
        getString(R.string.photobucket_api_key),
        getStringPref(prefs, R.string.photobucket_token, ""));

    // The album path is URL-encoded and appended straight after the username, giving
    // /album/<username><path>/upload. With an empty path, this targets the user's root album.
    uploadPath = new StringBuilder().append("/album/")
        .append(getStringPref(prefs, R.string.photobucket_username, ""))
        .append(URLEncoder.encode(getStringPref(prefs, R.string.photobucket_album_path, "")))
        .append("/upload").toString();

    try {
      // The signature covers the api.photobucket.com URL even though the POST is sent to the
      // subdomain host. A signing failure ends the upload as fatal.
      oauthBundle = OAuthUtil.signParams(oauthBundle,
          "http://api.photobucket.com" + uploadPath,
          "POST",
          getString(R.string.photobucket_api_secret),
          getStringPref(prefs, R.string.photobucket_secret, ""),
          false);
    }
    catch (Exception e) {
      Logger.logError(logTag, "Error signing", e);
      showErrorMessage(e.getMessage());
      return UploadResult.UPLOAD_ERROR_FATAL;
    }

    // creating oauth header
    StringBuilder oauthHeader = new StringBuilder();
    oauthHeader.append("OAuth ");
    Iterator<String> iterator = oauthBundle.keySet().iterator();
    while (iterator.hasNext()) {
      String key = iterator.next();
      if (key.startsWith("oauth")) {
        // Unlike the album request in PhotobucketPreferences, the header values are written as
        // they are, without URL-encoding.
        oauthHeader.append(key).append("=\"").append(oauthBundle.getString(key)).append("\", ");
      }
    }
    oauthHeader.delete(oauthHeader.length() - 2, oauthHeader.length());

    // create the url
    StringBuilder urlbuf = new StringBuilder();
    urlbuf.append("http://").append(getStringPref(prefs, R.string.photobucket_subdomain, "")).append(uploadPath);
    HttpPost httpPost = OAuthUtil.createRequest(urlbuf.toString());
    // setting oauth header
    httpPost.addHeader("Authorization", oauthHeader.toString());
    Logger.logVerbose(logTag, "url=\"" + urlbuf.toString() + "\"");

    // add data
    ProgressEntity reqEntity = new ProgressEntity(getApplicationContext());
    // uploading file
    reqEntity.addPart("uploadfile", new FileBody(file));

    try {
      iterator = oauthBundle.keySet().iterator();
      while (iterator.hasNext()) {
        String key = iterator.next();
        // All bundle entries, including the oauth ones, go into the form body as well as the
        // header. If any one fails to encode, the whole upload stops as fatal.
        reqEntity.addPart(key, new StringBody(oauthBundle.getString(key)));
      }
    }
    catch (UnsupportedEncodingException e) {
      Logger.logError(logTag, "Error creating FORM", e);
      showErrorMessage(e.getMessage());
      return UploadResult.UPLOAD_ERROR_FATAL;
    }
    httpPost.setEntity(reqEntity);

    String jsonText;
    try {
      jsonText = new DefaultHttpClient().execute(httpPost, new BasicResponseHandler());
    }
    catch (HttpResponseException e) {
      Logger.logError(logTag, "Error uploading file: status code=" + e.getStatusCode(), e);
      if (e.getStatusCode() == HttpURLConnection.HTTP_UNSUPPORTED_TYPE) {
        showFormattedError(R.string.uploading_notif_error_invalid_file, url);
        return UploadResult.UPLOAD_ERROR_INVALID_FILE;
      }
      showErrorMessage(e.getMessage());
      return UploadResult.UPLOAD_ERROR_FATAL;
    }
    catch (ClientProtocolException e) {
      Logger.logError(logTag, "Error uploading file", e);
      showErrorMessage(e.getMessage());
      return UploadResult.UPLOAD_ERROR_FATAL;
    }
    catch (IOException e) {
      // Only plain I/O failures, such as a dropped connection, map to the network-error result.
      Logger.logError(logTag, "Error uploading file", e);
      showErrorRes(R.string.uploading_notif_error_network);
      return UploadResult.UPLOAD_ERROR_NETWORK;
    }

    try {
      JSONObject data = new JSONObject(jsonText);
      // Any status other than "OK" is fatal. The text is taken from error.message, or from message
      // when status is "Exception", or else is the whole reply.
      if (!"OK".equals(data.getString("status"))) {
        String error = data.has("error") ? data.getJSONObject("error")
            .getString("message")
            : (data.getString("status").equals("Exception") ? data
                .getString("message") : data.toString());
        showErrorMessage(error);
        return UploadResult.UPLOAD_ERROR_FATAL;
      }
    }
    catch (JSONException e) {
      Logger.logError(logTag, "Error in JSON", e);
      showErrorMessage(jsonText);
      return UploadResult.UPLOAD_ERROR_FATAL;
    }

    return UploadResult.UPLOAD_OK;
  }

  @Override
  protected int getNotificationId() {
    // The resource id of the token string doubles as this service's notification id.
    return R.string.photobucket_token;
  }

  @Override
  protected Bundle buildExtras(SharedPreferences prefs) {
    // No extra upload options are collected here; the scramble flag and album path are read from
    // preferences during upload.
    return new Bundle();
  }

  @Override
  public int getUploadType() {
    return R.drawable.logo_photobucket;
  }

  @Override
  public Class getServiceClass() {
    return PhotobucketPreferences.class;
  }

  @Override
  public final String getServiceName() {
    return "Photobucket";
  }

}
