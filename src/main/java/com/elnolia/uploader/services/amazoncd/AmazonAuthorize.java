package com.elnolia.uploader.services.amazoncd;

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
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonAuthorize extends OAuthActivity
{
	@Override
	protected AuthResult authenticate(String... params)
	{
		AuthResult result = new AuthResult(this);
		Bundle data = new Bundle();
		// params[0] is the authorization code taken from the redirect URL.
		data.putString("code", params[0]);
		data.putString("client_id", getString(R.string.amazoncd_client_id));
		data.putString("client_secret", getString(R.string.amazoncd_client_secret));
		// This redirect URI must match the prefix that shouldOverrideUrl watches for.
		data.putString("redirect_uri", "http://localhost");
		data.putString("grant_type", "authorization_code");

		String json;
		try
		{
			json = OAuthUtil.postBundle(getString(R.string.amazoncd_url_token), null, null, data);
		}
		catch (MalformedURLException e)
		{
			Logger.logError(logTag, "Error retrieving token", e);
			result.errorMessage = formatString(R.string.authorize_error_msg, e.getMessage());
			result.finished = true;
			return result;
		}
		catch (IOException e)
		{
			Logger.logError(logTag, "Error retrieving token", e);
			// Network failures get a generic try-again message, while a malformed URL shows the
			// exception text.
			result.errorMessage = formatString(R.string.authorize_error_try);
			result.finished = true;
			return result;
		}

		JSONObject response;
		try
		{
			response = new JSONObject(json);
		}
		catch (JSONException e)
		{
			Logger.logError(logTag, "Error in JSON", e);
			result.errorMessage = formatString(R.string.authorize_error_msg, json);
			result.finished = true;
			return result;
		}

		try
		{
			// The refresh token decides success; if it is absent, the error or dump branches below
			// run even when an access token is present.
			if (response.has("refresh_token"))
			{
				String accessToken = response.getString("access_token");
				String refreshToken = response.getString("refresh_token");
				int expires = response.getInt("expires_in");

				Bundle headers = new Bundle();
				headers.putString("Authorization", "Bearer " + accessToken);
				// The new access token authorizes the endpoint request; if this request or the
				// parsing of its body fails, the catch below runs and buildResult is never
				// reached.
				json = OAuthUtil.getRequest(getString(R.string.amazoncd_url_endpoint), headers, null, true);
				Logger.logVerbose(logTag, "endpoint response: " + json);
				response = new JSONObject(json);
				String metaUrl = response.getString("metadataUrl");

				SparseArray properties = new SparseArray();
				properties.put(R.string.amazoncd_token, accessToken);
				properties.put(R.string.amazoncd_refresh_token, refreshToken);
				// Stored as absolute epoch milliseconds: expires_in 3600 gives now + 3,600,000.
				properties.put(R.string.amazoncd_token_expires, expires * 1000 + System.currentTimeMillis());
				properties.put(R.string.amazoncd_metaurl, metaUrl);
				properties.put(R.string.amazoncd_contenturl, response.get("contentUrl"));
				result = buildResult(properties, R.string.amazoncd_metaurl, "Amazon");
			}
			else if (response.has("error"))
			{
				Logger.logVerbose(logTag, response.toString());
				result.errorMessage = formatString(R.string.authorize_error_msg, response.getString("error"));
			}
			else
			{
				Logger.logVerbose(logTag, response.toString());
				StringBuilder builder = new StringBuilder();
				// An unexpected body with neither refresh_token nor error is shown as all its
				// values, one per line.
				for (Iterator<String> iterator = response.keys(); iterator.hasNext();)
				{
					String str = iterator.next();
					builder.append(response.get(str)).append('\n');
				}
				result.errorMessage = formatString(R.string.authorize_error_msg, builder.toString());
			}
		}
		catch (Exception e)
		{
			Logger.logError(logTag, "Error reading user info", e);
			result.errorMessage = formatString(R.string.authorize_error_msg, e.getMessage());
		}
		result.finished = true;
		return result;
	}

	@Override
	protected void startAuthorization(Bundle savedState)
	{
		// A saved state means the activity is being recreated, so the page is not loaded again.
		if (savedState == null)
		{
			loadUrl(getString(R.string.amazoncd_url_code, getString(R.string.amazoncd_client_id)));
		}
	}

	@Override
	protected boolean shouldOverrideUrl(WebView view, String url)
	{
		boolean result;
		if (url.startsWith("http://localhost"))
		{
			// Every localhost URL is consumed here; one with neither code= nor error= is swallowed
			// and nothing else happens.
			if (url.contains("code="))
			{
				view.setVisibility(View.INVISIBLE);
				AuthenticateTask task = new AuthenticateTask(this);
				String code = parseParams(url, null).getString("code");
				task.execute(code);
			}
			else if (url.contains("error="))
			{
				finishWithError(null, formatString(R.string.authorize_error_msg, url), 1);
			}
			result = true;
		}
		else
			result = super.shouldOverrideUrl(view, url);
		return result;
	}

	@Override
	public String getServiceName()
	{
		return "Amazon Cloud Drive";
	}

	@Override
	public String getUploaderClassName()
	{
		return AmazonUploader.class.getName();
	}
}
