package com.elnolia.uploader.layout;

import android.content.DialogInterface;

/**
 * Cancels the confirmation without running its action.
 */
class CancelClickListener implements DialogInterface.OnClickListener {
    final ConfirmDialogFragment dialog;
    
    CancelClickListener(ConfirmDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        
        // Here dialog is the method parameter, which hides the field of the same name.
        dialog.cancel();
    }
}
