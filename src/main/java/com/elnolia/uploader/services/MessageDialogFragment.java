/*
 * Dialog fragment that shows a non-cancelable message under the app name and icon, with an OK
 * button, taking the text from the "msg" argument.
 */
package com.elnolia.uploader.services;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.elnolia.freeuploader.R;

@SuppressLint("ValidFragment") public class MessageDialogFragment extends DialogFragment
{
	final ServicePreferences owner;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Only the tag "1" fills the builder; any other tag yields an empty alert.
		if (getTag().equals("1"))
			builder.setTitle(getString(R.string.app_name)) //
					.setIcon(R.drawable.icon) //
					.setCancelable(false) //
					.setMessage(getArguments().getCharSequence("msg")) //
					.setPositiveButton(getString(android.R.string.ok), null);
		return builder.create();
	}

	public MessageDialogFragment(ServicePreferences owner)
	{
		this.owner = owner;
	}
}
