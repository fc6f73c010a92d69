/*
 * Background upload service that sends one file to Amazon Cloud Drive as a multipart POST. upload
 * first makes sure the access token is current, then calls uploadFile; if that returns
 * UPLOAD_ERROR_TOKEN, it forces a token refresh and tries once more. uploadFile reads the token
 * and the content URL from preferences and builds a metadata part with the file name and, when
 * buildExtras found a chosen folder, its parent id. It then adds the file and maps the JSON reply
 * to an UploadResult. Errors are reported through the notification helpers before the result is
 * returned.
 */
package com.elnolia.uploader.services.amazoncd;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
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
import com.elnolia.uploader.util.UploadUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonUploader extends BaseUploadService
{
	public AmazonUploader()
	{
		super(AmazonUploader.class.getName());
	}

	/**
	 * Returns false, after reporting the problem, when CredentialTokens puts a message at key 1;
	 * network failures ("I") get the generic network message.
	 */
	private boolean ensureAccessToken(SharedPreferences preferences, boolean force)
	{
		SparseArray values = CredentialTokens.refreshToken(this, preferences, uuid, force,
				R.string.amazoncd_client_id, R.string.amazoncd_client_secret, R.string.amazoncd_url_token, R.string.amazoncd_token_expires,
				R.string.amazoncd_refresh_token, R.string.amazoncd_token);
		if (values.get(1) != null)
		{
			if ("I".equals(values.get(2)))
				showErrorRes(R.string.uploading_notif_error_network);
			else
				notifyError(65536, (String)values.get(1));
			return false;
		}
		return true;
	}

	private UploadResult uploadFile(SharedPreferences preferences, Bundle extras, String filePath)
	{
		// getNotificationId returns R.string.amazoncd_token, the same resource id that names the
		// access token in the refresh.
		String token = getStringPref(preferences, getNotificationId(), "");
		File file = new File(filePath);
		// The stored content URL is used directly as the prefix of the nodes path.
		HttpPost request = new HttpPost(getStringPref(preferences, R.string.amazoncd_contenturl, null) + "nodes?suppress=deduplication");
		Logger.logDebug(logTag, request.getURI().toString());
		request.addHeader("Authorization", "Bearer " + token);

		JSONObject properties = new JSONObject();
		try
		{
			properties.put("name", file.getName());
			properties.put("kind", "FILE");
			// Without a chosen folder, no parents field is sent.
			if (extras.containsKey("parents"))
			{
				JSONArray array = new JSONArray();
				array.put(extras.getString("parents"));
				properties.put("parents", array);
			}
		}
		catch (JSONException e)
		{
			Logger.logError(logTag, "Error setting upload properties", e);
		}

		ProgressEntity entity = new ProgressEntity(this);
		try
		{
			// If the metadata part cannot be encoded, the request is still sent without it.
			entity.addPart("metadata", new StringBody(properties.toString()));
			if (Logger.isLoggable(Log.VERBOSE))
				Logger.logVerbose(logTag, properties.toString());
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.logError(logTag, "Error setting file properties", e);
		}
		String mimeType = UploadUtils.getMimeType(getApplicationContext(), file);
		// With no known MIME type, the file part uses FileBody's default content type.
		if (mimeType == null)
		{
			entity.addPart("content", new FileBody(file));
		}
		else
		{
			entity.addPart("content", new FileBody(file, mimeType));
		}
		request.setEntity(entity);

		String json;
		try
		{
			// A protocol error is fatal, and other I/O failures count as network errors;
			// ClientProtocolException extends IOException, so its handler has to come first.
			json = OAuthUtil.readBody(new DefaultHttpClient().execute(request));
			Logger.logDebug(logTag, json);
		}
		catch (ClientProtocolException e)
		{
			Logger.logError(logTag, "Error uploading", e);
			showErrorMessage(e.getMessage());
			return UploadResult.UPLOAD_ERROR_FATAL;
		}
		catch (IOException e)
		{
			Logger.logError(logTag, "Error uploading", e);
			showErrorRes(R.string.uploading_notif_error_network);
			return UploadResult.UPLOAD_ERROR_NETWORK;
		}
		catch (Exception e)
		{
			Logger.logError(logTag, "Error uploading", e);
			showErrorMessage(e.getMessage());
			return UploadResult.UPLOAD_ERROR_FATAL;
		}
		JSONObject response;
		try
		{
			response = new JSONObject(json);
			// An id in the reply means the node was created; a message field is shown as the
			// error, and any other reply is shown raw.
			if (response.has("id"))
			{
				// ok
			}
			else if (response.has("message"))
			{
				notifyError(65536, response.getString("message"));
				return UploadResult.UPLOAD_ERROR_FATAL;
			}
			else
			{
				notifyError(65536, json);
				return UploadResult.UPLOAD_ERROR_FATAL;
			}
		}
		catch (JSONException e)
		{
			Logger.logError(logTag, "Error reading response", e);
			notifyError(65536, json);
			// An unparsable reply returns UPLOAD_ERROR rather than the fatal result, and the raw
			// body is shown.
			return UploadResult.UPLOAD_ERROR;
		}
		return UploadResult.UPLOAD_OK;
	}

	@Override
	protected UploadResult upload(SharedPreferences preferences, Bundle extras, String path)
	{
		UploadResult result;
		// refresh token
		if (!ensureAccessToken(preferences, false))
			return UploadResult.UPLOAD_ERROR_FATAL;

		try
		{
			result = uploadFile(preferences, extras, path);
			if (result == UploadResult.UPLOAD_ERROR_TOKEN)
			{ // force refresh
				// The retry happens at most once and only after a forced refresh succeeds; a
				// failed forced refresh makes the upload fatal.
				if (ensureAccessToken(preferences, true))
					result = uploadFile(preferences, extras, path);
				else
				{
					result = UploadResult.UPLOAD_ERROR_FATAL;
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			// Running out of memory while building or sending the upload is reported and treated
			// as fatal.
			notifyError(65536, e.getMessage());
			result = UploadResult.UPLOAD_ERROR_FATAL;
		}
		return result;
	}

	@Override
	protected int getNotificationId()
	{
		return R.string.amazoncd_token;
	}

	@Override
	protected Bundle buildExtras(SharedPreferences preferences)
	{
		// Only the chosen folder is passed on, under "parents", and only when one is set.
		Bundle data = new Bundle();
		String album = getStringPref(preferences, R.string.amazoncd_album, null);
		if (album != null)
			data.putString("parents", album);
		return data;
	}

	@Override
	public int getUploadType()
	{
		return R.drawable.logo_amazoncd;
	}

	@Override
	public final String getServiceName()
	{
		return "Amazon Cloud Drive";
	}

	@Override
	public Class getServiceClass()
	{
		return AmazonPreferences.class;
	}

}
