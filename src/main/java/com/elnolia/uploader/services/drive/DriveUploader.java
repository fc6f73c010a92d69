/*
 * Uploads one file to Google Drive as a background upload service. upload first makes sure a
 * stored access token is usable through authorize, then performUpload sends a multipart POST with
 * a JSON metadata part and the file itself, and reads the JSON reply. A 401 in the reply maps to
 * UPLOAD_ERROR_TOKEN, which makes upload force a token refresh and retry once. The access token is
 * read from the preference keyed by getNotificationId, the same resource id that authorize hands
 * to refreshToken as its last argument, so the two must stay in step.
 */
package com.elnolia.uploader.services.drive;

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
import com.elnolia.uploader.services.UploadResult;
import com.elnolia.uploader.services.CredentialTokens;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.ProgressEntity;
import com.elnolia.uploader.util.UploadUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriveUploader extends BaseUploadService{
	public DriveUploader(){
		super(DriveUploader.class.getName());
	}
	
	/**
	 * Returns true only when refreshToken reports no error, passing needNew through to ask for a
	 * fresh token. On failure it shows the network message when the error code is "I", otherwise
	 * the error text, and returns false.
	 */
	private boolean authorize(SharedPreferences settings, boolean needNew){
		boolean result = false;
		SparseArray<Object> tokenResult = CredentialTokens.refreshToken(this, settings, uuid, needNew,
				R.string.google_client_id, R.string.google_client_secret, R.string.google_auth_token_url,
				R.string.drive_auth_access_token_expires, R.string.drive_auth_refresh_token, R.string.drive_auth_access_token);
		if(tokenResult.get(1 /*error*/) != null) {
			if("I".equals(tokenResult.get(2 /*error_code*/)))
				showErrorRes(R.string.uploading_notif_error_network);
			else
				notifyError(65536, (String)tokenResult.get(1 /*error*/));
		}else
			result = true;
		return result;
	}
	
	/**
	 * Turns the HTTP and JSON outcome into an UploadResult. A reply with "id" gives UPLOAD_OK. A
	 * reply without "id" whose error code is 401 gives UPLOAD_ERROR_TOKEN, and any other reply
	 * without "id" gives UPLOAD_ERROR_FATAL. An unparsable reply gives UPLOAD_ERROR.
	 */
	private UploadResult performUpload(SharedPreferences confs, Bundle extras, String data){
		String token = getStringPref(confs, getNotificationId(), "");
		File photo = new File(data);
		
		HttpPost uploadRequest = new HttpPost("https://www.googleapis.com/upload/drive/v2/files");
		uploadRequest.addHeader("Authorization", "Bearer " + token);
		
		ProgressEntity reqEntity = new ProgressEntity(this);
		JSONObject json = new JSONObject();
		// If the metadata cannot be built, the error is only logged and the request goes out
		// without the "json" part, carrying just the file.
		try{
			json.put("title", photo.getName());
			json.put("description", extras.get(getString(R.string.drive_description)));
			// The parents array is added only when the album extra is not the empty string that
			// buildExtras stores by default; its value is used as the parent folder id.
			if(!"".equals(extras.get(getString(R.string.drive_album)))){
				JSONArray array = new JSONArray();
				JSONObject parent = new JSONObject();
				parent.put("id", extras.get(getString(R.string.drive_album)));
				array.put(parent);
				json.put("parents", array);
			}
			reqEntity.addPart("json", new StringBody(json.toString(), "application/json", Charset.defaultCharset()));
		}
		catch (JSONException e) { Logger.logError(logTag, "Error setting file properties", e); } 
		catch (UnsupportedEncodingException e) { Logger.logError(logTag, "Error setting file properties", e); }
		// When no MIME type is detected, FileBody is built without one and uses its own default
		// content type.
		String mime = UploadUtils.getMimeType(getApplicationContext(), photo);
		if(mime == null)
			reqEntity.addPart("image", new FileBody(photo));
		else
			reqEntity.addPart("image", new FileBody(photo, mime));
		
		uploadRequest.setEntity(reqEntity);
		DefaultHttpClient uploadClient = new DefaultHttpClient();
		String responseData;
		try {
			responseData = OAuthUtil.readBody(uploadClient.execute(uploadRequest));
			Logger.logInfo(logTag, responseData);
		} catch (ClientProtocolException e) {
			Logger.logError(logTag, "Error uploading", e);
			showErrorMessage(e.getMessage());
			return UploadResult.UPLOAD_ERROR_FATAL;
		} catch (IOException e) { 
			Logger.logError(logTag, "Error uploading", e);
			showErrorRes(R.string.uploading_notif_error_network);
			return UploadResult.UPLOAD_ERROR_NETWORK;
		}
		
		try {
			JSONObject obj = new JSONObject(responseData);
			if(!obj.has("id")){
				Logger.logInfo(logTag, responseData);
				if(obj.has("error")){
					if(obj.getJSONObject("error").getInt("code") == 401)
						return UploadResult.UPLOAD_ERROR_TOKEN;
					notifyError(65536, obj.getJSONObject("error").getInt("code") + "-" + obj.getJSONObject("error").getString("message"));
				}else
					notifyError(65536, responseData);
				return UploadResult.UPLOAD_ERROR_FATAL;
			}
		} catch (JSONException e) {
			Logger.logError(logTag, "Error reading response", e);
			notifyError(65536, responseData);
			return UploadResult.UPLOAD_ERROR;
		}
		return UploadResult.UPLOAD_OK;
	}
	
	@Override
	protected UploadResult upload(SharedPreferences settings, Bundle extras, String data) {
		UploadResult result = null;
		// needNew false lets a still-valid token be reused. Only a 401 on the first attempt
		// triggers the forced refresh below, so at most two upload attempts are made.
		if(!authorize(settings, false)) //authorize and check refresh/access tokens
			result = UploadResult.UPLOAD_ERROR_FATAL;
		else
			//token seems valid, lets upload
			try{
				result = performUpload(settings, extras, data);
				if(result == UploadResult.UPLOAD_ERROR_TOKEN){ //token seems invalid
					if(authorize(settings, true)) //force access token refresh
						result = performUpload(settings, extras, data); //try again
					else
						result = UploadResult.UPLOAD_ERROR_FATAL;
				}
			}catch(OutOfMemoryError e){
				// Running out of memory while building or sending the request is reported and
				// treated as fatal instead of ending the service.
				notifyError(65536, e.getMessage());
				result = UploadResult.UPLOAD_ERROR_FATAL;
			}
		return result;
	}

	/**
	 * Doubles as the preference key of the access token read in performUpload.
	 */
	@Override
	protected int getNotificationId() { return R.string.drive_auth_access_token; }

	@Override
	protected Bundle buildExtras(SharedPreferences confs) {
		Bundle dData = new Bundle();
		// Defaults are a fixed description text and an empty album, the latter meaning no parent
		// folder is set.
		dData.putString(getString(R.string.drive_description), getStringPref(confs, R.string.drive_description, "Uploaded by Auto Uploader (http://photo-sync.example)"));
		dData.putString(getString(R.string.drive_album), getStringPref(confs, R.string.drive_album, ""));
		return dData;
	}
	@Override
	public int getUploadType() { return R.drawable.logo_google_drive; }
	@Override
	public Class getServiceClass() { return DrivePreferences.class; }
	@Override
	public final String getServiceName() { return "Google Drive"; }
}
