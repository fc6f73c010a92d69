/*
 * Collects an email and password in native fields instead of the OAuth web view, then builds the
 * account record. On submit a background task calls authenticate, which signs in through
 * ZenfolioApi, loads the profile and looks up the root group. The results are merged into one
 * SparseArray keyed by string resource ids and passed to buildResult. Submit stays disabled until
 * both fields hold text.
 */
package com.elnolia.uploader.services.zenfolio;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.AuthResult;
import com.elnolia.uploader.services.AuthenticateTask;
import com.elnolia.uploader.services.OAuthActivity;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;

import java.io.IOException;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZenfolioAuthenticate extends OAuthActivity implements
        TextWatcher, View.OnClickListener {

    @Override
    public String getServiceName() {
        return "Zenfolio";
    }


    @Override
    protected void startAuthorization(Bundle savedInstanceState) {
        // Hides the web view and shows the form. The listeners registered here drive
        // afterTextChanged and onClick.
        findViewById(R.id.AuthWeb).setVisibility(View.GONE);
        findViewById(R.id.zenfolio).setVisibility(View.VISIBLE);
        findViewById(R.id.zenfolio_submit).setOnClickListener(this);
        ((EditText)findViewById(R.id.zenfolio_email)).addTextChangedListener(this);
        ((EditText)findViewById(R.id.zenfolio_password)).addTextChangedListener(this);
        findViewById(R.id.zenfolio_submit).setEnabled(false);
    }

    @Override
    protected boolean shouldOverrideUrl(WebView webView, String url) {
        // Returns false for every URL, since no page is loaded in the web view for this service.
        return false;
    }

    /**
     * Runs off the UI thread through AuthenticateTask and ignores params, reading the fields
     * directly. Each later step runs only if the one before it succeeded.
     */
    @Override
    protected AuthResult authenticate(String... params) {
        Object lastResponse = null;
        AuthResult result = new AuthResult(this);
        String email = ((EditText)this.findViewById(R.id.zenfolio_email)).getText().toString();
        String password = ((EditText)this.findViewById(R.id.zenfolio_password)).getText().toString();
        SparseArray auth = ZenfolioApi.authenticate(this.getApplicationContext(), email, password);
        // A non-null key 2 means a failed call; key 1 holds the text that goes into the message.
        if(auth.get(2) != null) {
            result.error = true;
            result.errorMessage = this.formatString(R.string.authorize_error_msg, auth.get(1));
        } else {
            SparseArray descr = ZenfolioApi.loadProfile(this.getApplicationContext(), auth.get(R.string.zenfolio_user_token).toString());
            if(descr.get(2) != null) {
                result.error = true;
                result.errorMessage = this.formatString(R.string.authorize_error_msg, descr.get(1));
            } else {
                // Copies the profile entries into auth, so the user id, name, token and expiry all
                // end up in one array.
                for(int index = 0; index < descr.size(); ++index) {
                    auth.put(descr.keyAt(index), descr.valueAt(index));
                }

                try {
                    JSONObject request = new JSONObject();
                    request.put("method", "LoadGroupHierarchy");
                    request.put("params", new JSONArray());
                    // The user id is the LoginName taken from loadProfile.
                    request.getJSONArray("params").put(auth.get(R.string.zenfolio_user_id));
                    request.put("id", (new Random()).nextInt());
                    Bundle headers = new Bundle();
                    headers.putString("X-Zenfolio-Token", auth.get(R.string.zenfolio_user_token).toString());
                    headers.putString("User-Agent", this.getString(R.string.app_name));
                    headers.putString("Content-Type", "application/json");
                    String response = OAuthUtil.postRaw(this.getString(R.string.zenfolio_url), headers, null, request.toString(), false);
                    lastResponse = response;
                    Logger.logVerbose(this.logTag, response);
                    JSONObject json = new JSONObject(response);
                    if(json.get("error") != JSONObject.NULL) {
                        result.error = true;
                        result.errorMessage = this.formatString(R.string.authorize_error_msg, json.getJSONObject("error").getString("message"));
                    } else {
                        // The group Id is kept as a Long and later becomes the default parent for
                        // album listing.
                        auth.put(R.string.zenfolio_user_root, Long.valueOf(json.getJSONObject("result").getLong("Id")));
                    }

                    // Set whether or not the hierarchy call reported an error, so the task always
                    // treats this attempt as done.
                    result.finished = true;
                    // Kept for logging in again when the token expires.
                    auth.put(R.string.zenfolio_login_username, email);
                    auth.put(R.string.zenfolio_login_password, password);
                    // The user id's resource id selects the account key, and the display name
                    // labels it.
                    if (!result.error)
                        result = this.buildResult(auth, R.string.zenfolio_user_id, auth.get(R.string.zenfolio_user_name).toString());
                } catch (IOException ioException) {
                    Logger.logError(this.logTag, "Error calling server", ioException);
                    result.error = true;
                    result.errorMessage = this.formatString(R.string.album_update_error_critical, ioException.getLocalizedMessage());
                } catch (JSONException jsonException) {
                    Logger.logError(this.logTag, "Error reading JSON", jsonException);
                    result.error = true;
                    // Shows the raw server text rather than the parser message, because the body
                    // is what explains a bad reply.
                    result.errorMessage = this.formatString(R.string.album_update_error_critical, lastResponse);
                }
            }
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        // An empty argument array is passed because authenticate takes its input from the fields.
        if(view.getId() == R.id.zenfolio_submit) {
            (new AuthenticateTask(this)).execute(new String[0]);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Enables submit only when both the email and the password are non-empty; an edit to
        // either field re-checks both.
        this.findViewById(R.id.zenfolio_submit).setEnabled(((EditText)this.findViewById(R.id.zenfolio_email)).getText().length() > 0 && ((EditText)this.findViewById(R.id.zenfolio_password)).getText().length() > 0);
    }

    @Override
    public String getUploaderClassName() {
        return ZenfolioUploader.class.getName();
    }
}
