/*
 * Dialog button handler whose click only dismisses the dialog, leaving the activity and its state
 * untouched.
 */
package com.elnolia.uploader.layout;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    
    final Main activity;
    
    DismissDialogListener(Main activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();    
    }

}
