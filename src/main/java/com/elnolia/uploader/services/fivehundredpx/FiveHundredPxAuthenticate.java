/*
 * Runs a three-legged OAuth login against the photo service in two passes of authenticate, with
 * oauthParams carrying state between them. startAuthorization starts a task with no arguments, so
 * authenticate fetches a request token, stores it and returns step 1. onAuthStep(1) then loads the
 * authorization page for that token. When the web view reaches the callback address,
 * shouldOverrideUrl copies the token and verifier into oauthParams and starts a second task with
 * arguments, so authenticate exchanges them for an access token and reads the user's id and name.
 * Network, signing and parsing failures are logged and returned as error results rather than
 * thrown.
 */
package com.elnolia.uploader.services.fivehundredpx;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;

import android.os.Bundle;
import android.util.SparseArray;
import android.webkit.WebView;

import org.apache.http.client.HttpResponseException;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.OAuthActivity;
import com.elnolia.uploader.services.AuthenticateTask;
import com.elnolia.uploader.services.AuthResult;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.UploadUtils;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FiveHundredPxAuthenticate extends OAuthActivity {
    
    /**
     * Shared by every step: it holds the request token and secret after step one, gains the
     * verifier from the callback URL, and then holds the access token and secret after the
     * exchange.
     */
    private Bundle oauthParams = new Bundle();
    /**
     * Do the OAuth authorization.
     * 
     * @param params Optional request params.
     */
    @Override
    protected AuthResult authenticate(String... params) {
        // create a consumer object configured with the app key and secret
        
        final AuthResult result = new AuthResult(this);
        
        OAuthConsumer consumer = new CommonsHttpOAuthConsumer(getString(R.string.fivehundredpx_key),
                getString(R.string.fivehundredpx_secret));
        
        // Only whether arguments exist matters here; the token and verifier are read from
        // oauthParams, which shouldOverrideUrl filled before starting this task.
        if (params != null && params.length != 0) {
            
            // Signs with the request token and secret from step one and adds the verifier as an
            // extra OAuth parameter for the exchange.
            consumer.setTokenWithSecret(oauthParams.getString("oauth_token"), oauthParams.getString("oauth_token_secret"));
            
            HttpParameters reqParams = new HttpParameters();
            reqParams.put("oauth_verifier", oauthParams.getString("oauth_verifier"));
            consumer.setAdditionalParameters(reqParams);
            
            String response;
            // MalformedURLException is an IOException, so its catch must come before the
            // IOException one to compile. Plain I/O failures return the retry message with no
            // detail, while the other failures pass on their exception message.
            try {
                response = OAuthUtil.signedGet(getString(R.string.fivehundredpx_access_url, oauthParams.getString("oauth_verifier")),
                        null, null, consumer);
                Logger.logDebug(logTag, "response received, length=" + response.length());
            } catch (MalformedURLException mURLe) {
                Logger.logError(logTag, "Error retrieving token", mURLe);
                return buildResult(result, true, false, 0, R.string.authorize_error_msg, mURLe.getMessage());
            } catch (IOException ioe) {
                Logger.logError(logTag, "Error retrieving token", ioe);
                return buildResult(result, true, false, 0, R.string.authorize_error_try);
            } catch (OAuthMessageSignerException ocoe) {
                Logger.logError(logTag, "Error retrieving token", ocoe);
                return buildResult(result, true, false, 0, R.string.authorize_error_msg, ocoe.getMessage());
            } catch (OAuthExpectationFailedException oefe) {
                Logger.logError(logTag, "Error retrieving token", oefe);
                return buildResult(result, true, false, 0, R.string.authorize_error_msg, oefe.getMessage());
            } catch (OAuthCommunicationException onae) {
                Logger.logError(logTag, "Error retrieving token", onae);
                return buildResult(result, true, false, 0, R.string.authorize_error_msg, onae.getMessage());
            }
            // Success is judged by the token name appearing anywhere in the body; a body without
            // it, such as an error text, becomes the error message.
            if (!response.contains("oauth_token")) {
                Logger.logVerbose(logTag, "Error retrieving token: " + response);
                return buildResult(result, true, false, 0, R.string.authorize_error_msg, response);
            }
            
            // Store the access token, then fetch the user info with it
            parseParams(response, oauthParams);
            
            // A fresh consumer has no additional parameters, so the verifier set on the first one
            // is not sent again, and this request is signed only with the access token and secret.
            consumer = new CommonsHttpOAuthConsumer(getString(R.string.fivehundredpx_key), getString(R.string.fivehundredpx_secret));
            consumer.setTokenWithSecret(oauthParams.getString("oauth_token"), oauthParams.getString("oauth_token_secret"));
            try {
                response = OAuthUtil.signedGet(getString(R.string.fivehundredpx_user), null, null, consumer);
                Logger.logVerbose(logTag, "getUser=" + response);
            } catch (MalformedURLException mURLe) {
                Logger.logError(logTag, "Error retrieving user info", mURLe);
                return buildResult(result, true, false, 0, R.string.authorize_error_msg, mURLe.getMessage());
            } catch (IOException ioe) {
                Logger.logError(logTag, "Error retrieving user info", ioe);
                return buildResult(result, true, false, 0, R.string.authorize_error_try);
            } catch (OAuthException ose) {
                Logger.logError(logTag, "Error signing request", ose);
                return buildResult(result, true, false, 0, R.string.authorize_error_msg, ose.getMessage());
            }
            try {
                // An error key in the user reply, or a missing user object or field, ends in an
                // error result whose second flag is true, unlike the transport failures above.
                JSONObject user_resp = new JSONObject(response);
                if (user_resp.has("error")) {
                    return buildResult(result, true, true, 0, R.string.authorize_error_msg, user_resp.get("error"));
                }
                // Keyed by string resource ids; the uploader reads the token and secret back under
                // the same two keys.
                SparseArray<String> props = new SparseArray<String>();
                props.put(R.string.fivehundredpx_userid, user_resp.getJSONObject("user").getString("id"));
                props.put(R.string.fivehundredpx_user_token, oauthParams.getString("oauth_token"));
                props.put(R.string.fivehundredpx_user_secret, oauthParams.getString("oauth_token_secret"));
                props.put(R.string.fivehundredpx_username, user_resp.getJSONObject("user").getString("username"));
                
                return buildResult(props, R.string.fivehundredpx_userid, user_resp.getJSONObject("user").getString("username"));
            } catch (JSONException e) {
                return buildResult(result, true, true, 0, R.string.authorize_error_msg, e.getMessage());
            }
        } else {
            // First step.
            String response;
            try {
                // Step one asks for a request token. HttpResponseException is an IOException, so
                // it is caught first in order to log the HTTP status code.
                response = OAuthUtil.getWithBody(getString(R.string.fivehundredpx_request_url), null, null, UploadUtils.DEFAULT_CHARSET, consumer);
            } catch (MalformedURLException mURLe) {
                Logger.logError(logTag, "Error retrieving token", mURLe);
                return buildResult(result, true, false, 0, R.string.authorize_error_msg, mURLe.getMessage());
            } catch (HttpResponseException hse) {
                Logger.logError(logTag, "Error retrieving token. Status code=" + hse.getStatusCode(), hse);
                return buildResult(result, true, false, 0, R.string.authorize_error_msg, hse.getMessage());
            } catch (IOException ioe) {
                Logger.logError(logTag, "Error retrieving token", ioe);
                return buildResult(result, true, false, 0, R.string.authorize_error_try);
            }
            if (!response.contains("oauth_token")) {
                return buildResult(result, true, false, 0, R.string.authorize_error_msg, response);
            }
            // Store the request token.
            parseParams(response, oauthParams);
            // Step 1 marks that a request token is stored, which onAuthStep needs in order to
            // build the authorization page address.
            result.step = 1;
        }
        return result;
    }
    
    /**
     * Call {@link #authorize(String[]) authorize} with no params.
     */
    @Override
    protected void startAuthorization(Bundle data) {
        // The bundle is ignored; executing with no arguments sends authenticate down the
        // request-token branch.
        AuthenticateTask at = new AuthenticateTask(this);
        at.execute();
        
    }
    
    /**
     * Start authorization step 2.
     * 
     * @param view the WebView
     * @param url the redirected url
     */
    @Override
    protected boolean shouldOverrideUrl(WebView view, String url) {
        // Only the callback address is handled: its oauth_token and oauth_verifier are parsed into
        // oauthParams before the exchange task starts. True reports the URL as handled, and false
        // leaves other pages alone.
        if (url.startsWith("http://callback.example/oauth")) {
            parseParams(url, oauthParams);
            
            AuthenticateTask at = new AuthenticateTask(this);
            at.execute(oauthParams.getString("oauth_token"), oauthParams.getString("oauth_verifier"));
            
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    protected void onAuthStep(int step) {
        // Only step 1 has an action, which loads the authorization page with the stored request
        // token inserted; any other step does nothing.
        switch (step) {
            case 1:
                loadUrl(getString(R.string.fivehundredpx_authorize_url, oauthParams.getString("oauth_token")));
                break;
        }
    }
    
    @Override
    public String getServiceName() {
        return "500px";
    }
    
    @Override
    public String getUploaderClassName() {
        return FiveHundredPxUploader.class.getName();
    }
    
}
