/*
 * Uploads one image file to the service as a multipart POST. upload first makes sure a usable
 * access token is stored through CredentialTokens. sendUpload then builds the request with a
 * bearer header, an image part, and optional album and description parts taken from the Bundle
 * that buildExtras fills from preferences. The success flag in the JSON reply decides the result,
 * and a token error leads to one forced refresh and a second attempt. Errors are shown as
 * notifications and mapped to UploadResult values.
 */
package com.elnolia.uploader.services.imgur;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.BaseUploadService;
import com.elnolia.uploader.services.CredentialTokens;
import com.elnolia.uploader.services.UploadResult;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.ProgressEntity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ImgurUploader extends BaseUploadService {

	public ImgurUploader() {
		super(ImgurUploader.class.getName());
	}

	/**
	 * Returns true only when the refresh reports no error; on failure it has already shown either
	 * the network message or the error text, so callers only need to stop. upload passes
	 * forceRefresh as true only on its retry.
	 */
	private boolean checkAuthorization(SharedPreferences prefs, boolean forceRefresh) {
		SparseArray<?> rc = CredentialTokens.refreshToken(this, prefs,
				this.uuid, forceRefresh,
				R.string.imgur_client_id, R.string.imgur_client_secret,
				R.string.imgur_auth_token_url,
				R.string.imgur_auth_access_token_expires,
				R.string.imgur_auth_refresh_token,
				R.string.imgur_auth_access_token);
		// Index 1 holds an error message; "I" at index 2 marks a network failure
		if (rc.get(1) != null) {
			if ("I".equals(rc.get(2))) {
				this.showErrorRes(R.string.uploading_notif_error_network);
			}
			else {
				this.notifyError(65536, (String)rc.get(1));
			}
			return false;
		}
		return true;
	}
	
	private UploadResult sendUpload(SharedPreferences prefs, Bundle args, String fileName) {
		File upload = new File(fileName);

		HttpPost hhp = OAuthUtil.createRequest(this.getString(R.string.imgur_upload_url));
		// The token is read from prefs, so checkAuthorization must run first for the header to
		// carry a refreshed token; if nothing is stored, the empty default yields a bare "Bearer "
		// header.
		hhp.setHeader("Authorization", "Bearer " + this.getStringPref(prefs, R.string.imgur_auth_access_token, ""));
		ProgressEntity mpe = new ProgressEntity(this);
		mpe.addPart("image", new FileBody(upload));
		try {
			// Album and description parts are added only when args has those keys, and buildExtras
			// puts them there only for non-empty values.
			if (args.containsKey(this.getString(R.string.imgur_album))) {
				mpe.addPart("album", new StringBody(args.getString(this.getString(R.string.imgur_album))));
			}
			if (args.containsKey(this.getString(R.string.imgur_description))) {
				mpe.addPart("description", new StringBody(args.getString(this.getString(R.string.imgur_description))));
			}
		} catch (UnsupportedEncodingException e) {
			Logger.logError(logTag, "Error setting parameters", e);
		}
		hhp.setEntity(mpe);

		String r = null;
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			r = OAuthUtil.readBody(client.execute(hhp));
			Logger.logDebug(logTag, r);
		}
		catch (ClientProtocolException ex) {
			Logger.logError(logTag, "Error uploading", ex);
			this.showErrorMessage(ex.getMessage());
			return UploadResult.UPLOAD_ERROR_FATAL;
		}
		catch (IOException ex) {
			Logger.logError(logTag, "Error uploading", ex);
			this.showErrorRes(R.string.uploading_notif_error_network);
			return UploadResult.UPLOAD_ERROR_NETWORK;
		}

		try {
			JSONObject json = new JSONObject(r);
			// The reply must be JSON with success set to true; a false flag shows the service's
			// error text, and a reply that is not JSON is shown raw, both as fatal results.
			if (!json.getBoolean("success")) {
				this.showErrorMessage(json.getJSONObject("data").getString("error"));
				return UploadResult.UPLOAD_ERROR_FATAL;
			}

		} catch (JSONException e) {
			Logger.logError(logTag, "Error in JSON", e);
			this.showErrorMessage(r);
			return UploadResult.UPLOAD_ERROR_FATAL;
		}

		return UploadResult.UPLOAD_OK;
	}

	@Override
	protected UploadResult upload(SharedPreferences prefs, Bundle args, String fileName) {
		// Starts as fatal, so a failed authorization check returns fatal without trying the
		// upload.
		UploadResult result = UploadResult.UPLOAD_ERROR_FATAL;
		if (this.checkAuthorization(prefs, false)) {
			try {
				result = sendUpload(prefs, args, fileName);
				// Example: the first attempt returns UPLOAD_ERROR_TOKEN, so a forced refresh runs;
				// if it succeeds, the upload runs once more and that result is final, and if it
				// fails, the result is fatal.
				if (result == UploadResult.UPLOAD_ERROR_TOKEN) {
					if (this.checkAuthorization(prefs, true)) {
						result = sendUpload(prefs, args, fileName);
					}
					else {
						result = UploadResult.UPLOAD_ERROR_FATAL;
					}
				}
			}
			catch (OutOfMemoryError e) {
				this.notifyError(65536, e.getMessage());
				result = UploadResult.UPLOAD_ERROR_FATAL;
			}
		}
		return result;
	}

	@Override
	protected int getNotificationId() {
		return R.string.imgur_auth_access_token;
	}

	@Override
	protected Bundle buildExtras(SharedPreferences prefs) {
		Bundle result = new Bundle();
		// When no description is stored, the default text is used, so only an explicitly stored
		// empty string results in no description part.
		String description = this.getStringPref(prefs, R.string.imgur_description, "Uploaded by Auto Uploader (http://app.example)");
		if ((description != null) && (description.length() > 0)) {
			result.putString(this.getString(R.string.imgur_description), description);
		}
		String album = this.getStringPref(prefs, R.string.imgur_album, "");
		if ((album != null) && (album.length() > 0)) {
			result.putString(this.getString(R.string.imgur_album), album);
		}
		return result;
	}

	@Override
	public int getUploadType() {
		// The logo's drawable id also serves as the upload type value.
		return R.drawable.logo_imgur;
	}

	@Override
	public Class<?> getServiceClass() {
		return ImgurPreferences.class;
	}

	@Override
	public final String getServiceName() {
		return "Imgur";
	}
}
