/*
 * Background service that posts one file to the chosen Tumblr blog. buildExtras snapshots the post
 * options from preferences; upload maps the file's MIME type to a post type, builds a multipart
 * form from those options plus the file, signs it with the stored access token and posts to the
 * blog's upload URL. Only a JSON reply with meta.status 201 counts as success; each failure shows
 * a message and returns a fatal or network error result.
 */
package com.elnolia.uploader.services.tumblr;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.BaseUploadService;
import com.elnolia.uploader.services.UploadResult;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.ProgressEntity;
import com.elnolia.uploader.util.UploadUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class TumblrUploader extends BaseUploadService {

	public TumblrUploader() {
		super(TumblrUploader.class.getName());
	}

	@Override
	protected UploadResult upload(SharedPreferences prefs, Bundle extras, String file) {
		File f = new File(file);

		Bundle b = new Bundle();
		String type = UploadUtils.getMimeType(getApplicationContext(), f);

		String t = "";
		// Checked in order video, image, text, audio; "image/jpeg" gives "photo", and an unmatched
		// type sends an empty type.
		if (type.contains("video"))
			t = "video";
		else if (type.contains("image"))
			t = "photo";
		else if (type.contains("text"))
			t = "text";
		else if (type.contains("audio"))
			t = "audio";
		b.putString("type", t);
		b.putString("caption", extras
				.getString(getString(R.string.tumblr_caption)));
		b.putString("tags", extras
				.getString(getString(R.string.tumblr_tags)));
		b.putString("state", extras
				.getString(getString(R.string.tumblr_state)));
		// "off" turns tweeting off; otherwise the tweet text is sent, possibly empty.
		if (extras.getBoolean(getString(R.string.tumblr_tweet)))
			b.putString("tweet", extras
					.getString(getString(R.string.tumblr_tweet_text)));
		else
			b.putString("tweet", "off");

		ProgressEntity mpe = new ProgressEntity(this);
		// Each option becomes a text part; an encoding failure drops just that part and the rest
		// still go out.
		for (String k : b.keySet()) {
			try {
				mpe.addPart(k, new StringBody(b.getString(k)));
			} catch (UnsupportedEncodingException e) {
				Logger.logDebug(logTag, "Error creating sharing data", e);
			}
		}
		mpe.addPart("data", new FileBody(f));

		String response = null;
		try {
			OAuthConsumer consumer = new CommonsHttpOAuthConsumer(
					getString(R.string.tumblr_consumer_key), getString(R.string.tumblr_secret_key));
			// Empty defaults apply when the account was never signed in.
			consumer.setTokenWithSecret(getStringPref(prefs, R.string.tumblr_token, ""),
					getStringPref(prefs, R.string.tumblr_secret, ""));
			// The upload URL is formatted with the stored blog host, e.g. "myblog.tumblr.com"; b
			// is passed alongside the multipart entity.
			response = OAuthUtil.signedPost(getString(R.string.tumblr_url_upload,
					getStringPref(prefs, R.string.tumblr_blog, "")), null, b, mpe, consumer);
			Logger.logDebug(logTag, response);
		} catch (ClientProtocolException re) {
			Logger.logError(logTag, "Error uploading", re);
			showErrorMessage(re.getMessage());
			return UploadResult.UPLOAD_ERROR_FATAL;
		} catch (IOException e) {
			Logger.logError(logTag, "Error uploading", e);
			showErrorRes(R.string.uploading_notif_error_network);
			return UploadResult.UPLOAD_ERROR_NETWORK;
		} catch (OAuthMessageSignerException e) {
			Logger.logError(logTag, "Error uploading", e);
			showErrorRes(R.string.uploading_notif_error_network);
			return UploadResult.UPLOAD_ERROR_FATAL;
		} catch (OAuthExpectationFailedException e) {
			Logger.logError(logTag, "Error uploading", e);
			showErrorRes(R.string.uploading_notif_error_network);
			return UploadResult.UPLOAD_ERROR_FATAL;
		} catch (OAuthCommunicationException e) {
			Logger.logError(logTag, "Error uploading", e);
			showErrorRes(R.string.uploading_notif_error_network);
			return UploadResult.UPLOAD_ERROR_FATAL;
		}

		try {
			// 201 means the post was created; any other status shows meta's msg, or the whole meta
			// object if msg is absent.
			JSONObject json = new JSONObject(response).getJSONObject("meta");

			// Check for expected response
			if (json.getInt("status") != 201) {
				showErrorMessage(
						json.has("msg") ? json.getString("msg") : json.toString());
				return UploadResult.UPLOAD_ERROR_FATAL;
			}

		} catch (JSONException e) {
			Logger.logError(logTag, "Error in JSON", e);
			// Covers a non-JSON body or one without meta; the raw response is shown.
			showErrorMessage(response);
			return UploadResult.UPLOAD_ERROR_FATAL;
		}
		return UploadResult.UPLOAD_OK;
	}

	@Override
	protected int getNotificationId() {
		// Reuses the tumblr_token resource id as this service's notification id.
		return R.string.tumblr_token;
	}

	@Override
	protected Bundle buildExtras(SharedPreferences prefs) {
		Bundle b = new Bundle();
		b.putString(getString(R.string.tumblr_state),
				getStringPref(prefs, R.string.tumblr_state, "published"));
		b.putBoolean(getString(R.string.tumblr_tweet),
				getBooleanPref(prefs, R.string.tumblr_tweet, false));
		b.putString(getString(R.string.tumblr_tweet_text),
				getStringPref(prefs, R.string.tumblr_tweet_text, ""));
		b.putString(getString(R.string.tumblr_caption),
				getStringPref(prefs, R.string.tumblr_caption,
						"Uploaded by <a href=\"http://uploads.example\">Auto Uploader</a>"));
		b.putString(getString(R.string.tumblr_tags),
				getStringPref(prefs, R.string.tumblr_tags, ""));
		return b;
	}

	@Override
	public int getUploadType() {
		// The logo drawable id serves as this service's upload type.
		return R.drawable.logo_tumblr;
	}

	@Override
	public Class getServiceClass() {
		return TumblrPreferences.class;
	}

	@Override
	public final String getServiceName() {
		return "Tumblr";
	}
}
