/*
 * Replaces the web OAuth page with an email and password form, then on submit logs in through
 * PhotoShelterApi, fetches the user's profile and builds an AuthResult holding the token, user id,
 * email and password. startAuthorization hides the WebView and shows the form. afterTextChanged
 * enables submit only while both fields hold text, and onClick starts an AuthenticateTask on this
 * activity. Every failure in authenticate sets error and a formatted message on the result and
 * returns it, with nothing thrown.
 */
package com.elnolia.uploader.services.photoshelter;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoShelterAuthorize extends OAuthActivity implements TextWatcher, View.OnClickListener {

	@Override
	protected boolean shouldOverrideUrl(final WebView view, final String url) {
		// Returning false lets the WebView load any URL itself; startAuthorization hides that
		// WebView anyway.
		return false;
	}

	@Override
	protected void startAuthorization(final Bundle savedInstanceState) {
		this.findViewById(R.id.AuthWeb).setVisibility( View.GONE);
		this.findViewById(R.id.photoshelter).setVisibility( View.VISIBLE);
		this.findViewById(R.id.photoshelter_submit).setOnClickListener( this);
		final EditText email = (EditText)this.findViewById(R.id.photoshelter_email);
		email.addTextChangedListener( this);
		((EditText)this.findViewById(R.id.photoshelter_password)).addTextChangedListener( this);
		// Submit starts disabled and only afterTextChanged turns it on.
		this.findViewById(R.id.photoshelter_submit).setEnabled( false);
	}

	@Override
	protected AuthResult authenticate(final String... params) {
		AuthResult result = new AuthResult( this);
		final String email = ((EditText)this.findViewById(R.id.photoshelter_email)).getText().toString();
		final String password = ((EditText)this.findViewById(R.id.photoshelter_password)).getText().toString();
		final Bundle reqParams = new Bundle();
		// login never throws, so its failures arrive only as entries under keys 1 and 2.
		final SparseArray<String> loginInfo = PhotoShelterApi.login( this.getApplicationContext(), email, password);
		// key 2 holds the error code, key 1 the error message
		if (loginInfo.get( 2) != null) {
			result.error = true;
			result.errorMessage = formatString( R.string.authorize_error_msg, loginInfo.get( 1));
		} else {
			String result2 = null;
			try {
				reqParams.clear();
				reqParams.putString( "api_key", this.getString( R.string.photoshelter_api_key));
				reqParams.putString( "auth_token", loginInfo.get( R.string.photoshelter_user_token));
				Logger.logVerbose( this.logTag, "retrieving user info");
				// The URL template's argument is the percent-encoded literal "{user_id}" and not a
				// real id, since %7B and %7D encode the braces.
				result2 = OAuthUtil.getRequest( this.getString( R.string.photoshelter_url_user, "%7Buser_id%7D"), null, reqParams, false);
				Logger.logVerbose( this.logTag, "user info=" + result2);
			} catch (final Exception e) {
				result.error = true;
				result.errorMessage = formatString( R.string.authorize_error_msg, e.getMessage());
				return result;
			}

			final JSONObject userInfo;
			try {
				userInfo = new JSONObject( result2);
				if (!"ok".equals( userInfo.get( "status"))) {
					result.error = true;
					final StringBuilder errorMessage = new StringBuilder();
					// The server's message may be a single string or an array. Array entries are
					// joined with newlines, so ["a","b"] becomes "a\nb".
					if (userInfo.getJSONObject( "error").get( "message") instanceof JSONArray) {
						final JSONArray messagesArray = userInfo.getJSONObject( "error").getJSONArray( "message");
						for (int i=0; i<messagesArray.length(); i++) {
							errorMessage.append( messagesArray.getString( i)).append( '\n');
						}
						// An empty array leaves the builder empty, and deleteCharAt(-1) would
						// throw StringIndexOutOfBoundsException.
						if (errorMessage.length() > 0) {
							errorMessage.deleteCharAt( errorMessage.length() - 1);
						}
					} else {
						errorMessage.append( userInfo.getJSONObject( "error").getString( "message"));
					}
					result.errorMessage = formatString( R.string.authorize_error_msg, errorMessage.toString());
					return result;
				} else {
					reqParams.clear();
					// reqParams is reused only as scratch storage for the id and email read from
					// data.User.
					reqParams.putString( "id", userInfo.getJSONObject( "data").getJSONObject( "User").getString( "user_id"));
					reqParams.putString( "email", userInfo.getJSONObject( "data").getJSONObject( "User").getString( "email"));
				}
			} catch (final JSONException e) {
				result.error = true;
				result.errorMessage = formatString( R.string.authorize_error_msg, e.getMessage());
				return result;
			}
			// loginInfo already holds the token and now also gets the id, the typed email and the
			// password. The label passed to buildResult is the email the server reports, which may
			// differ from the one typed.
			loginInfo.put( R.string.photoshelter_user_id, reqParams.getString( "id"));
			loginInfo.put( R.string.photoshelter_user_email, email);
			loginInfo.put( R.string.photoshelter_user_password, password);
			result = this.buildResult( loginInfo, R.string.photoshelter_user_id, reqParams.getString( "email"));
			// finished is set only on this success path.
			result.finished = true;
		}
		return result;
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		// nothing to do here
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		// nothing to do here
	}

	@Override
	public void afterTextChanged(final Editable s) {
		// Both fields share this listener, so each edit rechecks both, not just the one that
		// changed.
		this.findViewById(R.id.photoshelter_submit).setEnabled( ((EditText)this.findViewById(R.id.photoshelter_email)).getText().length() > 0
				&& ((EditText)this.findViewById(R.id.photoshelter_password)).getText().length() > 0);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.photoshelter_submit:
				// Only the submit button is handled; clicks on any other id are ignored.
				new AuthenticateTask( this).execute();
				break;
		}
	}

	@Override
	public String getUploaderClassName() {
		return PhotoShelterUploader.class.getName();
	}

	@Override
	public String getServiceName() {
		return "PhotoShelter";
	}

}
