/*
 * Negative-button handler for the confirmation dialog: a click cancels the dialog, so no action is
 * passed to the activity.
 */
package com.elnolia.uploader.layout;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final ConfirmDialogFragment dialog;
    
    CancelClickListener(ConfirmDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        
        dialogInterface.cancel();
    }
}
