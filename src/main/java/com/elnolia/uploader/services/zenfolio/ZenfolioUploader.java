/*
 * Upload service that sends one file to the photo set chosen in settings. It first renews the
 * token with the stored login if the expiry has passed. Next it calls LoadPhotoSet to get the
 * upload URL that matches the file's MIME type. Then it posts the file as a multipart body through
 * the base class. Failures map to UploadResult codes: a sign-in failure gives a token error, an
 * I/O failure gives a network error, and every other failure is fatal.
 */
package com.elnolia.uploader.services.zenfolio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.BaseUploadService;
import com.elnolia.uploader.services.UploadResult;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.ProgressEntity;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.UploadUtils;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZenfolioUploader extends BaseUploadService {
	
	public ZenfolioUploader() {
		super(ZenfolioUploader.class.getName());
	}

	@Override
	protected UploadResult upload(SharedPreferences settings, Bundle extras, String fileName) {
		String albumId = this.getStringPref(settings, R.string.zenfolio_album, "");
		// Without a photo set there is nothing to upload to, so this is fatal and not retried.
		if(albumId == null || albumId.isEmpty()) {
			this.showErrorRes(R.string.zenfolio_photoset_missing);
			return UploadResult.UPLOAD_ERROR_FATAL;
		}
		
		// Login if necessary
		long expires = getLongPref(settings, R.string.zenfolio_user_token_expires, 0L);
		// Mirrors the renewal in the preferences screen and writes to the same uuid-prefixed keys,
		// so the token read just below is the fresh one.
		if (expires < System.currentTimeMillis()) {
			String userName = getStringPref(settings, R.string.zenfolio_login_username, "");
			String password = getStringPref(settings, R.string.zenfolio_login_password, "");
			SparseArray descr = ZenfolioApi.authenticate(this, userName, password);
			if (descr.get(2) != null) {
				// Only the error code is used; the server message in key 1 is not shown here.
				return UploadResult.UPLOAD_ERROR_TOKEN;
			}
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(uuid + "." + this.getString(R.string.zenfolio_user_token), descr.get(R.string.zenfolio_user_token).toString());
			editor.putLong(uuid + "." + getString(R.string.zenfolio_user_token_expires), System.currentTimeMillis() + 86400000L);
			editor.commit();
		}
		
		final File file = new File(fileName);
		String response = null;
		
		Random rand = new Random();
		String token = getStringPref(settings, R.string.zenfolio_user_token, "");
		Bundle headers = new Bundle();
		headers.putString("X-Zenfolio-Token", token);
		headers.putString("User-Agent", this.getString(R.string.app_name));
		headers.putString("Content-Type", "application/json");
		String url = null;
		try {
			JSONObject request = new JSONObject();
			request.put("method", "LoadPhotoSet");
			JSONArray params;
			(params = new JSONArray()).put(albumId);
			params.put("Level1");
			params.put(false);
			request.put("params", params);
			request.put("id", rand.nextInt());
			response = OAuthUtil.postRaw(this.getString(R.string.zenfolio_url), headers, null, request.toString(), false);
			Logger.logVerbose(this.logTag, response);
			JSONObject json = new JSONObject(response);
			if(json.get("error") != JSONObject.NULL) {
				Logger.logError(this.logTag, json.getJSONObject("error").getString("message"));
				showErrorMessage(json.getJSONObject("error").getString("message"));
				return UploadResult.UPLOAD_ERROR_FATAL;
			}
			String mime = UploadUtils.getMimeType(getApplicationContext(), file);
			Logger.logVerbose(logTag, "mimetype=" + mime);
			// The MIME type is matched by substring. For example, "image/jpeg" gives UploadUrl,
			// "video/mp4" gives VideoUploadUrl, and a null or other type gives RawUploadUrl. A
			// missing key throws and ends as fatal.
			if(mime != null && mime.indexOf("image") != -1) {
				url = json.getJSONObject("result").getString("UploadUrl");
			} else if(mime != null && mime.indexOf("video") != -1) {
				url = json.getJSONObject("result").getString("VideoUploadUrl");
			} else {
				url = json.getJSONObject("result").getString("RawUploadUrl");
			}
			
			if(url == null) {
				Logger.logWarning(logTag, "Upload URL is null!");
				showErrorRes(R.string.zenfolio_upload_nourl);
				return UploadResult.UPLOAD_ERROR_FATAL;
			}
		} catch (IOException e) {
			Logger.logError(this.logTag, "Error calling server", e);
			return UploadResult.UPLOAD_ERROR_NETWORK;
		} catch (JSONException e) {
			Logger.logError(this.logTag, "Error reading JSON", e);
			return UploadResult.UPLOAD_ERROR_FATAL;
		}
		
		Logger.logVerbose(this.logTag, "URL to upload: " + url);				
		HttpPost upload;
		(upload = OAuthUtil.createRequest(url)).addHeader("User-Agent", this.getString(R.string.app_name));
		upload.addHeader("X-Zenfolio-Token", token);
		ProgressEntity entity = new ProgressEntity(this);
		String mime;
		// Without a known MIME type, FileBody falls back to its own default content type.
		if((mime = UploadUtils.getMimeType(this.getApplicationContext(), file)) == null) {
			entity.addPart("file", new FileBody(file));
		} else {
			entity.addPart("file", new FileBody(file, mime));
		}
	
		upload.setEntity(entity);
		StringBuilder uploadResponse = new StringBuilder();
		UploadResult result = this.post(upload, uploadResponse);
		if(result == UploadResult.UPLOAD_OK) {
			try {
				// The upload counts as successful only if the response body parses as a long
				// number; any other body is shown to the user as the error.
				Long.parseLong(uploadResponse.toString());
			} catch (NumberFormatException e) {
				this.showErrorMessage(uploadResponse.toString());
				return UploadResult.UPLOAD_ERROR_FATAL;
			}
			result = UploadResult.UPLOAD_OK;
		}
		return result;
	}

	@Override
	public final String getServiceName() {
		return "Zenfolio";
	}

	@Override
	protected int getNotificationId() {
		// The token's string resource id doubles as the notification id.
		return R.string.zenfolio_user_token;
	}

	@Override
	protected Bundle buildExtras(SharedPreferences settings) {
		return new Bundle();
	}

	@Override
	public int getUploadType() {
		// The logo drawable's resource id serves as this service's upload type value.
		return R.drawable.logo_zenfolio;
	}
	
	@Override
	public Class getServiceClass() {
		return ZenfolioPreferences.class;
	}
}
