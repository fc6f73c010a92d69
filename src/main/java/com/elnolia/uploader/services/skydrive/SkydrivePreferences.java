/*
 * Preference screen for the OneDrive service. It supplies the layout, seeds a default upload
 * description, and declares the single folder setting and its path. It also loads the folder list
 * for the folder picker. loadAlbums first makes sure the access token is current, then lists the
 * child folders and albums of a parent folder. It gathers every failure into one message and
 * throws it as a ServiceException, so a map of folder id to name is returned only when nothing
 * went wrong.
 */
package com.elnolia.uploader.services.skydrive;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.ServiceException;
import com.elnolia.uploader.services.ServicePreferences;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkydrivePreferences extends ServicePreferences {
    @Override
    protected int getPreferencesXml() {
        return R.xml.preferences_skydrive;
    }

    @Override
    protected void initDefaults() {
        // The default is written only when no value exists, so a description the user has changed
        // is kept.
        if (!preferences.contains(getKey(R.string.skydrive_description))) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(getKey(R.string.skydrive_description), "Uploaded by Auto Uploader");
            editor.commit();
        }
    }

    @Override
    protected int[] getAlbumIds() {
        // Index-aligned with getAlbumPathIds: the folder id setting and its matching display-path
        // setting.
        return new int[]{R.string.skydrive_album};
    }

    @Override
    protected int[] getAlbumPathIds() {
        return new int[]{R.string.skydrive_album_path};
    }

    @Override
    protected Map loadAlbums(Activity activity, Object... keys) throws
            ServiceException {

        // Refresh token
        SparseArray<String> refresh = SkydriveTokenRefresher.refreshAccessToken(getContext(), preferences, uuid, false);
        // A non-null key 1 means the refresh failed. Network failures ("I") report the
        // network-error resource; any other failure passes on the service's own message.
        if (refresh.get(1) != null) {
            if ("I".equals(refresh.get(2))) {
                throw new ServiceException(this, getKey(R.string.uploading_notif_error_network));
            } else {
                throw new ServiceException(this, refresh.get(1));
            }
        }

        StringBuilder allMessages = new StringBuilder();
        Map items = new HashMap<String, String>();
        StringBuilder url = new StringBuilder("https://apis.live.net/v5.0/");
        // keys[1] is the parent folder id, and keys[0] is not used here. With null, fewer than two
        // keys or a null second key, the root "me/skydrive" is listed; otherwise e.g.
        // ".../v5.0/folder.abc/files?filter=folders,albums&access_token=…".
        if (keys == null || keys.length < 2 || keys[1] == null) {
            url.append("me/skydrive");
        } else {
            url.append(keys[1]);
        }
        // The token is read after the refresh above, so it is the updated value.
        url.append("/files?filter=folders,albums&access_token=" + getPref(R.string.skydrive_token));
        String response = null;
        try {
            response = OAuthUtil.getRequest(url.toString(), null, null, false);
        } catch (IOException e) {
            // On I/O failure the response stays null, parsing is skipped, and the collected
            // message is thrown below.
            allMessages.append(formatString(R.string.album_update_error_critical, e.toString()));
        }

        Logger.logVerbose(logTag, response);

        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                if (json.has("error")) {
                    String message = json.getJSONObject("error").getString("message");
                    Logger.logError(logTag, "Error retrieving folders: code=\"" + json.getJSONObject("error").getString("code") + "\", message=\"" + message + "\"");
                    allMessages.append(formatString(R.string.album_update_error_critical, message));
                } else if (json.has("data")) {
                    JSONArray data = json.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        // Maps folder id to display name. An empty data array gives an empty map,
                        // and repeated ids keep the last name.
                        items.put(data.getJSONObject(i).getString("id"), data.getJSONObject(i).getString("name"));
                    }
                } else {
                    // A body with neither "error" nor "data" is also treated as a failure and
                    // reported raw.
                    allMessages.append(formatString(R.string.album_update_error_critical, response));
                }
            } catch (JSONException e) {
                allMessages.append(formatString(R.string.album_update_error_critical, response));
            }
        }

        // Any collected message aborts, so callers never get a partial map together with an error.
        if (allMessages.length() > 0) {
            throw new ServiceException(this, allMessages.toString());
        }

        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addFolderPicker(R.id.skydrive_folders,
                new int[]{R.id.skydrive_folders},
                new int[]{R.string.skydrive_album});
    }

}
