/*
 * Backs the settings screen for the photo service: the preferences layout, first-run defaults and
 * the album list offered to the user. loadAlbums first refreshes the stored access token through
 * CredentialTokens, then requests the album feed as JSON and maps each album id to its title. Any
 * refresh, network or parsing failure it catches is raised as a ServiceException with a readable
 * message. onCreate registers a folder picker tied to the album and description keys.
 */
package com.elnolia.uploader.services.picasa;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.CredentialTokens;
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

public class PicasaPreferences extends ServicePreferences {

    @Override
    protected int getPreferencesXml() {
        return R.xml.preferences_picasa;
    }

    @Override
    protected void initDefaults() {
        // Defaults are written only when no description is stored yet, so later user edits are
        // never overwritten; all four values are committed together.
        if (!preferences.contains(getString(R.string.picasa_description))) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.picasa_title), true);
            editor.putString(getString(R.string.picasa_description), "Uploaded by Auto Uploader (http://photos-app.example)");
            editor.putString(getString(R.string.picasa_tags), "");
            editor.putString(getString(R.string.picasa_album), "default");
            editor.commit();
        }
    }

    @Override
    protected int[] getAlbumIds() {
        return new int[]{R.string.picasa_album};
    }

    @Override
    protected int[] getAlbumPathIds() {
        return new int[]{R.string.picasa_album_path};
    }

    @Override
    protected Map loadAlbums(Activity activity, Object... params) throws ServiceException {
        Map result = new HashMap();
        // Albums are fetched only when there is no second parameter or it is null; otherwise the
        // empty map is returned unchanged.
        if (params == null || params.length <= 1 || params[1] == null) {
            SparseArray values = CredentialTokens.refreshToken(getContext(), preferences, uuid, false, R.string.google_client_id, R.string.google_client_secret, R.string.google_auth_token_url, R.string.picasa_auth_access_token_expires, R.string.picasa_auth_refresh_token, R.string.picasa_auth_access_token);
            // Index 1 of the refresh result holds an error message; when index 2 is "I", the
            // generic network message is shown instead.
            if (values.get(1) != null) {
                if ("I".equals(values.get(2)))
                    throw new ServiceException(this, getString(R.string.uploading_notif_error_network));
                else
                    throw new ServiceException(this, (String) values.get(1));
            }
            StringBuilder errors = new StringBuilder();
            Bundle extraParams = new Bundle();
            extraParams.putString("alt", "json");
            Bundle headers = new Bundle();
            // Uses whatever token is stored under the access-token key after the refresh call.
            headers.putString("Authorization", "Bearer " + getPref(R.string.picasa_auth_access_token));
            try {
                String response = OAuthUtil.getRequest(getString(R.string.picasa_albums_url), headers, extraParams, true);
                Logger.logVerbose(logTag, response);
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                } catch (JSONException e) {
                    // A reply that is not JSON is thrown at once as a critical error, carrying the
                    // raw response text.
                    throw new ServiceException(this, formatString(R.string.album_update_error_critical, response));
                }
                JSONObject data = json.getJSONObject("feed");
                // A feed without an entry array yields an empty map rather than an error.
                if (data.has("entry")) {
                    JSONArray albums = data.getJSONArray("entry");
                    for (int i = 0; i < albums.length(); i++) {
                        // Each entry maps gphoto$id.$t to title.$t; if an id repeats, the last
                        // title wins.
                        result.put(albums.getJSONObject(i).getJSONObject("gphoto$id").getString("$t"), albums.getJSONObject(i).getJSONObject("title").getString("$t"));
                    }
                }
            } catch (JSONException e) {
                Logger.logError(logTag, "Error reading JSON", e);
                errors.append(formatString(R.string.album_update_error, e.getLocalizedMessage()));
            } catch (MalformedURLException e) {
                Logger.logError(logTag, "Error calling server", e);
                errors.append(formatString(R.string.album_update_error_critical, e.getLocalizedMessage()));
            } catch (IOException e) {
                Logger.logError(logTag, "Error calling server", e);
                errors.append(formatString(R.string.album_update_error, e.getLocalizedMessage()));
            }
            // Only one catch block can run, so at most one message is collected before it is
            // thrown.
            if (errors.length() > 0)
                throw new ServiceException(this, errors.toString());
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFolderPicker(R.id.picasa_folders,
                new int[]{
                        R.id.picasa_folders, R.string.picasa_description
                },
                new int[]{
                        R.string.picasa_album
                });
    }
}
