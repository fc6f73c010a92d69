/*
 * Uploads one local photo to a Picasa Web album through its GData feed API, using an OAuth access
 * token kept in shared preferences. The upload entry point first makes sure a token exists. It
 * then sends one multipart POST holding an Atom metadata entry followed by the raw image bytes. If
 * the token is rejected, it forces a refresh and repeats the whole upload once. After a successful
 * upload, each comma-separated tag goes out as its own Atom POST to the new photo, using album and
 * photo ids parsed from the JSON reply.
 */
package com.elnolia.uploader.services.picasa;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.BaseUploadService;
import com.elnolia.uploader.services.CredentialTokens;
import com.elnolia.uploader.services.UploadResult;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.ProgressOutputStream;
import com.elnolia.uploader.util.UploadUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploader service for Picasa Web.
 */
public class PicasaUploader extends BaseUploadService {
	    
    /**
     * Passes the class name to the base service constructor.
     */
    public PicasaUploader() {
    	super(PicasaUploader.class.getName());
    }
    
    private UploadResult uploadPhoto(HttpsURLConnection urlConnection, SharedPreferences prefs, Bundle extras, String filePath) {
    	// The token is read from the preference keyed by the resource id that getNotificationId
    	// returns, the same id passed to the refresh in ensureAccessToken.
    	String accessToken = getStringPref(prefs, getNotificationId(), "");
        File file = new File(filePath);
    	OutputStream out = null;
        BufferedInputStream bis = null;
        String response;
    	String message;
    	StringBuilder sb = new StringBuilder();
        long postLength;
            
        // Create URL
        String postUrl = "https://picasaweb.google.com/data/feed/api/user/default/albumid/" +  
        	extras.getString(getString(R.string.picasa_album)) + "?alt=json";
        
        // A malformed URL is reported as fatal, while a failure to open the connection is returned
        // as a network error instead.
        try {
	    	URL url = new URL(postUrl);
			urlConnection = (HttpsURLConnection) url.openConnection();
	    } catch (MalformedURLException e) {
	    	notifyError(65536, e.getMessage());
	    	return UploadResult.UPLOAD_ERROR_FATAL;
	    } catch (IOException e) {
	    	showErrorRes(R.string.uploading_notif_error_network);
	    	return UploadResult.UPLOAD_ERROR_NETWORK;
	    }
        
    	urlConnection.setDoOutput(true);
    	urlConnection.setUseCaches(false);
    	try {
	        urlConnection.setRequestMethod("POST");
	    } catch (ProtocolException e) {
	    } 

    	// All headers have to be set before getOutputStream is called below, since
    	// HttpURLConnection refuses header changes once the request has started.
    	urlConnection.setRequestProperty("GData-Version", "2");
    	urlConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
    	urlConnection.setRequestProperty("alt", "json");
    	    	
    	// Generate the multipart post    	
	    // Setup the request:
	    String boundary = "END_OF_PART";
	    String rn = "\r\n";
	    // The boundary is quoted here; each part below starts with "--" plus the boundary, and the
	    // body ends with "--" plus the boundary plus "--".
	    urlConnection.setRequestProperty("Content-Type", "multipart/related; boundary=\"" + boundary + "\"");
	    
	    // The same builder is reused later for each tag body, so it is cleared before every use.
	    sb.setLength(0);
	    sb.append("Media multipart posting");
	    sb.append(rn);
	    sb.append("--");
	    sb.append(boundary);
	    sb.append(rn);
	    sb.append("Content-Type: application/atom+xml");
	    sb.append(rn);
	    sb.append(rn);
	    sb.append("<entry xmlns:georss='http://www.georss.org/georss' xmlns='http://www.w3.org/2005/Atom'><category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/photos/2007#photo\"/>");
	    // The title is added only when the title option is true; buildExtras defaults it to true.
	    if (extras.getBoolean(getString(R.string.picasa_title))) {
	    	sb.append("<title>");
	    	sb.append(UploadUtils.urlEncode(file.getName()));
	    	sb.append("</title>");
	    }
	    
	    sb.append("<summary>");
	   	sb.append(TextUtils.htmlEncode(extras.getString(getString(R.string.picasa_description))));
	    sb.append("</summary>");
	    	
	    sb.append("<category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/photos/2007#photo\"/>");
	    // Bundle.getBoolean yields false for an absent key, so a point is written only when
	    // "#hasGPS" is set; the first two values of "#GPS" become the two space-separated numbers
	    // of the georss point.
	    if (extras.getBoolean("#hasGPS")) {
	    	Logger.logDebug(logTag, "has geotags...marking!");
	    	double[] gps = extras.getDoubleArray("#GPS");
	    	sb.append("<georss:point>").append(gps[0]).append(' ').append(gps[1]).append("</georss:point>");
	    }
	    
	    sb.append("</entry>");
	    sb.append(rn);
	    sb.append("--");
	    sb.append(boundary);
	    sb.append(rn);
	    
	    sb.append("Content-Type: image/jpeg");
	    sb.append(rn);
	    sb.append(rn);
	    
	    message = sb.toString();
	    // Closing delimiter of CRLF, "--", boundary, "--", CRLF, which is 19 bytes for this
	    // boundary.
	    String end_rn = rn + "--" + boundary + "--" + rn;

	    // Worked example: a 600-byte header part and a 1000000-byte file give 600 + 1000000 + 19 =
	    // 1000619 bytes; getBytes uses the platform default charset, which is UTF-8 on Android.
	    postLength  = message.getBytes().length + file.length() + end_rn.getBytes().length;
	    Logger.logDebug(logTag, "length=" + file.length() + ":" + message.getBytes().length + ":" + end_rn.getBytes().length + "  " + postLength);
	    
	    urlConnection.setRequestProperty("Content-Length", "" + postLength);
	    urlConnection.setChunkedStreamingMode(0);
	    
	    try {
	    	// The computed total goes to ProgressOutputStream together with this service, and
	    	// writes are buffered in 1 KB blocks before they reach the connection.
	    	out = new ProgressOutputStream(this, new BufferedOutputStream(urlConnection.getOutputStream(), 1024), postLength);
	    } catch (IOException e) {
	    	Logger.logDebug(logTag, "Error getting outputStream: " + e.getMessage());
	    	showErrorRes(R.string.uploading_notif_error_network);
	    	return UploadResult.UPLOAD_ERROR_NETWORK;
	    }
	    	
	    // Order matters: first the header part, then the raw file bytes in 1 KB reads, then the
	    // closing delimiter, with a flush so buffered bytes leave before the streams close.
	    try {
	    	out.write(message.getBytes());
	    	bis = new BufferedInputStream(new FileInputStream(file));
		    int i;
		    byte[] buffer = new byte[1024];
		    while ((i = bis.read(buffer)) != -1) {
		        out.write(buffer, 0, i);
		    }
		 
		    out.write(end_rn.getBytes());
		    out.flush();
	    } catch (IOException e) {
	    	Logger.logDebug(logTag, "Error uploading: " + e.getMessage());
	    	showErrorRes(R.string.uploading_notif_error_network);
	    	return UploadResult.UPLOAD_ERROR_NETWORK;
	    } finally {
	    	// Both streams are closed on every path, including the early network-error return, and
	    	// close failures are ignored.
	    	if (bis != null) {
	    		try { 
	    			bis.close();
	    		} catch (IOException ignore) {
	    		}
	    	}
	    	if (out != null) {
	    		try {
	    			out.close();
	    		} catch (IOException ignore) {
	    		}
	    	}
	    }

	    // getInputStream throws when the server answers with an error status, so the reply body is
	    // then read from the error stream; the result is a plain error only if that read fails
	    // too.
	    try {
	    	response = OAuthUtil.readStream(urlConnection.getInputStream());
	    } catch (IOException e) {
	    	try {
				response = OAuthUtil.readStream(urlConnection.getErrorStream());
			} catch (IOException e2) {
				Logger.logDebug(logTag, "Error reading response: " + e.getMessage());
				return UploadResult.UPLOAD_ERROR;
			}
	    }
	    
	    // Only this exact body counts as a token rejection, which makes upload refresh the token
	    // and try again.
	    if ("Token invalid - Invalid AuthSub token.".equals(response)) {
	    	return UploadResult.UPLOAD_ERROR_TOKEN;
	    }
	    
	    // Success is judged by the reply text containing gphoto$id; any other reply is shown as a
	    // fatal error. Tags are sent only when the tag option holds non-blank text.
	    if (response.contains("gphoto$id")) {
    	    // Add tags
		    if (extras.containsKey(getString(R.string.picasa_tags)) && extras.getString(getString(R.string.picasa_tags)).trim().length() > 0) {
        	    String albumId = null;
        	    String photoId = null;
				try {
					JSONObject o = new JSONObject(response);
	
				    // Both ids come from the $t fields inside entry; if parsing fails, the photo
				    // still counts as uploaded and no tags are sent.
				    photoId = o.getJSONObject("entry").getJSONObject("gphoto$id").getString("$t");
				    albumId = o.getJSONObject("entry").getJSONObject("gphoto$albumid").getString("$t");
				} catch (JSONException e) {
					Logger.logError(logTag, "Error in JSON", e);
					
					// Don't show error to users since photo was actually uploaded
					return UploadResult.UPLOAD_OK;
				}
				
				// String.split drops trailing empty pieces, so "a,b," sends two tags; pieces are
				// not trimmed, so "a, b" sends " b" and "a,,b" sends an empty tag.
				for (String tag : extras.getString(getString(R.string.picasa_tags)).split(",")) {	    		
		    		sb.setLength(0);
		    		sb.append("<entry xmlns='http://www.w3.org/2005/Atom'>");
		    		sb.append("<title>");
		    		sb.append(TextUtils.htmlEncode(tag));
		    		sb.append("</title>");
		    		sb.append("<category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/photos/2007#tag\"/>");		    		
		    		sb.append("</entry>");
		    		
		    		postLength = sb.toString().getBytes().length;
		    		urlConnection = null;
		    		try {
			    		// Each tag opens its own connection to the photo's feed URL. The variable
			    		// is set to null first, so the finally block only disconnects a connection
			    		// opened in this pass.
			    		postUrl = "https://picasaweb.google.com/data/feed/api/user/default/albumid/" + albumId + "/photoid/" + photoId;
			    		
			    		urlConnection = (HttpsURLConnection) new URL(postUrl).openConnection();
			    		
			    		urlConnection.setDoOutput(true);
						urlConnection.setUseCaches(false);
						urlConnection.setRequestMethod("POST");
						
						urlConnection.setRequestProperty("GData-Version", "2");
						urlConnection.setRequestProperty("Authorization", "OAuth " + accessToken);
						urlConnection.setRequestProperty("Content-Length", "" + postLength);
						urlConnection.setRequestProperty("Content-Type", "application/atom+xml");
						        	    
						try {
							out = urlConnection.getOutputStream();
							out.write(sb.toString().getBytes());
							out.flush();
						} finally {
							if (out != null) {
								out.close();
							}
						}
						
						// Asking for the status sends the tag; the response is read only when debug
						// logging is on.
						urlConnection.getResponseCode();
						if (Logger.isLoggable(Log.DEBUG)) {
							String tagResponse = "";
							try {
								tagResponse = OAuthUtil.readStream(urlConnection.getInputStream());
							} catch (IOException e) {
								try {
									tagResponse = OAuthUtil.readStream(urlConnection.getErrorStream());
								} catch (IOException ignore) {
								}
							}
							Logger.logDebug(logTag, "TAG response: " + tagResponse);
						}
		    		} catch (IOException ex) {
		    			// A failed tag is logged and skipped; the loop moves on to the next tag
		    			// and the upload still counts as OK.
		    			Logger.logDebug(logTag, "Error tagging: ", ex);
		    		} finally {
		    			if (urlConnection != null) {
		    				urlConnection.disconnect();
		    			}
		    		}
				}
    	    }
	    } else {
	    	notifyError(65536, response);
	    	return UploadResult.UPLOAD_ERROR_FATAL;
	    }

	    return UploadResult.UPLOAD_OK;
    }

    /**
     * Returns true when CredentialTokens gives no value at index 1. Otherwise it returns false,
     * showing a network error when index 2 is "I" and a notification carrying the index 1 value in
     * any other case. The refresh flag is passed straight through to refreshToken.
     */
    private boolean ensureAccessToken(SharedPreferences prefs, boolean refresh) {
		boolean ret = true;
		SparseArray<String> credentials = CredentialTokens.refreshToken(this, prefs, uuid, refresh,
				R.string.google_client_id, R.string.google_client_secret, R.string.google_auth_token_url,
				R.string.picasa_auth_access_token_expires, R.string.picasa_auth_refresh_token,
				R.string.picasa_auth_access_token);
		
    	if (credentials.get(1) != null) {
			if ("I".equals(credentials.get(2))) {
				showErrorRes(R.string.uploading_notif_error_network);
			} else {
				notifyError(65536, credentials.get(1));
			}
			ret = false;
	    }

		return ret;
    }

	/**
	 * The first token check does not force a refresh. On UPLOAD_ERROR_TOKEN the token is refreshed
	 * with the flag set and the upload is repeated exactly once, so a second token error is
	 * returned unchanged.
	 */
	@Override
	protected UploadResult upload(SharedPreferences prefs, Bundle extras, String uploadUrl) {
		HttpsURLConnection urlConnection = null;
		UploadResult ret;
		
		if (!ensureAccessToken(prefs, false)) {
			ret = UploadResult.UPLOAD_ERROR_FATAL;
		} else {
			try {
				ret = uploadPhoto(urlConnection, prefs, extras, uploadUrl);
				if (ret == UploadResult.UPLOAD_ERROR_TOKEN) {
					if (ensureAccessToken(prefs, true)) {
						ret = uploadPhoto(urlConnection, prefs, extras, uploadUrl);	
					} else {
						ret = UploadResult.UPLOAD_ERROR_FATAL;
					}
				}
			} catch (OutOfMemoryError e) {
		    	// Running out of memory during the upload is reported with its message and ends as
		    	// fatal instead of escaping the service.
		    	notifyError(65536, e.getMessage());
		    	ret = UploadResult.UPLOAD_ERROR_FATAL;
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}

		return ret;
	}


	/**
	 * The returned resource id also serves as the preference key from which uploadPhoto reads the
	 * access token.
	 */
	@Override
	protected int getNotificationId() {
		return R.string.picasa_auth_access_token;
	}
	
	/**
	 * Each option is stored under its resource string as the key, the same key uploadPhoto looks
	 * up. Defaults are title on, no tags, a fixed description and the album id "default".
	 */
	@Override
	protected Bundle buildExtras(SharedPreferences prefs) {
		Bundle extras = new Bundle();

		extras.putBoolean(getString(R.string.picasa_title) , getBooleanPref(prefs, R.string.picasa_title, true));
		extras.putString(getString(R.string.picasa_tags) , getStringPref(prefs, R.string.picasa_tags, ""));
		extras.putString(getString(R.string.picasa_description) , getStringPref(prefs, R.string.picasa_description, "Uploaded by Auto Uploader (http://app.example)"));
		extras.putString(getString(R.string.picasa_album) , getStringPref(prefs, R.string.picasa_album, "default"));
		return extras;
	}

	@Override
	public int getUploadType() {
		return R.drawable.logo_picasa;
	}

	/**
	 * Returns the preferences class tied to this uploader, not the uploader class itself.
	 */
	@Override
	public Class getServiceClass() {
		return PicasaPreferences.class;
	}

	@Override
	public final String getServiceName() {
		return "Picasa";
	}

}
