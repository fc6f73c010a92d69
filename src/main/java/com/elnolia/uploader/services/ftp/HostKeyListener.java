package com.elnolia.uploader.services.ftp;

import android.content.DialogInterface;

/**
 * Buttons of the SSH host key dialog: yes tests the connection again with the accepted key, which
 * then saves the account; no only closes the dialog.
 */
class HostKeyListener implements DialogInterface.OnClickListener {
    final FtpAuthenticate activity;

    HostKeyListener(FtpAuthenticate activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            activity.startConnectionTest(2);
        } else {
            dialog.dismiss();
        }
    }
}
