/*
 * Settings screen for Tumblr uploads. It seeds default post options once, exposes the blog as the
 * album choice, and loads the user's blogs with a signed user-info request using the stored access
 * token and secret. Each blog is keyed by its bare host, the same form the sign-in stores, and any
 * failure is gathered into one ServiceException.
 */
package com.elnolia.uploader.services.tumblr;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthException;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.ServiceException;
import com.elnolia.uploader.services.ServicePreferences;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TumblrPreferences extends ServicePreferences {

	@Override
	protected int getPreferencesXml() {
		return R.xml.preferences_tumblr;
	}

	@Override
	protected void initDefaults() {
		// Default values
		if (!preferences.contains(getKey(R.string.tumblr_tweet))) {
			SharedPreferences.Editor ed = preferences.edit();
			ed.putString(
					getKey(R.string.tumblr_caption),
					"Uploaded by <a href=\"http://uploads.example\">Auto Uploader</a>");
			ed.putString(getKey(R.string.tumblr_tags), "");
			ed.putString(getKey(R.string.tumblr_state), "published");
			ed.putBoolean(getKey(R.string.tumblr_tweet), false);
			ed.putString(getKey(R.string.tumblr_tweet_text), "");
			ed.commit();
		}
	}

	@Override
	protected int[] getAlbumIds() {
		return new int[] { R.string.tumblr_blog };
	}

	@Override
	protected int[] getAlbumPathIds() {
		return new int[] { R.string.tumblr_blog_name };
	}

	@Override
	protected Map loadAlbums(Activity activity, Object... p) throws ServiceException {
		StringBuilder error = new StringBuilder();
		String resp2 = null;
		Map<String, String> albums = new HashMap<String, String>();
		if (p == null || p.length <= 1 || p[1] == null) {
			error.setLength(0);
			String token = getPref(R.string.tumblr_token);
			String tokenSecret = getPref(R.string.tumblr_secret);
			OAuthConsumer consumer = new CommonsHttpOAuthConsumer(
					getKey(R.string.tumblr_consumer_key), getKey(R.string.tumblr_secret_key));
			consumer.setTokenWithSecret(token, tokenSecret);
			try {
				resp2 = OAuthUtil.signedGet(getKey(R.string.tumblr_url_user_info), null,
						OAuthUtil.addOAuthParams(null, getKey(R.string.tumblr_consumer_key), token), consumer);
			} catch (IOException e) {
				Logger.logError(logTag, "Error retrieving albums", e);
				error.append(formatString(R.string.album_update_error_critical, e.toString()));
			} catch (OAuthException e) {
				Logger.logError(logTag, "Error signing request", e);
				error.append(formatString(R.string.album_update_error_critical, e.toString()));
			}

			// resp2 is still null when the request failed, so parsing is skipped and the error
			// logged above is thrown below.
			if (resp2 != null) {
				try {
					JSONObject json = new JSONObject(resp2);
					if (!json.has("meta")) {
						error.append(formatString(R.string.album_update_error, resp2));
					} else if (json.getJSONObject("meta").getInt("status") != 200) {
						error.append(formatString(R.string.album_update_error,
								json.getJSONObject("meta").getInt("status")
										+ "-" + json.getJSONObject("meta")
										.getString("msg")));
					} else {
						JSONArray blogs = json.getJSONObject("response")
								.getJSONObject("user").getJSONArray("blogs");
						for (int i = 0; i < blogs.length(); i++) {
							String url = blogs.getJSONObject(i).getString("url");
							if (url.endsWith("/"))
								url = url.substring(0, url.length() - 1);
							albums.put(url.substring(url.indexOf("//") + 2), blogs
									.getJSONObject(i).getString("name"));
						}
					}
				} catch (JSONException e) {
					// A parse failure reports the raw response rather than the exception text.
					error.append(formatString(R.string.album_update_error_critical, resp2));
				}
			}
			// Any collected error throws, discarding blogs already put in the map.
			if (error.length() > 0)
				throw new ServiceException(this, error.toString());
		}
		return albums;
	}

	@Override
	public void onCreate(Bundle savedInstanceSate) {
		super.onCreate(savedInstanceSate);

		addFolderPicker(R.id.tumblr_folders, new int[] {
				R.string.tumblr_tags,
				R.string.tumblr_state,
				R.string.tumblr_tweet },
				new int[] { R.string.screen_tumblr_pref_tweet_privacy,
						R.string.screen_tumblr_pref_privacy });
	}

}
