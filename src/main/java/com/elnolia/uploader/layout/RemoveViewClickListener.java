/*
 * Dialog button handler for deleting one item: it dismisses the dialog, finds the card holding the
 * stored view and passes that card as a one-element list to deleteServices.
 */
package com.elnolia.uploader.layout;

import android.content.DialogInterface;
import android.view.View;

import java.util.Collections;

class RemoveViewClickListener implements DialogInterface.OnClickListener {
    
    final Main activity;
    final View view;
    
    RemoveViewClickListener(Main activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        
        dialog.dismiss();
        activity.deleteServices(Collections.singletonList(activity.findCard(view)));
    }

}
