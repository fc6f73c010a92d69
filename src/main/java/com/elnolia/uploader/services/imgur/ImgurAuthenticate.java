/*
 * Completes a browser-based token grant: startAuthorization opens the authorization page,
 * shouldOverrideUrl catches the redirect that carries the tokens and passes that URL to an
 * AuthenticateTask, and authenticate parses it into an access token, its expiry time, a refresh
 * token and the account name, which buildResult turns into the stored result.
 */
package com.elnolia.uploader.services.imgur;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.AuthenticateTask;
import com.elnolia.uploader.services.AuthResult;
import com.elnolia.uploader.services.OAuthActivity;
import com.elnolia.uploader.util.Logger;

public class ImgurAuthenticate extends OAuthActivity {
	/**
	 * Receives the redirect URL as params[0]; the result is marked finished, so no further
	 * authorization step follows.
	 */
	@Override
    protected AuthResult authenticate(String...params) {
		Logger.logVerbose(logTag, "Received authorization redirect");
		
		SparseArray<Object> data = new SparseArray<Object>();
		// Tokens come back in the URL fragment; turn it into a query so it can be parsed
		if (params[0].startsWith("http://app.example/oauth#")) {
			params[0] = params[0].replaceFirst("\\#", "?");
		}
		Bundle values = parseParams(params[0], null);
        data.put(R.string.imgur_auth_access_token, values.getString("access_token"));
        // expires_in is in seconds and the stored value is an absolute time in milliseconds, e.g.
        // "3600" read at time T is stored as T + 3,600,000.
        data.put(R.string.imgur_auth_access_token_expires, System.currentTimeMillis() + (Integer.parseInt(values.getString("expires_in")) * 1000));
        data.put(R.string.imgur_auth_refresh_token, values.getString("refresh_token"));
        data.put(R.string.imgur_nickname, values.getString("account_username"));
		
        AuthResult result = buildResult(data, R.string.imgur_nickname, (String) data.get(R.string.imgur_nickname));
        result.finished = true;
		return result;
	}
	
	@Override
	protected void startAuthorization(Bundle authParameters) {
		// The page is loaded only when no parameters are passed in; with a non-null Bundle this
		// method does nothing.
		if (authParameters == null) {
			this.loadUrl(this.getString(R.string.imgur_auth_url, this.getString(R.string.imgur_client_id)));
		}
	}

	@Override
	protected boolean shouldOverrideUrl(WebView wv, String url) {
		boolean redirect = false;
		// Any URL containing refresh_token= is treated as the final redirect; the view is hidden
		// while the task runs, and returning true tells the caller the URL has been handled.
		if ((url.contains("refresh_token="))) {
			wv.setVisibility(View.INVISIBLE);
			new AuthenticateTask(this).execute(url);
			redirect = true;
		}
		return redirect;
	}

	@Override
	public String getServiceName() {
		return "Imgur";
	}

	@Override
	public String getUploaderClassName() {
		return ImgurUploader.class.getName();
	}
}
