/*
 * Background upload service that sends one file to Flickr, signed with the stored access token.
 * buildExtras copies the Flickr settings into a bundle. upload reads that bundle, posts the file
 * as a signed multipart request, and converts the XML reply to JSON. On an ok reply it makes up to
 * three more signed REST calls, for permissions, for safety level and hidden, and for the geotag;
 * a failure in any of these is only logged. Reply status and caught exceptions map onto
 * UploadResult codes.
 */
package com.elnolia.uploader.services.flickr;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthException;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.BaseUploadService;
import com.elnolia.uploader.services.UploadResult;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.ProgressEntity;
import com.elnolia.uploader.util.UploadUtils;
import com.elnolia.uploader.util.XmlToJsonParser;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class FlickrUploader extends BaseUploadService
{
	public FlickrUploader()
	{
		super(FlickrUploader.class.getName());
	}

	@Override
	public final String getServiceName()
	{
		return "Flickr";
	}

	@Override
	public Class getServiceClass()
	{
		return FlickrPreferences.class;
	}

	@Override
	protected Bundle buildExtras(SharedPreferences prefs)
	{
		Bundle b = new Bundle();
		// The default arguments mirror the values FlickrPreferences.initDefaults writes.
		b.putBoolean( getString(R.string.flickr_privacy), getBooleanPref(prefs, R.string.flickr_privacy, false));
		b.putBoolean( getString(R.string.flickr_public), getBooleanPref(prefs, R.string.flickr_public, false));
		b.putBoolean( getString(R.string.flickr_friend), getBooleanPref(prefs, R.string.flickr_friend, false));
		b.putBoolean( getString(R.string.flickr_family), getBooleanPref(prefs, R.string.flickr_family, false));
		b.putBoolean( getString(R.string.flickr_title), getBooleanPref(prefs, R.string.flickr_title, true));
		b.putBoolean( getString(R.string.flickr_hidden), getBooleanPref(prefs, R.string.flickr_hidden, false));
		b.putString( getString(R.string.flickr_safetylevel), getStringPref(prefs, R.string.flickr_safetylevel, "1"));
		b.putString( getString(R.string.flickr_tags), getStringPref(prefs, R.string.flickr_tags, ""));
		b.putString( getString(R.string.flickr_description), getStringPref(prefs, R.string.flickr_description, "Uploaded by <a href=\"http://autouploader.example\">Auto Uploader</a>"));
		return b;
	}

	@Override
	protected UploadResult upload(SharedPreferences prefs, Bundle bundle, String file)
	{
		// A missing token secret means no login has finished, so the upload ends as fatal before
		// any request is made.
		if (getStringPref(prefs, R.string.flickr_auth_token_secret, null) == null)
		{
			showErrorMessage("You must revalidate your Flickr credentials.");
			return UploadResult.UPLOAD_ERROR_FATAL;
		}

		File f = new File(file);

		Bundle params = new Bundle();
		params.putString("photo", "");

		// The title is the bare file name, e.g. /sdcard/DCIM/IMG_1.jpg gives IMG_1.jpg, and it is
		// set only when the title flag is true.
		if (bundle.containsKey(getString(R.string.flickr_title)) && bundle.getBoolean(getString(R.string.flickr_title)))
		{
			params.putString("title", f.getName());
		}
		if (bundle.containsKey(getString(R.string.flickr_description)))
		{
			params.putString("description", bundle.getString(getString(R.string.flickr_description)));
		}
		if (bundle.containsKey(getString(R.string.flickr_tags)))
		{
			params.putString("tags", bundle.getString(getString(R.string.flickr_tags)));
		}

		params.putString("content_type", "1");

		OAuthConsumer provider = new CommonsHttpOAuthConsumer(getString(R.string.flickr_api_key), getString(R.string.flickr_api_secret));
		// Signs with the stored access token; the secret was checked non-null above.
		provider.setTokenWithSecret(getStringPref(prefs, R.string.flickr_auth_token, ""), getStringPref(prefs, R.string.flickr_auth_token_secret, ""));

		String response = null;
		ProgressEntity imp = new ProgressEntity(this);
		// The file is attached as the multipart part named photo.
		imp.addPart("photo", new FileBody(f));
		// ClientProtocolException extends IOException, so it must be caught first; protocol errors
		// are fatal, while other I/O failures count as network errors.
		try
		{
			response = OAuthUtil.signedPost(getString(R.string.flickr_upload_url), null, params, imp ,provider);
		}
		catch (ClientProtocolException ex)
		{
			showErrorMessage(ex.getMessage());
			return UploadResult.UPLOAD_ERROR_FATAL;
		}
		catch (IOException ex)
		{
			showErrorRes(R.string.uploading_notif_error_network);
			return UploadResult.UPLOAD_ERROR_NETWORK;
		}
		catch (OAuthException e)
		{
			showErrorMessage(e.getMessage());
			return UploadResult.UPLOAD_ERROR_FATAL;
		}

		Logger.logDebug(logTag, response);
		// <rsp><photoid>123456</photoid></rsp>
		UploadResult rt;
		try
		{
			JSONObject json = XmlToJsonParser.parseToJson(response, null);
			if (json.has("rsp"))
			{
				json = json.getJSONObject("rsp");
				if (json.has("stat"))
				{
					String stat = json.getString("stat");
					if (stat.equalsIgnoreCase("ok"))
					{
						// If photoid is absent, getString throws a JSONException, which the catch
						// below turns into UPLOAD_OK.
						String photoid = json.getString("photoid");

						// Each of is_public, is_friend and is_family is sent when privacy is on or
						// its own flag is set, with the flag's value as 1 or 0. E.g. privacy off
						// and only friend on sends is_friend=1 alone; privacy on with only public
						// on sends is_public=1, is_friend=0, is_family=0; all flags off sends
						// nothing, and setPerms is skipped.
						params.clear();
						// verify optional params
						if (bundle.getBoolean(getString(R.string.flickr_privacy)) || bundle.getBoolean(getString(R.string.flickr_public)))
						{
							params.putString("is_public", bundle.getBoolean(getString(R.string.flickr_public)) ? "1" : "0");
						}
						if (bundle.getBoolean(getString(R.string.flickr_privacy)) || bundle.getBoolean(getString(R.string.flickr_friend)))
						{
							params.putString("is_friend", bundle.getBoolean(getString(R.string.flickr_friend)) ? "1" : "0");
						}
						if (bundle.getBoolean(getString(R.string.flickr_privacy)) || bundle.getBoolean(getString(R.string.flickr_family)))
						{
							params.putString("is_family", bundle.getBoolean(getString(R.string.flickr_family)) ? "1" : "0");
						}

						if (!params.isEmpty())
						{
							// upload params
							params.putString("photo_id", photoid);

							// photo_id and method join params only after the emptiness test, so on
							// their own they never trigger the setPerms call.
							params.putString("method", "flickr.photos.setPerms");
							try
							{
								response = OAuthUtil.signedPost(getString(R.string.flickr_rest_url), null, params, UploadUtils.NO_PARTS, provider);
								Logger.logDebug(logTag, response);
							}
							catch (Exception e)
							{
								// A failed permission call is only logged; the upload itself has
								// already succeeded.
								Logger.logError(logTag, "Error changing permissions", e);
							}
						}

						params.clear();
						params.putString("method", "flickr.photos.setSafetyLevel");
						params.putString("photo_id", photoid);
						// The safety level defaults to 1 and is overridden only if the bundle
						// holds the literal key safetyLevel.
						params.putString("safety_level", "1");
						if (bundle.containsKey("safetyLevel"))
						{
							params.putString("safety_level", bundle.getString("safetyLevel"));
						}
						// hidden follows the same rule as the permission fields above: sent when
						// privacy or its own flag is on.
						if (bundle.getBoolean(getString(R.string.flickr_privacy)) || bundle.getBoolean(getString(R.string.flickr_hidden)))
						{
							params.putString("hidden", bundle.getBoolean(getString(R.string.flickr_hidden)) ? "1" : "0");
						}

						// upload params
						try
						{
							response = OAuthUtil.signedPost(getString(R.string.flickr_rest_url), null, params, UploadUtils.NO_PARTS, provider);
							Logger.logDebug(logTag, response);
						}
						catch (Exception e)
						{
							Logger.logError(logTag, "Error changing permissions", e);
						}
						// Bundle.getBoolean returns false for a missing key, so geotagging runs
						// only when #hasGPS was set; #GPS must then hold latitude at index 0 and
						// longitude at index 1.
						if (bundle.getBoolean("#hasGPS"))
						{
							Logger.logInfo(logTag, "has geotags...marking!");
							double[] gps = bundle.getDoubleArray("#GPS");
							// send geocode
							params.clear();
							params.putString("photo_id", photoid);
							params.putString("lat", String.valueOf(gps[0]));
							params.putString("lon", String.valueOf(gps[1]));
							params.putString("method", "flickr.photos.geo.setLocation");
							try
							{
								response = OAuthUtil.signedPost(getString(R.string.flickr_rest_url), null, params, UploadUtils.NO_PARTS, provider);
								Logger.logDebug(logTag, response);
							}
							catch (Exception e)
							{
								Logger.logError(logTag, "Error setting geotag", e);
							}
						}
						return UploadResult.UPLOAD_OK;
					}
					else if (stat.equalsIgnoreCase("fail"))
					{
						// A fail reply flagged IOException is reported as a network error rather
						// than a fatal one.
						if (json.has("IOException") && json.getBoolean("IOException"))
						{
							showErrorRes(R.string.uploading_notif_error_network);
							return UploadResult.UPLOAD_ERROR_NETWORK;
						}
						// The error's code and message are the attributes of the err element.
						String msg = json.optString("fail", stat);
						json = json.optJSONObject("err") != null ? json.getJSONObject("err") : json;
						if (json.has("code") && json.has("msg"))
						{
							msg = json.getString("code") + "-" + json.getString("msg");
						}
						// msg is the fail value or else the stat text, replaced by code-msg when
						// err has both fields, e.g. code 1 and msg Not found give 1-Not found.
						showErrorMessage(msg);
						return UploadResult.UPLOAD_ERROR_FATAL;
					}
					else
					{
						// Any stat other than ok or fail gives a plain UPLOAD_ERROR.
						showErrorRes(R.string.uploading_notif_error_unknown);
						return UploadResult.UPLOAD_ERROR;
					}
				}
			}
			// A reply with no rsp or no stat, like every parse failure caught below, still ends as
			// UPLOAD_OK.
			Logger.logInfo(logTag, "unrecognized: " + json.toString());
			rt = UploadResult.UPLOAD_OK;
		}
		catch (JSONException e)
		{
			Logger.logError(logTag, "Error in JSON", e);
			rt = UploadResult.UPLOAD_OK;
		}
		catch (SAXException e)
		{
			Logger.logError(logTag, "Error reading response", e);
			rt = UploadResult.UPLOAD_OK;
		}
		catch (IOException e)
		{
			Logger.logError(logTag, "Error reading response", e);
			rt = UploadResult.UPLOAD_OK;
		}
		catch (ParserConfigurationException e)
		{
			Logger.logError(logTag, "Error reading response", e);
			rt = UploadResult.UPLOAD_OK;
		}

		return rt;
	}

	@Override
	protected int getNotificationId()
	{
		// The notification id reuses the auth-token string resource id.
		return R.string.flickr_auth_token;
	}

	@Override
	public int getUploadType()
	{
		// The upload type is the Flickr logo drawable id.
		return R.drawable.logo_flickr;
	}	
}
