/*
 * Uploads a file to the chosen SugarSync folder in two HTTP steps. First a POST of an XML file
 * entry to the upload URL plus the folder id, whose Location header names the new file. Then a PUT
 * of the file bytes to that location plus "/data". uploadStep is a small state machine. Step 0
 * tries with the stored access token. If the POST fails at step 0, step 2 exchanges the refresh
 * token for a new access token, saves it and retries as step 1. Step 1 reports a failure instead
 * of refreshing again. buildExtras copies the chosen folder setting into the tags bundle that
 * upload reads.
 */
package com.elnolia.uploader.services.sugarsync;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.HttpResponse;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.BaseUploadService;
import com.elnolia.uploader.services.UploadResult;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.ProgressOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class SugarsyncUploader extends BaseUploadService {

	public SugarsyncUploader() {
		super(SugarsyncUploader.class.getName());
	}

	/**
	 * step is 0 on the first try, 2 to refresh the token, and 1 on the single retry after a
	 * refresh.
	 */
	private UploadResult uploadStep(SharedPreferences prefs, Bundle tags, String path, int step) {
		switch(step){
		case 2: // retrieve new token
			try {
				// MalformedURLException is caught first because it is an IOException subclass. A
				// bad URL is fatal, while other I/O failures are reported as network errors.
				String credentials = SugarsyncAuthClient.exchangeRefreshToken(this, 
						getStringPref(prefs, R.string.sugarsync_auth, ""));
				if (credentials == null) {
					return UploadResult.UPLOAD_ERROR_FATAL;
				}
				// The access token from the exchange is kept under its own key, beside the refresh
				// token. Every later Authorization header reads this key.
				prefs.edit().putString(getPrefKey(prefs, R.string.sugarsync_access), credentials).commit();
			} catch (MalformedURLException e) {
				notifyError(65536, e.getMessage());
				return UploadResult.UPLOAD_ERROR_FATAL;
			} catch (IOException e) {
				// network error
				showErrorRes(R.string.uploading_notif_error_network);
				return UploadResult.UPLOAD_ERROR_NETWORK;
			}
			// Retrying as step 1, not step 0, limits each upload to one token refresh.
			return uploadStep(prefs, tags, path, 1);
		case 0:
		case 1:
			// upload photo
			HttpPost mRequest = null;
			InputStream in = null;
			OutputStream out = null;
			File file;
			String fileUrl;
			HttpURLConnection conn = null;
			try {
				String albumUrl = tags.getString(getString(R.string.sugarsync_album));
				// Keeps only the folder id, so a stored ref ".../folder/abc" adds "abc" to the
				// upload URL.
				albumUrl = albumUrl.substring(albumUrl.lastIndexOf('/') + 1);
				// create a new file entry
				fileUrl = getString(R.string.sugarsync_upload_url) + albumUrl;
				file = new File(path);
				StringBuilder buffer = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><file>");
				buffer.append("<displayName>").append(TextUtils.htmlEncode(file.getName())).append("</displayName>");
				// The media type is always image/jpeg, whatever the file's name or contents.
				buffer.append("<mediaType>").append("image/jpeg").append("</mediaType>");
				buffer.append("</file>");
				mRequest = OAuthUtil.createRequest(fileUrl);
				mRequest.setHeader("Authorization", getStringPref(prefs, R.string.sugarsync_access, ""));
				mRequest.setHeader("Content-Type", "application/xml");
				mRequest.setEntity(new StringEntity(buffer.toString()));
				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(mRequest);
				int status = response.getStatusLine().getStatusCode();
				// Any non-2xx reply, or a reply without Location, triggers a refresh at step 0,
				// not only an authorization failure.
				if (status < 200 || status > 299 || !response.containsHeader("Location")) {
					if(step == 0){
						return uploadStep(prefs, tags, path, 2);
					} else {
						notifyError(65536, status + "-" + response.getStatusLine().getReasonPhrase());
					}
					return UploadResult.UPLOAD_ERROR_FATAL;
				}
				// The PUT target is the new file's URL plus "/data", so ".../file/xyz" becomes
				// ".../file/xyz/data".
				fileUrl = response.getFirstHeader("Location").getValue() + "/data";
			} catch (IOException e) {
				// Here an I/O failure during the POST is reported as fatal, not as a network
				// error.
				notifyError(65536, e.getMessage());
				return UploadResult.UPLOAD_ERROR_FATAL;
			}
	
			try {
				conn = (HttpURLConnection) new URL(fileUrl).openConnection();
			} catch (MalformedURLException m) {
				Logger.logError(logTag, "Problem with URL uploading file", m);
				notifyError(65536, m.getMessage());
				return UploadResult.UPLOAD_ERROR_FATAL;
			} catch (IOException e1) {
				showErrorRes(R.string.uploading_notif_error_network);
				return UploadResult.UPLOAD_ERROR_NETWORK;
			}
	
			try {
				conn.setRequestMethod("PUT");
			} catch (ProtocolException e) {
				Logger.logError(logTag, "Protocol error!", e);
				return UploadResult.UPLOAD_ERROR_FATAL;
			}
	
			conn.setRequestProperty("Authorization", getStringPref(prefs, R.string.sugarsync_access, ""));
			conn.setRequestProperty("Content-Type", "image/jpeg");
			conn.setRequestProperty("Content-Length", String.valueOf(file.length()));
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Passing 0 uses the default chunk size, so the body is streamed rather than buffered
			// in memory.
			conn.setChunkedStreamingMode(0);
	
			// send data
			try {
				conn.connect();
	
				if (mRequest != null) {
					try {
						// The file is copied in 1024-byte blocks. The wrapper is given the total
						// file length along with the stream.
						out = new ProgressOutputStream(this,
								new BufferedOutputStream(conn.getOutputStream(),
										1024), file.length());
						in = new BufferedInputStream(new FileInputStream(file));
						byte[] bytes = new byte[1024];
						int readBytes = 0;
						while ((readBytes = in.read(bytes)) != -1) {
							out.write(bytes, 0, readBytes);
						}
	
						out.flush();
					} finally {
						// The streams are closed before the response code is read, which finishes
						// the request body.
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.close();
						}
					}
				}
	
				// Only a 2xx reply to the PUT counts as a successful upload.
				if (conn.getResponseCode() < 200 || conn.getResponseCode() > 299) {
					notifyError(65536, conn.getResponseMessage());
					return UploadResult.UPLOAD_ERROR_FATAL;
				}
			} catch (IOException e1) {
				showErrorRes(R.string.uploading_notif_error_network);
				return UploadResult.UPLOAD_ERROR_NETWORK;
			} finally {
				// disconnect
				if (conn != null) {
					// The finally block disconnects on every path after the connection is opened,
					// including the early error returns.
					conn.disconnect();
				}
			}
		}

		return UploadResult.UPLOAD_OK;
	}

	@Override
	protected UploadResult upload(SharedPreferences prefs, Bundle tags,
			String filePath) {
		// Every upload starts at step 0, using the stored access token.
		return uploadStep(prefs, tags, filePath, 0);
	}

	@Override
	protected int getNotificationId() {
		// The sugarsync_auth resource id doubles as a fixed notification id for this service.
		return R.string.sugarsync_auth;
	}

	@Override
	protected Bundle buildExtras(SharedPreferences prefs) {
		Bundle pars = new Bundle();
		// The tag key is the text of the sugarsync_album resource, the same key uploadStep uses to
		// read the folder ref.
		pars.putString(getString(R.string.sugarsync_album), 
				getStringPref(prefs, R.string.sugarsync_album, ""));
		return pars;
	}

	@Override
	public int getUploadType() {
		return R.drawable.logo_sugarsync;
	}

	@Override
	public Class getServiceClass() {
		return SugarsyncPreferences.class;
	}

	@Override
	public final String getServiceName() {
		return "SugarSync";
	}
}
