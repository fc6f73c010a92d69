/*
 * Preference screen for Photobucket that can fetch the user's album list through a signed OAuth
 * GET. loadAlbums builds the album path, signs the parameters against the api.photobucket.com base
 * URL, and then sends the request to the user's own subdomain. The oauth-prefixed parameters go
 * into the Authorization header and all other parameters into the query string. Errors are
 * gathered in a StringBuilder rather than thrown at once, and are raised together as a
 * ServiceException after the response has been handled.
 */
package com.elnolia.uploader.services.photobucket;

import android.app.Activity;
import android.os.Bundle;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.ServiceException;
import com.elnolia.uploader.services.ServicePreferences;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotobucketPreferences extends ServicePreferences {

  @Override
  protected int getPreferencesXml() {
    return R.xml.preferences_photobucket;
  }

  @Override
  protected void initDefaults() {
    // no-op
  }

  @Override
  protected int[] getAlbumIds() {
    // The chosen album is stored under this preference, and its path under the one returned by
    // getAlbumPathIds.
    return new int[] { R.string.photobucket_album };
  }

  @Override
  protected int[] getAlbumPathIds() {
    return new int[] { R.string.photobucket_album_path };
  }

  @Override
  protected Map loadAlbums(Activity activity, Object... params)
      throws ServiceException {
    // getting and processing the albums
    StringBuilder errorMessage = new StringBuilder();
    Map<String, String> albums = new HashMap<String, String>();

    // try to get the albums
    errorMessage.setLength(0);
    String json = null;
    StringBuilder url = new StringBuilder();
    Bundle oauthBundle = new Bundle();
    oauthBundle.putString("recurse", "false");
    oauthBundle.putString("view", "flat");
    oauthBundle.putString("format", "json");
    oauthBundle.putString("media", "none");
    oauthBundle.putString("paginated", "false");
    oauthBundle.putString("sortorder", "alpha");

    // The path is /album/ followed by the username. An optional third parameter adds a URL-encoded
    // sub-album path right after it, with no separator, to list albums below that one.
    url.append("/album/").append(
        getPref(R.string.photobucket_username));
    if (params != null && params.length > 2 && params[2] != null) {
      url.append(URLEncoder.encode(params[2].toString()));
    }

    oauthBundle = OAuthUtil.addOAuthParams(oauthBundle,
        getKey(R.string.photobucket_api_key),
        getPref(activity, R.string.photobucket_token));
    try {
      // The signature is computed for the api.photobucket.com URL, while the request below is sent
      // to the subdomain host. If signing fails, the error is recorded and the request is still
      // attempted.
      oauthBundle = OAuthUtil.signParams(oauthBundle,
          "http://api.photobucket.com" + url.toString(), "GET",
          getKey(R.string.photobucket_api_secret),
          getPref(activity, R.string.photobucket_secret), false);
    }
    catch (Exception e) {
      Logger.logError(logTag, "Error signing", e);
      errorMessage.append(
          formatString(R.string.album_update_error_critical,
              "Error signing request."));
    }

    StringBuilder oauthHeader = new StringBuilder();
    url.insert(0, "http://" + getPref(activity,
        R.string.photobucket_subdomain));
    oauthHeader.append("OAuth ");

    url.append('?');
    Iterator<String> iterator = oauthBundle.keySet().iterator();
    while (iterator.hasNext()) {
      String key = iterator.next();
      try {
        // Parameters whose keys start with "oauth" become key="value" pairs in the header, and the
        // rest become query parameters. Both kinds are URL-encoded as UTF-8.
        if (key.startsWith("oauth")) {
          oauthHeader.append(key).append("=\"")
              .append(URLEncoder.encode(oauthBundle.getString(key),
                  "UTF-8")).append("\", ");
        }
        else {
          url.append(key).append('=')
              .append(URLEncoder.encode(oauthBundle.getString(key), "UTF-8"))
              .append('&');
        }
      }
      catch (UnsupportedEncodingException e) {
        // no op

      }
    }
    // Removes the trailing '&', or the '?' itself when no query parameter was appended. The next
    // line drops the header's final ", ".
    url.deleteCharAt(url.length() - 1);
    oauthHeader.delete(oauthHeader.length() - 2, oauthHeader.length());

    HttpGet httpGet = new HttpGet(url.toString());
    httpGet.addHeader("Authorization", oauthHeader.toString());

    HttpClient httpClient = new DefaultHttpClient();

    try {
      json = httpClient.execute(httpGet, new BasicResponseHandler());
    }
    catch (IOException e) {
      Logger.logError(logTag, "Error retrieving albums", e);
      errorMessage.append(formatString(
          R.string.album_update_error_critical, e.getLocalizedMessage()));
    }

    // json stays null when the request failed, and then only the error already recorded is
    // reported.
    if (json != null) {
      try {
        JSONObject data = new JSONObject(json);
        if ("OK".equals(data.getString("status"))) {
          Logger.logDebug(logTag, data.toString());
          data = data.getJSONObject("content").getJSONObject("album");
          // Albums are the objects in content.album.album, and each maps its _attribs id to its
          // _attribs name. With no inner "album" array, an empty map is returned. The map is a
          // HashMap, so the service's sort order is not kept.
          if (data.has("album")) {
            JSONArray jsonAlbums = data.getJSONArray("album");
            for (int i = 0; i < jsonAlbums.length(); i++) {
              String key = jsonAlbums.getJSONObject(i).getJSONObject("_attribs")
                  .getString("id");
              String value = jsonAlbums.getJSONObject(i)
                  .getJSONObject("_attribs").getString("name");
              albums.put(key, value);
            }
          }
        }
        else {
          // The error text is chosen the same way as in PhotobucketAuthenticate.parseAuthError.
          String error = data.has("error") ? data.getJSONObject("error")
              .getString("message")
              : (data.getString("status").equals("Exception") ? data
                  .getString("message") : data.toString());
          Logger.logError(logTag, "Error getting albums: " + json);
          errorMessage.append(formatString(
              R.string.album_update_error_critical, error));
        }
      }
      catch (JSONException e) {
        Logger.logError(logTag, "Error in JSON", e);
        errorMessage.append(formatString(
            R.string.album_update_error_critical, json));
      }
    }

    // Every error recorded above is reported here in one exception, so a partial album list is
    // never returned together with an error.
    if (errorMessage.length() > 0) {
      throw new ServiceException(this, errorMessage.toString());
    }
    return albums;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // call parent
    super.onCreate(savedInstanceState);

    // The picker gets both the folder view id and the album and scramble preference keys, and the
    // album key is passed again as the value it sets.
    int[] elements = new int[] { R.id.photobucket_folders,
        R.string.photobucket_album, R.string.photobucket_scramble };
    addFolderPicker(R.id.photobucket_folders, elements, new int[] { R.string.photobucket_album });
  }

}
