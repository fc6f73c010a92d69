/*
 * Dialog click handler that, on any button, asks the owning preferences screen to open a fixed web
 * page through a VIEW intent.
 */
package com.elnolia.uploader.pref;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class FaqClickListener implements DialogInterface.OnClickListener {
	final Preferences preferences;

	FaqClickListener(Preferences preferences) {
		this.preferences = preferences;
	}

	@Override
	public void onClick(DialogInterface dialoginterface, int i) {
		preferences
				.launchIntent(new Intent(
						"android.intent.action.VIEW",
						Uri.parse("http://faq.example/index.php?title=FAQ#FAQ1")));
	}
}
