/*
 * Runs an authorization-code OAuth flow inside a WebView activity and turns the reply into stored
 * credentials. startAuthorization loads the consent page on a fresh start. shouldOverrideUrl
 * watches for navigation to the local redirect address and pulls out the code. It hands that code
 * to an AuthenticateTask, while authenticate expects the code as its first parameter. authenticate
 * swaps the code for access and refresh tokens, reads the user's profile with the new access token
 * and packs everything into an AuthResult through buildResult. Failures it catches come back as a
 * finished AuthResult carrying an error message instead of being thrown.
 */
package com.elnolia.uploader.services.picasa;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.AuthResult;
import com.elnolia.uploader.services.AuthenticateTask;
import com.elnolia.uploader.services.OAuthActivity;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PicasaAuthenticate extends OAuthActivity {

    /**
     * The same value is sent in the consent URL and in the token exchange, and shouldOverrideUrl
     * uses it as a prefix to spot the callback.
     */
    private static final String REDIRECT_URI = "http://localhost";

    @Override
    protected AuthResult authenticate(String... params) {
        // The result starts with no error; each return below marks it finished so the caller knows
        // the attempt is over.
        AuthResult result = new AuthResult(this);
        Bundle bundle = new Bundle();
        bundle.putString("code", params[0]);
        bundle.putString("client_id", getString(R.string.google_client_id));
        bundle.putString("client_secret", getString(R.string.google_client_secret));
        bundle.putString("redirect_uri", REDIRECT_URI);
        bundle.putString("grant_type", "authorization_code");
        String response = null;
        try {
            // Swaps the one-time code for tokens; a malformed URL shows its own message, while
            // other I/O errors get a generic retry message.
            response = OAuthUtil.postBundle(getString(R.string.google_auth_token_url), null, null, bundle);
        } catch (MalformedURLException e) {
            Logger.logError(logTag, "Error retrieving token", e);
            result.errorMessage = formatString(R.string.authorize_error_msg, e.getMessage());
            result.finished = true;
            return result;
        } catch (IOException e) {
            Logger.logError(logTag, "Error retrieving token", e);
            result.errorMessage = formatString(R.string.authorize_error_try);
            result.finished = true;
            return result;
        }

        JSONObject json = null;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            Logger.logVerbose(logTag, response);
            Logger.logError(logTag, "Error in JSON", e);
            result.errorMessage = formatString(R.string.authorize_error_msg, response);
            result.finished = true;
            return result;
        }
        try {
            // The presence of refresh_token is the success test, so a reply with an access token
            // but no refresh token falls through to the error branches.
            if (json.has("refresh_token")) {
                String token = json.getString("access_token");
                String refreshToken = json.getString("refresh_token");
                int expiresIn = json.getInt("expires_in");
                Bundle info = new Bundle();
                info.putString("alt", "json");
                Bundle auth = new Bundle();
                auth.putString("Authorization", "Bearer " + token);
                String jsonString = OAuthUtil.getRequest(getString(R.string.google_userdata_url), auth, info, true);
                JSONObject userInfo = new JSONObject(jsonString);
                String user_id = userInfo.getString("id");
                String nickname = "";
                if (userInfo.has("name"))
                    nickname = userInfo.getString("name");

                if (user_id == null) {
                    result.errorMessage = formatString(R.string.authorize_error_try);
                } else {
                    SparseArray authData = new SparseArray();
                    authData.put(R.string.picasa_auth_access_token, token);
                    authData.put(R.string.picasa_auth_refresh_token, refreshToken);
                    // Stores an absolute expiry in epoch milliseconds: with expires_in 3600
                    // received at time T ms, the stored value is T + 3600000.
                    authData.put(R.string.picasa_auth_access_token_expires, System.currentTimeMillis() + expiresIn * 1000);
                    authData.put(R.string.picasa_username, user_id);
                    authData.put(R.string.picasa_nickname, nickname);
                    // buildResult replaces the default result object; finished is still set on it
                    // below.
                    result = buildResult(authData, R.string.picasa_username, nickname);
                }
            } else if (json.has("error")) {
                Logger.logVerbose(logTag, json.toString());
                result.errorMessage = formatString(R.string.authorize_error_msg, json.getString("error"));
            } else {
                // Only the keys are logged, the response may hold an access token
                Logger.logVerbose(logTag, String.valueOf(json.names()));
                // With neither refresh_token nor error present, every value in the reply, one per
                // line, becomes the error text.
                StringBuilder errorString = new StringBuilder();
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    errorString.append(json.get(iterator.next())).append('\n');
                }
                result.errorMessage = formatString(R.string.authorize_error_msg, errorString.toString());
            }
        } catch (Exception e) {
            // Catches JSON, I/O and any other failure from the token fields or the profile
            // request, such as a missing access_token or id.
            Logger.logError(logTag, "Error reading user info", e);
            result.errorMessage = formatString(R.string.authorize_error_msg, e.getMessage());
        }
        result.finished = true;
        return result;
    }

    @Override
    protected void startAuthorization(Bundle savedInstanceState) {
        // Only a fresh start loads the consent page; a recreated activity skips it rather than
        // restarting the flow.
        if (savedInstanceState == null) {
            StringBuilder url = new StringBuilder();
            url.append(getString(R.string.google_auth_url));
            url.append("?client_id=");
            url.append(getString(R.string.google_client_id));
            url.append("&redirect_uri=");
            url.append(REDIRECT_URI);
            url.append("&scope=");
            // The two scopes are joined with '+', which decodes to a space in the query string.
            url.append("https://picasaweb.google.com/data/").append('+');
            url.append("https://www.googleapis.com/auth/userinfo.profile");
            url.append("&response_type=code");
            loadUrl(url.toString());
        }
    }

    @Override
    protected boolean shouldOverrideUrl(WebView view, String url) {
        // Redirect URLs are always reported as handled, even when they carry neither a code nor an
        // error.
        boolean result = true;
        if (url.startsWith(REDIRECT_URI)) {
            if (url.contains("code=")) {
                // Hides the page while the token exchange runs in the background.
                view.setVisibility(View.INVISIBLE);
                int idx = url.indexOf("code=");
                AuthenticateTask task = new AuthenticateTask(this);
                // Skips the five characters of "code=" and cuts at the next '&': for
                // "...?code=abc&scope=x" the task gets "abc".
                task.execute(url.substring(5 + idx).split("&")[0]);
            } else if (url.contains("error=")) {
                // The whole redirect URL goes into the error message, so the service's error
                // details are shown as received.
                finishWithError(null, formatString(R.string.authorize_error_msg, url), 1);
            }
        } else {
            result = super.shouldOverrideUrl(view, url);
        }
        return result;
    }

    @Override
    public String getServiceName() {
        return "Picasa";
    }

    @Override
    public String getUploaderClassName() {
        return PicasaUploader.class.getName();
    }
}
