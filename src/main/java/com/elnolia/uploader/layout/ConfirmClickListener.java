/*
 * Positive-button handler for the confirmation dialog: it passes the dialog fragment's tag to the
 * hosting activity's handleAction, then dismisses the dialog.
 */
package com.elnolia.uploader.layout;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final ConfirmDialogFragment dialog;
    
    ConfirmClickListener(ConfirmDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        
        ((Main) dialog.getActivity()).handleAction(dialog.getTag());
        dialogInterface.dismiss();
    }
}
