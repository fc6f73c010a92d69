/*
 * Dialog click listener that keeps a reference to its FileDialog and takes no action on any button
 * click it receives.
 */
package com.elnolia.uploader.pref;

import android.content.DialogInterface;

class FileDialogClickListener implements DialogInterface.OnClickListener {
    final FileDialog dialog;

    FileDialogClickListener(FileDialog fileDialog) {
        this.dialog = fileDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
