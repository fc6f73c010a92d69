/*
 * Uploads one file to SmugMug as a multipart POST. buildExtras copies album, caption and hidden
 * flag from preferences into a Bundle. upload checks that an album is set and builds an OAuth
 * Authorization header from the stored token and secret. It carries metadata and optional GPS in
 * X-Smug headers, sends the request through the base class's post, and maps the JSON reply to an
 * UploadResult.
 */
package com.elnolia.uploader.services.smugmug;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.BaseUploadService;
import com.elnolia.uploader.services.UploadResult;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.ProgressEntity;
import com.elnolia.uploader.util.UploadUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Smugmug uploader
 */
public class SmugmugUploader extends BaseUploadService {
	public SmugmugUploader() {
		super(SmugmugUploader.class.getName());
	}

	@Override
	protected UploadResult upload(SharedPreferences prefs, Bundle extras, String filePath) {
		UploadResult result;

		// Check if valid configuration
		if (extras.getString(getString(R.string.smugmug_album)) == null || "".equals(extras.getString(getString(R.string.smugmug_album)))) {
			// An empty album string, which is buildExtras' default, counts as unset and fails
			// fatally before any network work.
			showErrorRes(R.string.uploading_smugmug_no_album);
			return UploadResult.UPLOAD_ERROR_FATAL;
		}

		// Do upload
		final File file = new File(filePath);
		final String uploadUrl = getString(R.string.smugmug_upload_url);
		Bundle params = OAuthUtil.addOAuthParams(null, getString(R.string.smugmug_api_key), getStringPref(prefs, R.string.smugmug_token, ""));
		try {
			// signParams returns a Bundle whose "Authorization" entry becomes the request header
			// below; any exception from signing aborts the upload as fatal.
			params = OAuthUtil.signParams(params, uploadUrl, "POST", getString(R.string.smugmug_secret_key), getStringPref(prefs, R.string.smugmug_secret, ""), true);
		} catch (Exception e) {
			Logger.logError(logTag, "Error signing", e);
			return UploadResult.UPLOAD_ERROR_FATAL;
		}

		HttpPost req = OAuthUtil.createRequest(uploadUrl);
		ProgressEntity entity = new ProgressEntity(this);
		// The file goes in a part named "file", with a MIME type from UploadUtils, inside the
		// service's ProgressEntity.
		entity.addPart("file", new FileBody(file, UploadUtils.getMimeType(getApplicationContext(), file)));
		req.setEntity(entity);

		req.addHeader("User-Agent", "Auto Uploader/"+Logger.versionName+" (Android; "+Build.VERSION.RELEASE+")");
		req.addHeader("X-Smug-AlbumID",		extras.getString(getString(R.string.smugmug_album)));
		req.addHeader("X-Smug-Caption",		extras.getString(getString(R.string.smugmug_caption)));
		req.addHeader("X-Smug-FileName",	file.getName());
		// This header is sent only when hidden is true; otherwise it is left out.
		if (extras.getBoolean(getString(R.string.smugmug_hidden), false)) {
			req.addHeader("X-Smug-Hidden",		"true");
		}
		req.addHeader("X-Smug-ResponseType",	"JSON");
		req.addHeader("X-Smug-Version",		"1.3.0");
		req.addHeader("Authorization", params.getString("Authorization"));

		// When "#hasGPS" is set, "#GPS" must hold at least three values, in the order latitude,
		// longitude, altitude.
		if (extras.getBoolean("#hasGPS")) {
			double[] gps = extras.getDoubleArray("#GPS");
			req.addHeader("X-Smug-Latitude",	String.valueOf(gps[0]));
			req.addHeader("X-Smug-Longitude",	String.valueOf(gps[1]));
			req.addHeader("X-Smug-Altitude",	String.valueOf(gps[2]));
		}

		StringBuilder results = new StringBuilder();
		result = post(req, results);

		// The body is parsed only when post reported success; any other result from post is
		// returned unchanged.
		if (result == UploadResult.UPLOAD_OK) {
			try {
				JSONObject json = new JSONObject(results.toString());
				Logger.logDebug(logTag, json.toString());
				// Unlike the sign-in code, this stat comparison is case-sensitive.
				if ("ok".equals(json.get("stat"))) {
					result = UploadResult.UPLOAD_OK;
				} else {
					// Only code 64 returns UPLOAD_ERROR_INVALID_FILE. Code 5 shows a fixed
					// system-error message, and any other non-ok reply shows the server's message;
					// both of these return fatal.
					if (json.has("code") && json.getInt("code") == 64) {
						showFormattedError(R.string.uploading_notif_error_invalid_file, filePath);
						return UploadResult.UPLOAD_ERROR_INVALID_FILE;
					} else if (json.has("code") && json.getInt("code") == 5) {
						showErrorMessage(getString(R.string.uploading_smugmug_system_error));
					} else {
						showErrorMessage(json.getString("message"));
					}
					return UploadResult.UPLOAD_ERROR_FATAL;
				}
			} catch (JSONException e) {
				// A body that is not JSON is shown raw as the error.
				showErrorMessage(results.toString());
				return UploadResult.UPLOAD_ERROR_FATAL;
			}
		}

		return result;
	}

	@Override
	protected int getNotificationId() {
		// A string resource id is reused as this service's fixed notification id.
		return R.string.smugmug_token;
	}

	@Override
	protected Bundle buildExtras(SharedPreferences prefs) {
		Bundle extras = new Bundle();

		// Album defaults to "", which upload rejects; the caption default matches the one written
		// by SmugmugPreferences.initDefaults.
		extras.putString(getString(R.string.smugmug_album), getStringPref(prefs, R.string.smugmug_album, ""));
		extras.putString(getString(R.string.smugmug_caption), getStringPref(prefs, R.string.smugmug_caption, "Uploaded by <a href=\"http://app-home.example\">Auto Uploader</a>"));
		extras.putBoolean(getString(R.string.smugmug_hidden), getBooleanPref(prefs, R.string.smugmug_hidden, false));

		return extras;
	}

	@Override
	public int getUploadType() {
		return R.drawable.logo_smugmug;
	}

	@Override
	public Class getServiceClass() {
		return SmugmugPreferences.class;
	}

	@Override
	public final String getServiceName() {
		return "SmugMug";
	}
}
