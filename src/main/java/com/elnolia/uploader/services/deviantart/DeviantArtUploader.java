/*
 * Uploads one file to deviantART from the background upload service. upload first runs
 * DeviantArtCredentials.checkCredential, and if that fails it reports the error and returns a
 * token error. Otherwise it adds OAuth parameters, signs them for a POST to the upload URL, and
 * sends the file plus every signed parameter as a multipart body through ProgressEntity. A reply
 * with status "success" counts as uploaded. Any other reply, or one that is not JSON, is shown to
 * the user and marked fatal.
 */
package com.elnolia.uploader.services.deviantart;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.BaseUploadService;
import com.elnolia.uploader.services.UploadResult;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.ProgressEntity;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviantArtUploader extends BaseUploadService {
	
	public DeviantArtUploader() {
		super(DeviantArtUploader.class.getName());
	}

	@Override
	protected UploadResult upload(SharedPreferences prefs, Bundle extras, String path) {
		UploadResult result = null;
		SparseArray<String> credentialCheck = DeviantArtCredentials.checkCredential(this, prefs, uuid, false);
		if (credentialCheck.get(1) != null) {
			// Kind "I" is a network error and gets the generic network notification. Other kinds
			// show the message stored under key 1.
			if ("I".equals(credentialCheck.get(2))) {
				showErrorRes(R.string.uploading_notif_error_network);
			} else {
				notifyError(65536, credentialCheck.get(1));
			}
			result = UploadResult.UPLOAD_ERROR_TOKEN;
		} else {
			File file = new File(path);
			Bundle params = null;
			String token = getStringPref(prefs, R.string.deviantart_token, "");
			params = OAuthUtil.addOAuthParams(null, getString(R.string.deviantart_client_secret), token);
			try {
				params = OAuthUtil.signParams(params, getString(R.string.deviantart_upload_url), "POST",
						getString(R.string.deviantart_client_secret), null, false);
			} catch (Exception e) {
				Logger.logError(logTag, "Error signing", e);
				return UploadResult.UPLOAD_ERROR_FATAL;
			}
			HttpPost post = OAuthUtil.createRequest(getString(R.string.deviantart_upload_url));
			ProgressEntity entity = new ProgressEntity(this);
			entity.addPart("file", new FileBody(file));
			try {
				// Each signed parameter becomes its own text part beside the file part. An
				// encoding failure is only logged, and the request is still sent with the parts
				// added so far.
				for(String key : params.keySet()) {
					entity.addPart(key, new StringBody(params.getString(key)));
				}
			} catch (UnsupportedEncodingException e) {
				Logger.logDebug(logTag, "Error creating sharing data", e);
			}
			post.setEntity(entity);
			StringBuilder returnData = new StringBuilder();
			result = post(post, returnData);
			// UPLOAD_OK from post only means the request went through. The JSON reply decides
			// whether the upload succeeded.
			if (result == UploadResult.UPLOAD_OK) {
				JSONObject data = null;
				try {
					data = new JSONObject(returnData.toString());
					if ("success".equals(data.optString("status"))) {
						result = UploadResult.UPLOAD_OK;
					} else {
						// The message shown prefers error_description, then error, then the whole
						// reply.
						if (data.has("error_description")) {
							showErrorMessage(data.getString("error_description"));
						} else if (data.has("error")) {
							showErrorMessage(data.getString("error"));
						} else {
							showErrorMessage(data.toString());
						}
						result = UploadResult.UPLOAD_ERROR_FATAL;
					}
				} catch (JSONException e) {
					Logger.logError(logTag, "Error in JSON", e);
					showErrorMessage(returnData.toString());
					result = UploadResult.UPLOAD_ERROR_FATAL;
				}
			}
		}
		return result;
	}

	@Override
	protected int getNotificationId() {
		// A string resource id is reused as the notification id, which keeps it fixed for this
		// service.
		return R.string.deviantart_token;
	}

	@Override
	protected Bundle buildExtras(SharedPreferences prefs) {
		return new Bundle();
	}

	@Override
	public int getUploadType() {
		return R.drawable.logo_deviantart;
	}

	@Override
	public Class getServiceClass() {
		return DeviantArtPreferences.class;
	}

	@Override
	public final String getServiceName() {
		return "deviantART";
	}

}
