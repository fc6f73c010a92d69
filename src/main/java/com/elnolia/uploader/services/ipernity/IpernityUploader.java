/*
 * Uploads one file to Ipernity as a signed multipart POST and turns the JSON reply into an
 * UploadResult. buildExtras copies the user's Ipernity preferences into a Bundle keyed by the same
 * resource strings that upload later reads back, so both methods must use matching keys. upload
 * puts every parameter into a key-sorted map, signs the concatenation, and then sends those same
 * entries as form parts next to the file. The HTTP client is created per call and shut down in a
 * finally block, whichever way the method returns.
 */
package com.elnolia.uploader.services.ipernity;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.BaseUploadService;
import com.elnolia.uploader.services.UploadResult;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.Md5Util;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.ProgressEntity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IpernityUploader extends BaseUploadService {

  public IpernityUploader() {
    super(IpernityUploader.class.getName());
  }


  @Override
  protected UploadResult upload(SharedPreferences prefs, Bundle meta,
      String url) {
    // The url argument is treated as a local file path, not a web address.
    File file = new File(url);

    // A TreeMap keeps the keys in alphabetical order, and the signature loop below depends on that
    // order.
    SortedMap<String, String> params = new TreeMap<String, String>();
    params.put("api_key", getString(R.string.ipernity_api_key));
    params.put("auth_token", getStringPref(prefs, R.string.ipernity_token,
        ""));
    // The title is sent only when the flag is set, and it is then the bare file name; otherwise
    // the parameter is left out of both the signature and the form.
    if (meta.getBoolean(getString(R.string.ipernity_title))) {
      params.put("title", file.getName());
    }
    params.put("description", meta.getString(getString(R.string.ipernity_description)));
    params.put("license", meta.getString(getString(R.string.ipernity_license)));
    // Boolean visibility options go out as "1" or "0" strings.
    params.put("is_public", meta.getBoolean(getString(R.string.ipernity_public)) ? "1" : "0");
    params.put("is_family", meta.getBoolean(getString(R.string.ipernity_family)) ? "1" : "0");
    params.put("is_friend", meta.getBoolean(getString(R.string.ipernity_friend)) ? "1" : "0");
    params.put("safety", meta.getString(getString(R.string.ipernity_safetylevel)));
    params.put("keywords", meta.getString(getString(R.string.ipernity_keywords)));
    params.put("perm_comment", meta.getString(getString(R.string.ipernity_perm_comment)));
    params.put("perm_tag", meta.getString(getString(R.string.ipernity_perm_tag)));
    params.put("perm_tagme", meta.getString(getString(R.string.ipernity_perm_tagme)));

    // The signature input is each key followed directly by its value, in sorted key order, then
    // the method name "upload.file", then the secret key. For example, {api_key=k, auth_token=t}
    // gives "api_keykauth_tokentupload.file" plus the secret.
    StringBuilder builder = new StringBuilder();
    for (Entry<String, String> e : params.entrySet()) {
      builder.append(e.getKey()).append(e.getValue());
    }
    builder.append("upload.file");

    String accessSecret = getString(R.string.ipernity_secret_key);
    builder.append(accessSecret);

    try {
      // api_sig is added only after the signature string is built, so it never signs itself. If
      // MD5 is not available, the exception is logged and the request goes out without api_sig.
      params.put("api_sig",
          Md5Util.md5Hex(builder.toString()).toLowerCase(Locale.getDefault()));
    }
    catch (NoSuchAlgorithmException e1) {
      Logger.logError(logTag, "Error signing", e1);
    }

    HttpClient httpclient = new DefaultHttpClient();
    try {
      // preparing post
      HttpPost post = OAuthUtil.createRequest("https://api.ipernity.com/api/upload.file/json");

      ProgressEntity entity = new ProgressEntity(getApplicationContext());
      // The file part is added before the text parameters. Each parameter that fails to encode is
      // logged and skipped, and the upload continues.
      entity.addPart("file", new FileBody(file));
      for (Entry<String, String> e : params.entrySet()) {
        try {
          entity.addPart(e.getKey(), new StringBody(e.getValue()));
        }
        catch (UnsupportedEncodingException e1) {
          Logger.logError(logTag, "Error sending", e1);
        }
      }
      post.setEntity(entity);

      String jsonText;
      try {
        // BasicResponseHandler returns the body as a string. A non-2xx status arrives as an
        // IOException here, so it is reported as a network error.
        jsonText = httpclient.execute(post, new BasicResponseHandler());
      }
      catch (IOException e) {
        showErrorRes(R.string.uploading_notif_error_network);
        return UploadResult.UPLOAD_ERROR_NETWORK;
      }
      try {
        JSONObject json = new JSONObject(jsonText);
        // A reply without an api.status field counts as fatal and is shown as the service-disabled
        // message.
        if (!json.has("api") || !json.getJSONObject("api").has("status")) {
          showErrorRes(R.string.uploading_notif_error_disabled);
          return UploadResult.UPLOAD_ERROR_FATAL;
        }
        // Only a status of "error", in any letter case, is a failure; any other status falls
        // through to UPLOAD_OK. The code and message are shown joined, as "code-message".
        if ("error".equalsIgnoreCase(json.getJSONObject("api").getString("status"))) {
          showErrorMessage(json.getJSONObject("api").getString("code") + "-" +
              json.getJSONObject("api").getString("message"));
          return UploadResult.UPLOAD_ERROR_FATAL;
        }
      }
      catch (JSONException e) {
        Logger.logError(logTag, "Error in JSON", e);
        // When the reply can't be parsed as JSON, the raw response text is shown to the user.
        showErrorMessage(jsonText);
        return UploadResult.UPLOAD_ERROR_FATAL;
      }
    }
    finally {
      // This runs after each of the early returns above as well, so every path releases the
      // connection manager.
      httpclient.getConnectionManager().shutdown();
    }

    return UploadResult.UPLOAD_OK;
  }

  @Override
  protected int getNotificationId() {
    // The resource id of the token string doubles as this service's notification id.
    return R.string.ipernity_token;
  }

  @Override
  protected Bundle buildExtras(SharedPreferences prefs) {
    // Each value is stored under the resolved preference-key string. Missing preferences fall back
    // to the defaults given here: title on, the friend, family and public flags off, and keywords
    // empty.
    Bundle meta = new Bundle();
    meta.putBoolean(getString(R.string.ipernity_title),
        getBooleanPref(prefs, R.string.ipernity_title, true));
    meta.putString(getString(R.string.ipernity_description),
        getStringPref(prefs, R.string.ipernity_description,
            "Uploaded by <a href=\"http://app.example\">Auto Uploader</a>"));
    meta.putString(getString(R.string.ipernity_license),
        getStringPref(prefs, R.string.ipernity_license, "1"));
    meta.putBoolean(getString(R.string.ipernity_friend),
        getBooleanPref(prefs, R.string.ipernity_friend, false));
    meta.putBoolean(getString(R.string.ipernity_family),
        getBooleanPref(prefs, R.string.ipernity_family, false));
    meta.putBoolean(getString(R.string.ipernity_public),
        getBooleanPref(prefs, R.string.ipernity_public, false));
    meta.putString(getString(R.string.ipernity_safetylevel),
        getStringPref(prefs, R.string.ipernity_safetylevel, "1"));
    meta.putString(getString(R.string.ipernity_keywords),
        getStringPref(prefs, R.string.ipernity_keywords, ""));
    meta.putString(getString(R.string.ipernity_perm_comment),
        getStringPref(prefs, R.string.ipernity_perm_comment, "5"));
    meta.putString(getString(R.string.ipernity_perm_tag),
        getStringPref(prefs, R.string.ipernity_perm_tag, "5"));
    meta.putString(getString(R.string.ipernity_perm_tagme),
        getStringPref(prefs, R.string.ipernity_perm_tagme, "5"));
    return meta;
  }

  @Override
  public int getUploadType() {
    return R.drawable.logo_ipernity;
  }

  @Override
  public Class getServiceClass() {
    return IpernityPreferences.class;
  }

  @Override
  public final String getServiceName() {
    return "Ipernity";
  }

}
