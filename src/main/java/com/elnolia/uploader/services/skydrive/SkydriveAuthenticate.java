/*
 * Runs the OneDrive OAuth authorization-code flow inside an OAuth web activity. startAuthorization
 * opens the Live login page; shouldOverrideUrl catches the redirect back to the app's URI, takes
 * the code from it and passes it to an AuthenticateTask. authenticate trades the code for access
 * and refresh tokens, then asks the profile endpoint for the user's id and name, and packs all of
 * them into an AuthResult keyed by string resource ids. Any network, JSON or service error ends
 * the flow with a finished result that carries a formatted message.
 */
package com.elnolia.uploader.services.skydrive;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.AuthenticateTask;
import com.elnolia.uploader.services.AuthResult;
import com.elnolia.uploader.services.OAuthActivity;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class SkydriveAuthenticate extends OAuthActivity {

	public SkydriveAuthenticate() {
		super();
	}

    @Override
	protected AuthResult authenticate(String... params) {
    	// This starting result is returned only on error paths or when no code is given; on
    	// success it is replaced by the one built from the collected properties.
    	AuthResult result = new AuthResult(this);

        // Only a call with exactly one argument, the authorization code, does any work. Any other
        // count skips straight to marking the result finished, with no tokens and no error.
        switch (params.length) {
            case 1:
            {
                Bundle parameters = new Bundle();
                parameters.putString("client_id", getString(R.string.skydrive_client_id));
                // This must match the redirect_uri sent by startAuthorization and the prefix
                // tested in shouldOverrideUrl, or the token endpoint rejects the exchange.
                parameters.putString("redirect_uri", "http://uploader.example/oauth");
                parameters.putString("client_secret", getString(R.string.skydrive_client_secret));
                parameters.putString("code", params[0]);
                parameters.putString("grant_type", "authorization_code");

                // Get access token
                String response;
                try {
                    response = OAuthUtil.getRequest("https://login.live.com/oauth20_token.srf", null, parameters, true);
                    // Tokens are masked before logging
                    Logger.logDebug(logTag, "response authtoken: " + String.valueOf(response)
                            .replaceAll("\"(\\w*token)\"\\s*:\\s*\"[^\"]*\"", "\"$1\":\"***\""));
                } catch (MalformedURLException e) {
                    // A malformed URL shows its own message. Other I/O failures use the "try
                    // again" string, which takes no format arguments.
                    return buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
                } catch (IOException e) {
                    return buildResult(result, true, false, 0, R.string.authorize_error_try, new Object[0]);
                }

                // Check response
                JSONObject json;
                try {
                    json = new JSONObject(response);
                } catch (JSONException e) {
                    return buildResult(result, true, false, 0, R.string.authorize_error_msg, response);
                }
                // The token endpoint puts error_description at the top level. If it is missing,
                // the whole raw response is shown instead.
                if (json.has("error")) {
                    Object message;
                    try {
                        message = json.get("error_description");
                    } catch (JSONException e) {
                        message = response;
                    }
                    result.errorMessage = formatString(R.string.authorize_error_msg, message);
                    result.finished = true;
                    return result;
                }
                String accessToken;
                String refreshToken;
                int accessExpires;

                try {
                    accessToken = json.getString("access_token");
                    refreshToken = json.getString("refresh_token");
                    // expires_in is a lifetime in seconds, not a timestamp; it is turned into an
                    // absolute time further down.
                    accessExpires = json.getInt("expires_in");
                } catch (JSONException e) {
                    return buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
                }

                // Get user info
                parameters.clear();
                // Reusing the bundle after clear() means only the access token goes to the profile
                // endpoint, not the client secret or the code.
                parameters.putString("access_token", accessToken);
                try {
                    response = OAuthUtil.getRequest("https://apis.live.net/v5.0/me", null, parameters, true);
                    Logger.logDebug(logTag, "response user: " + response);
                } catch (IOException e) {
                    Logger.logError(logTag, "Error retrieving user data", e);
                    return buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
                }

                // Check response
                try {
                    json = new JSONObject(response);
                } catch (JSONException e) {
                    return buildResult(result, true, false, 0, R.string.authorize_error_msg, response);
                }
                if (json.has("error")) {
                    Object message;
                    try {
                        // The profile endpoint nests its error as error.message, unlike the token
                        // endpoint's flat error_description.
                        message = json.getJSONObject("error").get("message");
                    } catch (JSONException e) {
                        message = response;
                    }
                    result.errorMessage = formatString(R.string.authorize_error_msg, message);
                    result.finished = true;
                    return result;
                }

                String id;
                String name;
                try {
                    id = json.getString("id");
                    name = json.getString("name");
                } catch (JSONException e) {
                    return buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
                }
                if (id == null || id.length() == 0) {
                    // An empty id fails with the generic message and no detail argument.
                    return buildResult(result, true, false, 0, R.string.authorize_error_msg);
                }

                // Write access token
                SparseArray<Object> props = new SparseArray<Object>();
                props.put(R.string.skydrive_id, id);
                props.put(R.string.skydrive_name, name);
                props.put(R.string.skydrive_token, accessToken);
                // The expiry is stored as epoch milliseconds with a 60-second margin, e.g.
                // expires_in 3600 gives now + 3,540,000 ms, so the token is refreshed just before
                // the service would reject it.
                props.put(R.string.skydrive_token_expires, System.currentTimeMillis() + (accessExpires - 60) * 1000);
                props.put(R.string.skydrive_refresh, refreshToken);
                result = buildResult(props, R.string.skydrive_id, name);
            }
        }
        // Reached both after success and when the parameter count is not one.
        result.finished = true;
        return result;
    }

    @Override
    protected void startAuthorization(Bundle state) {
        // The login page loads only on a fresh start, not when the activity is recreated with
        // saved state.
        if (state == null) {
            // wl.offline_access is what makes the token endpoint return a refresh token, which the
            // refresher relies on; wl.skydrive_update grants write access for uploads.
            loadUrl("https://login.live.com/oauth20_authorize.srf?client_id=" + getString(R.string.skydrive_client_id)
                    + "&redirect_uri=http://uploader.example/oauth"
                    + "&scope=wl.offline_access+wl.skydrive_update&response_type=code");
        }
    }

    @Override
    protected boolean shouldOverrideUrl(WebView view, String url) {
        // URLs other than the redirect are not handled here, so normal login pages keep loading.
        if (!url.startsWith("http://uploader.example/oauth")) {
            return false;
        }

        // The view is hidden so the redirect target page does not show while the token exchange
        // runs.
        view.setVisibility(View.INVISIBLE);

        // Everything after the first "code=" up to the next parameter is taken as the code.
        int start = url.indexOf("code=") + 5;

        String code = url.substring(start).split("&")[0];

        new AuthenticateTask(this).execute(new String[] {code});

        // Returning true marks the redirect as consumed.
        return true;
    }

    @Override
    public String getServiceName() {
        return "OneDrive";
    }

    @Override
    public String getUploaderClassName() {
        // Links this account type to its uploader by class name.
        return SkydriveUploader.class.getName();
    }
}
