/*
 * Refreshes a stored OAuth access token when it has expired or when forced, and reports the
 * outcome in a SparseArray. An empty array means nothing failed; otherwise key 1 holds an error
 * message and key 2 an error kind, "I" when the token request threw an IOException and "C" for
 * every other failure. Preferences are read under the credential id stored at prefix +
 * ".credential", joined with the string resources passed as ids, so the caller picks the service
 * through the resource ids it passes. On success the new token, the optional refresh token and an
 * absolute expiry are committed to the same preferences.
 */
package com.elnolia.uploader.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;

import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CredentialTokens
{
	private static final String TAG = CredentialTokens.class.getName();

	public static SparseArray refreshToken(Context context, SharedPreferences preferences, String prefix, boolean force,
			int client_id, int client_secret, int url_token, int token_expires, int token_refresh, int token)
	{
		SparseArray result = new SparseArray();
		String id = preferences.getString(prefix + ".credential", null);
		if (id == null)
		{
			Logger.logError(TAG, "Preference \"" + prefix + ".credential does not exist.");
			result.put(1, "Error looking for credential.");
			result.put(2, "C");
		}
		else if (force || preferences.getLong(id + "." + context.getString(token_expires), 0) <= System.currentTimeMillis())
		{
			// Reached when forced or when the stored expiry, in epoch milliseconds, is not after
			// now; a missing expiry reads as 0 and so always counts as expired. A missing refresh
			// token is sent as an empty string.
			Logger.logVerbose(TAG, "retrieve new token");
			String cred = preferences.getString(id + "." + context.getString(token_refresh), "");
			Bundle params = new Bundle();
			params.putString("client_id", context.getString(client_id));
			params.putString("client_secret", context.getString(client_secret));
			params.putString("refresh_token", cred);
			params.putString("grant_type", "refresh_token");

			String json;
			try
			{
				json = OAuthUtil.postBundle(context.getString(url_token), null, null, params);
			}
			catch (IOException e)
			{
				return makeResult(result, e.getMessage(), "I");
			}

			JSONObject response;
			try
			{
				response = new JSONObject(json);
			}
			catch (JSONException e1)
			{
				// A body that is not JSON is returned whole as the error message.
				return makeResult(result, json, "C");
			}

			try
			{
				if (response.has("access_token"))
				{
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString(id + "." + context.getString(token), response.getString("access_token"));
					// A refresh may answer without a new refresh_token, and the stored one stays.
					// expires_in must be present; if it is missing, the handler below returns "C"
					// and the edits are never committed.
					if (response.has("refresh_token"))
						editor.putString(id + "." + context.getString(token_refresh), response.getString("refresh_token"));
					// The expiry is stored as an absolute time: with expires_in 3600 and now at T
					// ms, the stored value is T + 3,600,000.
					editor.putLong(id + "." + context.getString(token_expires),
							System.currentTimeMillis() + response.getInt("expires_in") * 1000);
					editor.commit();
				}
				else if (response.has("error"))
				{
					return makeResult(result, response.getString("error"), "C");
				}
				else
				{
					// With neither a token nor an error field, every value in the response is
					// joined, one per line, as the message.
					StringBuilder builder = new StringBuilder();
					for (Iterator<String> iterator = response.keys(); iterator.hasNext();)
					{
						String str = iterator.next();
						builder.append(response.get(str)).append('\n');
					}
					return makeResult(result, builder.toString(), "C");
				}
			}
			catch (JSONException e)
			{
				return makeResult(result, e.getLocalizedMessage(), "C");
			}
		}
		return result;
	}

	/**
	 * Fills keys 1 and 2 of the given array and hands it back, so callers can return it in one
	 * step.
	 */
	private static SparseArray makeResult(SparseArray result, String message, String typeError)
	{
		result.put(1, message);
		result.put(2, typeError);
		return result;
	}
}
