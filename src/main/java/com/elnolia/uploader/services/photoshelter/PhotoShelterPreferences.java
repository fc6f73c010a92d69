/*
 * Settings screen for PhotoShelter. It names the preference XML and album keys, defaults
 * searchable to true, attaches a folder picker and loads the user's galleries as a map from id to
 * name. loadAlbums first checks the stored token and, if the server rejects it, logs in again with
 * the saved email and password and stores the new token. It then pages through the gallery list 50
 * at a time, following the server's next link. Errors from any step collect in one message that is
 * thrown as a ServiceException at the end.
 */
package com.elnolia.uploader.services.photoshelter;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.ServiceException;
import com.elnolia.uploader.services.ServicePreferences;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoShelterPreferences extends ServicePreferences {

	@Override
	protected int getPreferencesXml() {
		return R.xml.preferences_photoshelter;
	}

	@Override
	protected int[] getAlbumIds() {
		return new int[] { R.string.photoshelter_album };
	}

	@Override
	protected int[] getAlbumPathIds() {
		return new int[] { R.string.photoshelter_album_list };
	}

	@Override
	protected void initDefaults() {
		// Writes only when the key is absent, so a user's saved false is never reset to true.
		if (!this.preferences.contains( this.getKey( R.string.photoshelter_searchable))) {
			this.preferences.edit().putBoolean( this.getKey( R.string.photoshelter_searchable), true).commit();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);
		this.addFolderPicker( R.id.photoshelter_folders,
					new int[] { R.id.photoshelter_folders, R.string.photoshelter_album, R.string.photoshelter_searchable },
					new int[] { R.string.screen_photoshelter_pref_privacy });
	}

	@Override
	protected Map loadAlbums(final Activity activity, final Object... params) throws ServiceException {
		final StringBuilder errorMessage = new StringBuilder();
		final Map galleryMap = new HashMap();
		// When params[1] is non-null nothing is fetched and an empty map is returned.
		if (params == null || params.length <= 1 || params[1] == null) {
			// when params[1] is null, all galleries are retrieved
			try {
				// check token is valid
				if (!PhotoShelterApi.isTokenValid( this.getActivity().getApplicationContext(), this.getPref( R.string.photoshelter_user_token))) {
					final SparseArray<String> loginInfo = PhotoShelterApi.login( this.getActivity().getApplicationContext(),
																					this.getPref( R.string.photoshelter_user_email),
																					this.getPref( R.string.photoshelter_user_password));
					// key 2 holds the error code, key 1 the error message
					if (loginInfo.get( 2) != null) {
						errorMessage.append( loginInfo.get( 1));
					} else {
						// update token
						this.preferences.edit().putString( this.preferences.getString( this.uuid + ".credential", "") + "."
																+ this.getKey( R.string.photoshelter_user_token), loginInfo.get( R.string.photoshelter_user_token)).commit();
					}
				}
			} catch (final Exception e) {
				Logger.logError( this.logTag, "Error checking token", e);
				errorMessage.append( e.getMessage());
			}
			if (errorMessage.length() == 0) {
				final Bundle reqParams = new Bundle();
				reqParams.putString( "sort_by", "name");
				reqParams.putString( "sort_dir", "asc");
				reqParams.putString( "per_page", "50");
				reqParams.putString( "api_key", this.getKey( R.string.photoshelter_api_key));
				reqParams.putString( "auth_token", this.getPref( R.string.photoshelter_user_token));

				// If the end of page was reached but there are more items, another request must be made to retrieve them.
				String nextUrl = this.getKey( R.string.photoshelter_url_gallery);
				// The loop ends on the first error or when a page has no next link, and every
				// error path sets nextUrl to null too.
				while (errorMessage.length() == 0 && nextUrl != null) {
					try {
						// Each page reuses the same reqParams, so sort order, page size and
						// credentials stay the same across requests.
						final String resp = OAuthUtil.getRequest( nextUrl, null, reqParams, true);
						Logger.logVerbose( this.logTag, resp);
						final JSONObject result = new JSONObject( resp);
						if (!"ok".equals( result.get( "status"))) {
							// Error bodies come in the same two shapes as at authorization: a
							// single message string, or an array joined with newlines.
							if (result.getJSONObject( "error").get( "message") instanceof JSONArray) {
								final JSONArray messagesArray = result.getJSONObject( "error").getJSONArray( "message");
								for (int i=0; i<messagesArray.length(); i++) {
									errorMessage.append( messagesArray.getString( i)).append( '\n');
								}
								if (errorMessage.length() > 0) {
									errorMessage.deleteCharAt( errorMessage.length() - 1);
								}
							} else {
								errorMessage.append( result.getJSONObject( "error").getString( "message"));
							}
							nextUrl = null;
						} else {
							final JSONArray items = result.getJSONObject( "data").getJSONArray( "Gallery");
							for (int i=0; i<items.length(); i++) {
								final JSONObject storedObject = items.getJSONObject( i);
								// Keys are gallery_id, so a gallery that shows up on two pages
								// overwrites its entry and is not listed twice.
								galleryMap.put( storedObject.getString( "gallery_id"), storedObject.getString( "name"));
							}
							// The null fallback means a Paging object with no next field ends the
							// loop after this page.
							nextUrl = result.getJSONObject( "data").getJSONObject( "Paging").optString( "next", null);
						}
					} catch (final MalformedURLException e) {
						errorMessage.append( this.formatString( R.string.album_update_error_critical, e.getLocalizedMessage()));
						nextUrl = null;
					} catch (final IOException e) {
						errorMessage.append( this.formatString( R.string.album_update_error, e.getLocalizedMessage()));
						nextUrl = null;
					} catch (final JSONException e) {
						errorMessage.append( this.formatString( R.string.album_update_error, e.getLocalizedMessage()));
						nextUrl = null;
					}
				}
			}
			// Galleries gathered before an error are dropped, because the exception replaces the
			// returned map.
			if (errorMessage.length() > 0) {
				throw new ServiceException( this, errorMessage.toString());
			}
		}
		return galleryMap;
	}

}
