/*
 * Runs Tumblr's OAuth 1.0 sign-in in two passes through authenticate, selected by whether it gets
 * arguments. With no arguments it fetches a request token, keeps its token and secret in params
 * and reports step 1, which onAuthStep turns into loading the authorize page. When the web view
 * hits the callback URL, shouldOverrideUrl starts a task with the token and verifier, and the
 * second pass trades them for an access token, reads the user's info and returns the name, primary
 * blog host, token and secret. The second pass needs params to still hold the request-token secret
 * from the first.
 */
package com.elnolia.uploader.services.tumblr;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthException;
import org.apache.http.client.HttpResponseException;

import android.os.Bundle;
import android.util.SparseArray;
import android.webkit.WebView;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.AuthResult;
import com.elnolia.uploader.services.AuthenticateTask;
import com.elnolia.uploader.services.OAuthActivity;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.UploadUtils;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TumblrAuthenticate extends OAuthActivity {

	/**
	 * Filled by parseParams from each token response; the access-token response later overwrites
	 * the request-token values held here.
	 */
	private Bundle params = new Bundle();

	@Override
	protected AuthResult authenticate(String... pars) {
		AuthResult res = new AuthResult(this);

		Bundle b = new Bundle();
		OAuthConsumer consumer = new CommonsHttpOAuthConsumer(
				getString(R.string.tumblr_consumer_key), getString(R.string.tumblr_secret_key));
		// No arguments means the first pass; otherwise pars[0] is the request token and pars[1]
		// the verifier.
		if (pars == null || pars.length == 0) {
			try {
				String resp = OAuthUtil.signedPostBody(getString(R.string.tumblr_url_request_token), null,
						OAuthUtil.addOAuthParams(b, getString(R.string.tumblr_consumer_key), null),
						UploadUtils.nullString, consumer);

				// A substring test, not a parse: any body without "oauth_token" becomes an error
				// result that carries the raw body.
				if (!resp.contains("oauth_token")) {
					res = buildResult(res, true, false, 0, R.string.authorize_error_msg,
							resp);
				}
				else {
					parseParams(resp, params);

					// Step 1 is what makes onAuthStep open the authorize page with the token just
					// stored.
					res.step = 1;
				}
			}
			catch (MalformedURLException e) {
				Logger.logError(logTag, "Error retrieving token", e);
				res = buildResult(res, true,
						false, 0, R.string.authorize_error_msg, e.getMessage());
			}
			catch (HttpResponseException e) {
				Logger.logError(logTag, "Error retrieving token. Status code=" + e.getStatusCode(), e);
				res = buildResult(res, true, false, 0, R.string.authorize_error_msg, e.getMessage());
			}
			catch (IOException e) {
				Logger.logError(logTag, "Error retrieving token", e);
				// MalformedURLException and HttpResponseException are both IOExceptions, so they
				// must be caught above this; only the remaining IO errors get the retry message
				// without details.
				res = buildResult(res, true, false, 0, R.string.authorize_error_try);
			}
		} else {
			// The secret comes from the first pass; Bundle.getString gives null if that pass never
			// stored it.
			consumer.setTokenWithSecret(pars[0],
					params.getString("oauth_token_secret"));
			// The verifier goes into the OAuth parameters so it is signed along with the
			// access-token request.
			b.putString("oauth_verifier", pars[1]);

			try {
				String resp = OAuthUtil.signedPostBody(getString(R.string.tumblr_url_access_token), null,
						OAuthUtil.addOAuthParams(b, getString(R.string.tumblr_consumer_key), pars[0]),
						UploadUtils.nullString, consumer);

				if (!resp.contains("oauth_token")) {
					Logger.logWarning(logTag, "Error retrieving token: " + resp);
					res = buildResult(res, true, false, 0, R.string.authorize_error_msg,
							resp);
				}
				else {
					parseParams(resp, params);

					// Re-arms the consumer with the access token so the user-info call is signed
					// as the user.
					consumer.setTokenWithSecret(
							params.getString("oauth_token"),
							params.getString("oauth_token_secret"));
					String resp2 = OAuthUtil.signedGet(getString(R.string.tumblr_url_user_info), null,
							OAuthUtil.addOAuthParams(b, getString(R.string.tumblr_consumer_key),
									params.getString("oauth_token")), consumer);
					Logger.logDebug(logTag, resp2);

					try {
						// b is emptied here and reused to collect the user's name and blog host.
						b.clear();
						JSONObject json = new JSONObject(resp2);
						// Success needs meta.status == 200; otherwise the message is "status-msg",
						// for example "401-Not Authorized".
						if (!json.has("meta")) {
							res = buildResult(res, true, false, 0,
									R.string.authorize_error_msg, resp2);
						} else if (json.getJSONObject("meta").getInt("status") != 200) {
							res = buildResult(res, true, false, 0,
									R.string.authorize_error_msg,
									json.getJSONObject("meta").getInt("status")
											+ "-" + json.getJSONObject("meta")
											.getString("msg"));
						} else {
							b.putString("name", json.getJSONObject("response")
									.getJSONObject("user").getString("name"));
							JSONArray blogs = json.getJSONObject("response")
									.getJSONObject("user").getJSONArray("blogs");
							// Only blogs flagged primary set url; if none is, url stays unset and
							// is stored as null below.
							for (int i = 0; i < blogs.length(); i++) {
								if (blogs.getJSONObject(i).getBoolean("primary")) {
									String t = blogs.getJSONObject(i).getString("url");
									if (t.endsWith("/"))
										t = t.substring(0, t.length() - 1);
									b.putString("url", t.substring(t
											.indexOf("//") + 2));
								}
							}
							b.putString("name",
									json.getJSONObject("response")
											.getJSONObject("user").getString(
													"name"));

							// Keyed by the string resource ids under which TumblrPreferences and
							// TumblrUploader later read the name, blog, token and secret.
							SparseArray<String> t = new SparseArray<String>();
							t.put(R.string.tumblr_name,
									b.getString("name"));
							t.put(R.string.tumblr_blog,
									b.getString("url"));
							t.put(R.string.tumblr_token,
									params.getString("oauth_token"));
							t.put(R.string.tumblr_secret,
									params.getString("oauth_token_secret"));

							res = buildResult(t, R.string.tumblr_name,
									b.getString("name"));
						}
					} catch (JSONException e) {
						// Also covers missing "response", "user", "blogs" or "primary" fields, not
						// only malformed text.
						res = buildResult(res, true, false, 0,
								R.string.authorize_error_msg, e.getMessage());
					}
				}
			}
			catch (MalformedURLException e) {
				Logger.logError(logTag, "Error retrieving token", e);
				res = buildResult(res, true,
						false, 0, R.string.authorize_error_msg, e.getMessage());
			}
			catch (OAuthException e) {
				Logger.logError(logTag, "Error signing request", e);
				res = buildResult(res, true,
						false, 0, R.string.authorize_error_msg, e.getMessage());
			}
			catch (IOException e) {
				Logger.logError(logTag, "Error retrieving token", e);
				res = buildResult(res, true, false, 0, R.string.authorize_error_try);
			}
		}
		return res;
	}

	@Override
	protected void startAuthorization(Bundle b) {
		// Starts the task with no arguments, which selects the first pass; b is not used.
		AuthenticateTask mAuthTask = new AuthenticateTask(this);
		mAuthTask.execute();
	}

	@Override
	protected boolean shouldOverrideUrl(WebView v, String url) {
		// The callback URL is handled here and reported as handled, so it is never loaded as a
		// page.
		if (url.startsWith("http://uploads.example/oauth")) {
			Bundle auth = parseParams(url, null);
			// Cuts a trailing fragment off the verifier, e.g. "abc#xyz" becomes "abc".
			if (auth.getString("oauth_verifier", "").contains("#")) {
				String verifier = auth.getString("oauth_verifier");
				auth.putString("oauth_verifier",
						verifier.substring(0, verifier.indexOf('#')));
			}
			AuthenticateTask mAuthTask = new AuthenticateTask(this);
			mAuthTask
					.execute(auth.getString("oauth_token"), auth.getString("oauth_verifier", ""));
			return true;
		}
		return false;
	}

	@Override
	protected void onAuthStep(int step) {
		if (step == 1)
			loadUrl(getString(R.string.tumblr_url_authorize_token, params.getString("oauth_token")));
	}

	@Override
	public String getServiceName() {
		return "Tumblr";
	}

	@Override
	public String getUploaderClassName() {
		return TumblrUploader.class.getName();
	}
}
