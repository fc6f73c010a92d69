/*
 * Preference screen for Amazon Cloud Drive that offers a folder picker backed by a folder tree
 * kept in the folders bundle. When loadAlbums is asked to refresh, it makes sure the access token
 * is current through CredentialTokens, requests the folder nodes from the metadata URL and
 * rebuilds the tree; otherwise it reuses the tree from an earlier call. The tree maps "root" to
 * the id of a parentless folder and each parent id to a HashMap of child id to name. loadAlbums
 * answers with the children of params[1], or of the root when params[1] is null.
 */
package com.elnolia.uploader.services.amazoncd;

import android.app.Activity;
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

public class AmazonPreferences extends ServicePreferences
{
	private Bundle folders;

	@Override
	protected int getPreferencesXml()
	{
		return R.xml.preferences_amazoncd;
	}

	@Override
	protected void initDefaults()
	{
	}

	@Override
	protected int[] getAlbumIds()
	{
		return new int[] { R.string.amazoncd_album };
	}

	@Override
	protected int[] getAlbumPathIds()
	{
		return new int[] { R.string.amazoncd_album_path };
	}

	@Override
	protected Map loadAlbums(Activity activity, Object... params) throws ServiceException
	{
		Map map = new HashMap();

		// when set, refresh the token and fetch the folder tree again
		boolean expired = (Boolean)params[3];
		if (expired)
		{
			// The refresh is not forced, so a token whose stored expiry has not passed is kept as
			// is.
			SparseArray values = CredentialTokens.refreshToken(getActivity(), preferences, uuid, false, R.string.amazoncd_client_id, R.string.amazoncd_client_secret, R.string.amazoncd_url_token, R.string.amazoncd_token_expires,
					R.string.amazoncd_refresh_token, R.string.amazoncd_token);

			// A message at key 1 means the refresh failed; network failures ("I") get a generic
			// message, and all others show the message itself.
			if (values.get(1) != null)
			{
				if ("I".equals(values.get(2)))
					throw new ServiceException(this, getString(R.string.uploading_notif_error_network));
				throw new ServiceException(this, (String)values.get(1));
			}
			else
			{
				StringBuilder builder = new StringBuilder();
				Bundle headers = new Bundle();
				headers.putString("Authorization", "Bearer " + getPref(R.string.amazoncd_token));
				try
				{
					// The stored metadata URL is used directly as the prefix of the nodes query,
					// with the current token as bearer.
					String json = OAuthUtil.getRequest(getPref(R.string.amazoncd_metaurl) + "nodes?filters=kind:FOLDER", headers, null, true);
					Logger.logVerbose(logTag, "Retrieve folders: " + json);
					JSONObject response;
					JSONArray data;
					try
					{
						response = new JSONObject(json);
					}
					catch (JSONException e1)
					{
						// A body that is not JSON is reported as a critical error that carries the
						// raw body.
						throw new ServiceException(this, getString(R.string.album_update_error_critical, json));
					}
					data = response.getJSONArray("data");
					// The old tree is dropped before the new nodes are read, so the tree reflects
					// only this response.
					folders.clear();
					for (int i = 0; i < data.length(); i++)
					{
						JSONArray parents = data.getJSONObject(i).getJSONArray("parents");
						// A parentless node becomes the root; if there are several, the last one
						// read wins.
						if (parents.length() == 0)
							folders.putString("root", data.getJSONObject(i).getString("id"));
						else
						{
							// A node with several parents is listed under each of them; node B
							// with parents R and A appears in both the R map and the A map.
							for (int p = 0; p < parents.length(); p++)
							{
								String parent = parents.getString(p);
								if (!folders.containsKey(parent))
								{
									folders.putSerializable(parent, new HashMap());
								}
								((Map)folders.getSerializable(parent)).put(data.getJSONObject(i).getString("id"),
										data.getJSONObject(i).getString("name"));
							}
						}
					}
				}
				catch (JSONException e)
				{
					// JSON and I/O failures are gathered in the builder and thrown together as one
					// ServiceException after the block.
					builder.append(getString(R.string.album_update_error, e.getLocalizedMessage()));
				}
				catch (MalformedURLException e)
				{
					builder.append(getString(R.string.album_update_error_critical, e.getLocalizedMessage()));
				}
				catch (IOException e)
				{
					builder.append(getString(R.string.album_update_error, e.getLocalizedMessage()));
				}
				if (builder.length() > 0)
					throw new ServiceException(this, builder.toString());
			}
		}

		// An unknown parent id, or a root without folders, yields an empty map.
		if (params[1] == null && folders.containsKey(folders.getString("root")))
			map.putAll((Map)folders.getSerializable(folders.getString("root")));
		else if (folders.containsKey((String)params[1]))
			map.putAll((Map)folders.getSerializable((String)params[1]));
		return map;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The tree starts empty for each new screen and is filled only by a refreshing loadAlbums
		// call.
		folders = new Bundle();
		addFolderPicker(R.id.amazoncd_folders, new int[] { R.id.amazoncd_folders }, new int[0]);
	}
}
