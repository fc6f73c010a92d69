/*
 * Confirm handler of the rename dialog: it saves the entered text as the name of the service whose
 * key is tagged on the view, shows it on the card, hides the options and closes the dialog.
 */
package com.elnolia.uploader.layout;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elnolia.freeuploader.R;

class RenameClickListener implements DialogInterface.OnClickListener {
    
    final Main activity;
    final EditText input;
    final View serviceView;

    RenameClickListener(Main activity, EditText input, View serviceView) {
        super();

        this.activity = activity;
        this.input = input;
        this.serviceView = serviceView;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		String serviceName = input.getText().toString();
		String uuid = (String) serviceView.getTag(R.string.tag_uuid);
		// Stored under the key, a dot and the name string, the same key the view builders read the
		// shown name from.
		activity.prefs.edit().putString(uuid + "." + activity.getString(R.string.name), serviceName).commit();
		TextView nv = (TextView) activity.findCardChild(serviceView, R.id.serviceName);
		nv.setText(serviceName);
		
		activity.setOptionsVisibility(View.INVISIBLE);
		dialog.dismiss();
	}

}
