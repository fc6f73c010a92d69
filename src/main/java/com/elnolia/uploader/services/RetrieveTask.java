/*
 * Loads folder entries for a preference screen off the UI thread and hands them to a folder
 * browser fragment. doInBackground calls the owner's loadAlbums with all task parameters and
 * collects any ServiceException message in errors. onPostExecute then passes the sorted map to
 * deliver, which closes the progress dialog, shows the errors and fills the fragment chosen by the
 * first parameter. Cancelling the progress dialog cancels the task, and a cancelled task updates
 * nothing.
 */
package com.elnolia.uploader.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.elnolia.uploader.pref.FolderBrowserFragment;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

class RetrieveTask extends AsyncTask implements DialogInterface.OnCancelListener
{
	final ServicePreferences owner;
	StringBuilder errors = new StringBuilder();
	private ProgressDialog progressDialog;
	private String key;
	private Activity activity;

	public RetrieveTask(ServicePreferences owner, Activity activity)
	{
		this.owner = owner;
		this.activity = activity;
	}

	protected Map fetchItems(Object... params)
	{
		Map result = new HashMap();
		// The buffer is cleared so errors from an earlier run are not shown again.
		errors.setLength(0);
		// The first parameter names the album preference; deliver uses it to find the fragment to
		// fill.
		key = params[0].toString();
		try
		{
			result.putAll(owner.loadAlbums(activity, params));
		}
		catch (ServiceException e)
		{
			errors.append(e.getMessage());
		}
		// Keys are ordered by the string each maps to, and keys with equal values by the key.
		Map sorted = new TreeMap(new ValueComparator(owner, result));
		sorted.putAll(result);
		return sorted;
	}

	protected void deliver(Map result)
	{
		super.onPostExecute(result);
		if (progressDialog != null)
			try
			{
				progressDialog.dismiss();
			}
			catch (IllegalArgumentException e)
			{
			}
		if (!isCancelled())
		{
			if (errors.length() > 0)
				owner.showErrors(errors);

			FolderBrowserFragment list = owner.fragments
					.get(owner.getAlbumIds()[owner.getAlbumIndex(activity, key)]);
			list.showFolders(result);
		}
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		return fetchItems(params);
	}

	@Override
	public void onCancel(DialogInterface arg0)
	{
		cancel(true);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		deliver((Map)result);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		try
		{
			progressDialog = ProgressDialog.show(activity, "", "Retrieving from server", true, true, this);
		}
		catch (IllegalArgumentException e)
		{
		}
	}

}
