/*
 * Runs Photobucket's OAuth login in a WebView activity, in two phases chosen by whether
 * authenticate receives any argument. The first phase posts a signed login request and stores the
 * returned request token, secret and next_step in oauthParams. onAuthStep then loads next_step in
 * the WebView. When the page reaches "apilogin/done", the task is started again with one argument,
 * which exchanges the stored token for the account's access token, secret, username, subdomain and
 * home URL. oauthParams is the state shared between the two phases, so it must be filled by the
 * first before the second runs.
 */
package com.elnolia.uploader.services.photobucket;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.AuthResult;
import com.elnolia.uploader.services.AuthenticateTask;
import com.elnolia.uploader.services.OAuthActivity;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.UploadUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotobucketAuthenticate extends OAuthActivity {

  /**
   * Holds the request token, token secret and next_step from the first phase. These are read back
   * by onAuthStep and by the token exchange.
   */
  private Bundle oauthParams;

  public PhotobucketAuthenticate() {
    super();
    oauthParams = new Bundle();
  }

  @Override
  protected void startAuthorization(Bundle savedInstanceState) {
    Toast.makeText(this, R.string.photobucket_warning, Toast.LENGTH_LONG).show();
    new AuthenticateTask(this).execute();
  }

  @Override
  protected boolean shouldOverrideUrl(WebView view, String url) {
    // The URL is matched by substring. Returning true means this class handled the page and the
    // WebView does not load it; any other URL returns false and loads normally.
    if (url.contains("apilogin/done")) {
      view.setVisibility(View.INVISIBLE);
      // The single empty-string argument makes result non-empty in authenticate, which selects the
      // token-exchange branch.
      new AuthenticateTask(this).execute("");
    }
    else if (url.contains("apilogin/stop")) {
      finishWithError(null, formatString(R.string.authorize_error), 1);
    }
    else {
      return false;
    }
    return true;
  }

  @Override
  protected void onAuthStep(int step) {
    // A missing or empty next_step means the first phase produced no authorization page, so the
    // flow ends with a retry error.
    if (oauthParams.getString("next_step") == null || oauthParams.getString("next_step").length() == 0) {
      finishWithError(null, formatString(R.string.authorize_error_try), 1);
    }
    else {
      // next_step arrives percent-encoded, so it is decoded first, and the request token is then
      // appended as its query string.
      loadUrl(URLDecoder.decode(oauthParams.getString("next_step")) + "?oauth_token=" +
          oauthParams.getString("oauth_token"));
    }
  }


  @Override
  public String getServiceName() {
    return "Photobucket";
  }

  @Override
  public String getUploaderClassName() {
    return PhotobucketUploader.class.getName();
  }

  @Override
  protected AuthResult authenticate(String... result) {
    AuthResult authResult = new AuthResult(this);
    Bundle oauthBundle = new Bundle();
    oauthBundle.putString("format", "json");
    // The nonce is the current time in milliseconds, and the timestamp is the same clock in
    // seconds, cast to int.
    oauthBundle.putString("oauth_nonce", "" + System.currentTimeMillis());
    oauthBundle.putString("oauth_signature_method", "HMAC-SHA1");
    oauthBundle.putString("oauth_timestamp", "" + (int)(System.currentTimeMillis() / 1000));
    oauthBundle.putString("oauth_version", "1.0");

    OAuthConsumer consumer = new CommonsHttpOAuthConsumer(
        getString(R.string.photobucket_api_key), getString(R.string.photobucket_api_secret));

    String json;

    if (result == null || result.length == 0) {
      try {
        json = OAuthUtil.signedPostBody(
            getString(R.string.photobucket_login_url),
            null, oauthBundle, UploadUtils.nullString, consumer);
      }
      catch (MalformedURLException e) {
        return buildResult(authResult, true, false, 0, R.string.authorize_error_msg, e.getMessage());
      }
      catch (IOException e) {
        return buildResult(authResult, true, false, 0, R.string.authorize_error_try);
      }
      // Success is decided by a substring check for "oauth_token" in the raw reply, not by parsing
      // it. Anything else goes to parseAuthError.
      if (!json.contains("oauth_token")) {
        authResult = parseAuthError(authResult, json);
      }
      else {
        parseParams(json, oauthParams);
        authResult.step = 1;
      }
    }
    else {
      // The consumer signs with the request token and secret stored by the first phase, so this
      // branch needs that phase to have run on this same instance.
      consumer.setTokenWithSecret(oauthParams.getString("oauth_token"), oauthParams.getString("oauth_token_secret"));

      try {
        json = OAuthUtil.signedPostBody(
            getString(R.string.photobucket_token_url),
            null, oauthBundle, UploadUtils.nullString, consumer);
      }
      catch (MalformedURLException e) {
        return buildResult(authResult, true, false, 0, R.string.authorize_error_msg, e.getMessage());
      }
      catch (IOException e) {
        return buildResult(authResult, true, false, 0, R.string.authorize_error_try);
      }
      if (!json.contains("oauth_token")) {
        authResult = parseAuthError(authResult, json);
      }
      else {
        // the response carries username, oauth_token, oauth_token_secret, subdomain and homeurl
        oauthBundle.clear();
        parseParams(json, oauthBundle);

        SparseArray<String> values = new SparseArray<String>();
        values.put(R.string.photobucket_username, oauthBundle.getString("username"));
        values.put(R.string.photobucket_token, oauthBundle.getString("oauth_token"));
        values.put(R.string.photobucket_secret, oauthBundle.getString("oauth_token_secret"));
        values.put(R.string.photobucket_subdomain, oauthBundle.getString("subdomain"));
        values.put(R.string.photobucket_homeurl, oauthBundle.getString("homeurl"));
        // The album preference starts as the username, so uploads go to the account's own root
        // album until the user picks another.
        values.put(R.string.photobucket_album, oauthBundle.getString("username"));
        authResult = buildResult(values, R.string.photobucket_username, oauthBundle.getString("username"));
      }
    }
    return authResult;
  }

  private AuthResult parseAuthError(AuthResult authResult, String json) {
    String error;
    try {
      JSONObject data = new JSONObject(json);
      // The message is taken from error.message if present, otherwise from message when status is
      // "Exception", otherwise the whole JSON text is used. A reply that isn't valid JSON, or has
      // no status, gives the generic retry error instead.
      error = data.has("error") ? data.getJSONObject("error").getString("message")
          : (data.getString("status").equals("Exception") ? data.getString("message") : data.toString());
      authResult = buildResult(authResult, true, false, 0, R.string.authorize_error_msg, error);
    }
    catch (JSONException e) {
      Logger.logError(logTag, "Error in JSON", e);
      authResult = buildResult(authResult, true, false, 0, R.string.authorize_error_try);
    }
    return authResult;
  }

}
