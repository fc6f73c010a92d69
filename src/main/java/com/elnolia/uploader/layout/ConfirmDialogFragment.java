/*
 * Builds the app's alert dialogs, with the fragment tag choosing which one: an about box with
 * contact and version text, a notice for the free edition, or a yes/no confirmation. For
 * confirmations, the yes button hands the same tag back to the activity through
 * ConfirmClickListener, so the tag both picks the message and names the action to run.
 */
package com.elnolia.uploader.layout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.util.Logger;

public class ConfirmDialogFragment extends DialogFragment {
    
    Main activity;
    
    public static ConfirmDialogFragment newInstance(Main activity) {
        ConfirmDialogFragment frag = new ConfirmDialogFragment();
        frag.activity = activity;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The about text is built as HTML so the break tags become line breaks, and Linkify then
        // makes the email address in it clickable.
        if (getTag().equals("-4")) {
            TextView t = new TextView(getActivity());
            t.setPadding(5, 5, 5, 5);
            String versionName = Logger.versionName + ":" + Logger.versionCode;
            t.setText(Html.fromHtml(new StringBuilder()
                    .append("To contact me please send an email: ")
                    .append("contact@uploader.example")
                    .append("<br><br>version ")
                    .append(versionName)
                    .append("<br><br>")
                    .append("(c) 2015 Alex Morgan")
                    .toString()));
            Linkify.addLinks(t, Linkify.EMAIL_ADDRESSES);
            builder
                   .setTitle(getString(R.string.app_name))
                   .setIcon(R.drawable.icon)
                   .setCancelable(false)
                   .setView(t)
                   .setPositiveButton(getString(android.R.string.ok), null);
        } else if (getTag().equals("-5")) {
            builder
            .setMessage(getString(R.string.main_free_version))
            .setCancelable(false)
            .setPositiveButton(getString(android.R.string.ok), null);
        } else {
            // Each confirmation tag maps to its own message; e.g. tag "-9" shows the upload_all
            // string, and its yes button later sends "-9" to handleAction.
            int msg = getTag().equals("-2")     ? R.string.clear_all_alerts
                     : getTag().equals("-3")   ? R.string.clear_all_pending
                     : getTag().equals("-7")        ? R.string.clear_alerts
                     : getTag().equals("-8")       ? R.string.clear_pending
                     : getTag().equals("-9")          ? R.string.upload_all
                     : 0;
            
            builder
                   .setMessage(getString(msg))
                   .setCancelable(false)
                   .setPositiveButton(getString(android.R.string.yes), new ConfirmClickListener(this))
                   .setNegativeButton(getString(android.R.string.no), new CancelClickListener(this));
        
        }
        
        return builder.create();
    }
    
}
