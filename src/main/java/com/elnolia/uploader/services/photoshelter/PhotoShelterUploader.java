/*
 * Background upload service for PhotoShelter. When an upload is queued, buildExtras records the
 * chosen gallery and the searchable flag from preferences. upload then checks the stored token,
 * logging in again with the saved email and password if it is rejected, and posts the file as a
 * multipart request with the API key, token, gallery id and searchable flag through a
 * ProgressEntity. Even when the transport succeeds, the JSON body is checked, and a missing or
 * non-"ok" status becomes a fatal error shown to the user.
 */
package com.elnolia.uploader.services.photoshelter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.client.methods.HttpPost;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.BaseUploadService;
import com.elnolia.uploader.services.UploadResult;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.ProgressEntity;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoShelterUploader extends BaseUploadService {

	public PhotoShelterUploader() {
		super( PhotoShelterUploader.class.getName());
	}

	@Override
	public final String getServiceName() {
		return "PhotoShelter";
	}

	@Override
	public int getUploadType() {
		return R.drawable.logo_photoshelter;
	}

	@Override
	protected int getNotificationId() {
		// Any resource id works as a distinct int, and the token URL string's id is used here.
		return R.string.photoshelter_url_token;
	}

	@Override
	protected Bundle buildExtras(final SharedPreferences preferences) {
		final Bundle extras = new Bundle();
		extras.putString( this.getString( R.string.photoshelter_album), this.getStringPref( preferences, R.string.photoshelter_album, ""));
		// Defaults to true, matching PhotoShelterPreferences.initDefaults.
		extras.putBoolean( this.getString( R.string.photoshelter_searchable), this.getBooleanPref( preferences, R.string.photoshelter_searchable, true));
		return extras;
	}

	@Override
	protected UploadResult upload(final SharedPreferences preferences, final Bundle extras, final String fileName) {
		try {
			if (!PhotoShelterApi.isTokenValid( this, this.getStringPref( preferences, R.string.photoshelter_user_token, ""))) {
				final SparseArray<String> loginInfo = PhotoShelterApi.login( this,
																					this.getStringPref( preferences, R.string.photoshelter_user_email, ""),
																					this.getStringPref( preferences, R.string.photoshelter_user_password, ""));
				// key 2 holds the error code
				if (loginInfo.get( 2) != null) {
					// A failed login gives UPLOAD_ERROR_TOKEN, while any exception from the token
					// check or the login gives UPLOAD_ERROR_FATAL below.
					return UploadResult.UPLOAD_ERROR_TOKEN;
				}
				// Stored with the same credential-prefixed key scheme as PhotoShelterPreferences.
				preferences.edit().putString( preferences.getString( this.uuid + ".credential", "") + "."
												+ this.getString( R.string.photoshelter_user_token), loginInfo.get( R.string.photoshelter_user_token)).commit();
			}
		} catch (Exception e) {
			Logger.logError( this.logTag, "Error checking token", e);
			return UploadResult.UPLOAD_ERROR_FATAL;
		}

		final File file = new File( fileName);
		final HttpPost request = OAuthUtil.createRequest( this.getString( R.string.photoshelter_url_upload));
		final ProgressEntity entity = new ProgressEntity( this);
		try {
			entity.addPart( "api_key", new StringBody( this.getString( R.string.photoshelter_api_key)));
			entity.addPart( "auth_token", new StringBody( this.getStringPref( preferences, R.string.photoshelter_user_token, "")));
			entity.addPart( "gallery_id", new StringBody( extras.getString( this.getString( R.string.photoshelter_album))));
			// The boolean goes to the server as "t" or "f".
			entity.addPart( "f_searchable", new StringBody( extras.getBoolean( this.getString( R.string.photoshelter_searchable)) ? "t" : "f"));
		} catch (final UnsupportedEncodingException e) {
			Logger.logDebug( this.logTag, "Error creating info for upload", e);
		}
		// The file part sits outside the try because FileBody's constructor does not throw
		// UnsupportedEncodingException.
		entity.addPart( "file", new FileBody( file));
		request.setEntity( entity);
		final StringBuilder message = new StringBuilder();
		// post fills message with the response body that is parsed below.
		final UploadResult result = post( request, message);

		// Only UPLOAD_OK is checked further; every other result is returned unchanged.
		if (result == UploadResult.UPLOAD_OK) {
			try {
				final JSONObject json = new JSONObject( message.toString());
				// A JSON body without a status field is shown raw and counted as fatal.
				if (!json.has( "status")) {
					this.showErrorMessage( message.toString());
					return UploadResult.UPLOAD_ERROR_FATAL;
				}
				if (!"ok".equals( json.get( "status"))) {
					final StringBuilder errorMessage = new StringBuilder();
					// Same two error shapes as the authorization and gallery calls: a single
					// string, or an array joined with newlines.
					if (json.getJSONObject( "error").get( "message") instanceof JSONArray) {
						final JSONArray messagesArray = json.getJSONObject( "error").getJSONArray( "message");
						for (int i=0; i<messagesArray.length(); i++) {
							errorMessage.append( messagesArray.getString( i)).append( '\n');
						}
						if (errorMessage.length() > 0) {
							errorMessage.deleteCharAt( errorMessage.length() - 1);
						}
					} else {
						errorMessage.append( json.getJSONObject( "error").getString( "message"));
					}
					this.showErrorMessage( errorMessage.toString());
					return UploadResult.UPLOAD_ERROR_FATAL;
				}
			} catch (final JSONException e) {
				this.showErrorMessage( e.getMessage());
				return UploadResult.UPLOAD_ERROR_FATAL;
			}
		}
		return result;
	}

	@Override
	public Class getServiceClass() {
		return PhotoShelterPreferences.class;
	}

}
