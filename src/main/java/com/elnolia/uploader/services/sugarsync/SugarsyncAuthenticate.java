/*
 * Signs a user into SugarSync through an email and password form instead of the AuthWeb web view.
 * startAuthorization swaps the web view for the form and keeps submit disabled until both fields
 * have text. A click hands off to an AuthenticateTask. authenticate first posts the credentials
 * and app keys to get a refresh token and exchanges it for an access token. It then uses that
 * access token to fetch the user record and stores the name, nickname, refresh token,
 * mobile-photos id and albums URL. Failures in either phase are reported in the returned
 * AuthResult instead of being thrown.
 */
package com.elnolia.uploader.services.sugarsync;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.HttpResponse;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.AuthResult;
import com.elnolia.uploader.services.AuthenticateTask;
import com.elnolia.uploader.services.OAuthActivity;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.XmlToJsonParser;

import java.io.IOException;

public class SugarsyncAuthenticate extends OAuthActivity implements
		TextWatcher, View.OnClickListener {

	/**
	 * The two try blocks split the flow. A failure while getting tokens returns at once, before
	 * the finished flag is set. A failure while reading user info still falls through to set
	 * finished.
	 */
	@Override
	protected AuthResult authenticate(String... params) {
		AuthResult result = new AuthResult(this);
		EditText editText = (EditText) findViewById(R.id.sugarsync_email);
		String userEmail = editText.getText().toString();
		editText = (EditText) findViewById(R.id.sugarsync_password);
		String userPass = editText.getText().toString();
		String refreshToken;
		String accessToken;
		try {
			// retrieve refresh token
			StringBuilder buffer = new StringBuilder(
					"<?xml version=\"1.0\" encoding=\"UTF-8\" ?><appAuthorization>");
			// htmlEncode escapes characters that would break the XML, so a password such as
			// "a<b&c" is sent as "a&lt;b&amp;c".
			buffer.append("<username>").append(TextUtils.htmlEncode(userEmail)).append("</username>");
			buffer.append("<password>").append(TextUtils.htmlEncode(userPass)).append("</password>");
			buffer.append("<application>")
					.append(getString(R.string.sugarsync_appid))
					.append("</application>");
			buffer.append("<accessKeyId>")
					.append(getString(R.string.sugarsync_accesskey))
					.append("</accessKeyId>");
			buffer.append("<privateAccessKey>")
					.append(getString(R.string.sugarsync_privatekey))
					.append("</privateAccessKey>");
			buffer.append("</appAuthorization>");
			HttpPost mRequest = OAuthUtil.createRequest(getString(R.string.sugarsync_app_token_url));
			mRequest.setHeader("Content-Type", "application/xml; charset=UTF-8");
			mRequest.setEntity(new StringEntity(buffer.toString()));
			Logger.logVerbose(logTag, "retrieving refresh token");
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(mRequest);
			int status = response.getStatusLine().getStatusCode();
			// The refresh token is taken from the Location header of a 2xx reply, the same rule
			// exchangeRefreshToken uses for the access token.
			if (status < 200 || status > 299 || !response.containsHeader("Location")) {
				throw new IOException(status + "-" + response.getStatusLine().getReasonPhrase());
			}
			refreshToken = response.getFirstHeader("Location").getValue();
			if (refreshToken == null) {
				throw new IOException(
						"There was an error authorizing the user in SugarSync service.");
			}
			// retrieve token
			Logger.logVerbose(logTag, "retrieving token");
			// The access token is used only for the user-info request below. The refresh token is
			// what gets saved, so later code can exchange it again.
			accessToken = SugarsyncAuthClient.exchangeRefreshToken(this,
					refreshToken);
			if (accessToken == null) {
				throw new IOException(
						"There was an error authorizing the user in SugarSync service.");
			}
		} catch (IOException e) {
			result.error = true;
			result.errorMessage = formatString(R.string.authorize_error_msg,
					e.getMessage());
			return result;
		}
		try {
			// retrieve user info
			Bundle uParams = new Bundle();
			// The access token is sent as the bare Authorization header value, with no scheme
			// prefix.
			uParams.putString("Authorization", accessToken);
			Logger.logVerbose(logTag, "retrieving user info");
			String response2 = OAuthUtil.getRequest(getString(R.string.sugarsync_user_url),
					uParams, null, true);
			Logger.logVerbose(logTag, "user info=" + response2);
			// parse response
			XmlToJsonParser parser = new XmlToJsonParser(response2);
			String name = parser.getTextByPath("username");
			String nick = parser.getTextByPath("nickname");
			String albums = parser.getTextByPath("mobilePhotos");
			// Only the last path segment is kept, so ".../folder/abc" becomes "abc". With no
			// slash, lastIndexOf gives -1 and the whole string is kept.
			albums = albums.substring(albums.lastIndexOf('/') + 1);
			String albumContent = parser.getTextByPath("albums");
			// save account username and refresh token
			SparseArray<String> prefs = new SparseArray<String>();
			prefs.put(R.string.sugarsync_name, name);
			prefs.put(R.string.sugarsync_nick, nick);
			prefs.put(R.string.sugarsync_auth, refreshToken);
			prefs.put(R.string.sugarsync_album, albums);
			prefs.put(R.string.sugarsync_album_contents, albumContent);
			// On success the AuthResult created at the top is replaced by the one buildResult
			// returns.
			result = buildResult(prefs,
					R.string.sugarsync_name, name);
		} catch (Exception e) {
			result.error = true;
			result.errorMessage = formatString(R.string.authorize_error_msg,
					e.getMessage());
		}
		result.finished = true; // success, doesn't matter what service sent
		return result;
	}

	@Override
	protected void startAuthorization(Bundle savedInstanceState) {
		// The inherited layout holds both the web view and the SugarSync form, and this screen
		// shows only the form.
		findViewById(R.id.AuthWeb).setVisibility(View.GONE);
		findViewById(R.id.sugarsync).setVisibility(View.VISIBLE);
		findViewById(R.id.sugarsync_submit).setOnClickListener(this);
		EditText editText = (EditText) findViewById(R.id.sugarsync_email);
		editText.addTextChangedListener(this);
		editText = (EditText) findViewById(R.id.sugarsync_password);
		editText.addTextChangedListener(this);
		// Submit starts disabled, and afterTextChanged enables it once both fields have text.
		findViewById(R.id.sugarsync_submit).setEnabled(false);
	}

	@Override
	protected boolean shouldOverrideUrl(WebView view, String url) {
		// Returning false never intercepts a URL, since the web view is hidden for this service.
		return false;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Both fields share this listener, so it checks both fields on every change and ignores
		// which Editable changed.
		View button = findViewById(R.id.sugarsync_submit);
		EditText editText = (EditText) findViewById(R.id.sugarsync_email);
		EditText editText2 = (EditText) findViewById(R.id.sugarsync_password);
		button.setEnabled(editText.getText().length() > 0
				&& editText2.getText().length() > 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public String getServiceName() {
		return "SugarSync";
	}

	@Override
	public String getUploaderClassName() {
		// The class name links this sign-in screen to the uploader service for the same account.
		return SugarsyncUploader.class.getName();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.sugarsync_submit) {
			// Only the submit button triggers sign-in, though this listener is registered only on
			// that button.
			new AuthenticateTask(this).execute();
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
