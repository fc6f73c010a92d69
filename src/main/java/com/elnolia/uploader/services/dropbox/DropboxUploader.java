/*
 * Uploads one file to the chosen Dropbox folder with a single OAuth-signed PUT, streaming the file
 * body with progress reporting. The request is signed with the access token and secret stored by
 * DropboxAuthenticate. Success is judged by the reply's "bytes" count matching the local file
 * size. Every failure is shown to the user and returned as fatal, except I/O errors while sending,
 * which count as network errors.
 */
package com.elnolia.uploader.services.dropbox;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.BaseUploadService;
import com.elnolia.uploader.services.UploadResult;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.ProgressInputEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxUploader extends BaseUploadService{
	public DropboxUploader(){
		super(DropboxUploader.class.getName());
	}
	
	@Override
	protected UploadResult upload(SharedPreferences confs, Bundle extras, String data) {
		String token = getStringPref(confs, R.string.dropbox_user_token, "");
		String secret = getStringPref(confs, R.string.dropbox_user_secret, "");
		File photo = new File(data);
		
		OAuthConsumer consumer = new CommonsHttpOAuthConsumer(getString(R.string.dropbox_key), getString(R.string.dropbox_secret));
		consumer.setTokenWithSecret(token, secret);
		
		// The target path is the album preference (default "/Photos") plus the file name with
		// spaces turned into underscores, so "my pic.jpg" becomes "/Photos/my_pic.jpg".
		String url = getString(R.string.dropbox_upload_url) + getStringPref(confs, R.string.dropbox_album, "/Photos")
				+ "/" + photo.getName().replace(' ', '_');
		Logger.logDebug(logTag, url);
		HttpPut uploadRequest = new HttpPut(url);
		// Any signing failure ends the upload before a connection is made.
		try{
			consumer.sign(uploadRequest);
		}catch(Exception e){
			Logger.logError(logTag, "Error signing post", e);
			showErrorMessage(e.getMessage());
			return UploadResult.UPLOAD_ERROR_FATAL;
		}

		String responseData;
		try{
			// The length is taken from the file. A missing file raises FileNotFoundException,
			// which lands in the IOException branch below.
			uploadRequest.setEntity(new ProgressInputEntity(new FileInputStream(photo), photo.length(), this));
			
			DefaultHttpClient uploadClient = new DefaultHttpClient();
			responseData = OAuthUtil.readBody(uploadClient.execute(uploadRequest));
		} catch (ClientProtocolException e) {
			showErrorMessage(e.getMessage());
			return UploadResult.UPLOAD_ERROR_FATAL;
		} catch (IOException e) {
			showErrorRes(R.string.uploading_notif_error_network);
			return UploadResult.UPLOAD_ERROR_NETWORK;
		}
		
		Logger.logDebug(logTag, "Response: \"" + responseData + "\"");
		try{
			JSONObject obj = new JSONObject(responseData);
			// A reply without "bytes" is an error. One whose "bytes" differs from the local length
			// is reported as a size mismatch together with the file path.
			if(!obj.has("bytes")){
				if(obj.has("error")){
					showErrorMessage(obj.getString("error"));
					return UploadResult.UPLOAD_ERROR_FATAL;
				}
				showErrorMessage(obj.toString());
				return UploadResult.UPLOAD_ERROR_FATAL;
			}else if(obj.getLong("bytes") != photo.length()){
				showFormattedError(R.string.uploading_notif_error_size, data);
				return UploadResult.UPLOAD_ERROR_FATAL;
			}
		}catch(JSONException e){
			showErrorMessage(responseData);
			return UploadResult.UPLOAD_ERROR_FATAL;
		}
		return UploadResult.UPLOAD_OK;
	}

	/**
	 * The token key also serves as the notification id.
	 */
	@Override
	protected int getNotificationId() { return R.string.dropbox_user_token; }
	@Override
	protected Bundle buildExtras(SharedPreferences confs) { return new Bundle(); }
	
	@Override
	public int getUploadType() { return R.drawable.logo_dropbox; }
	@Override
	public Class getServiceClass() { return DropboxPreferences.class; }
	@Override
	public final String getServiceName() { return "Dropbox"; }
}
