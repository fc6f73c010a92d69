package com.elnolia.uploader.pref;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Browses the external storage with a FolderView: a tap enters a folder, a long press picks the
 * file or folder and returns its absolute path as RESULT_PATH. With allowFiles false only
 * folders are listed.
 */
public class FileDialog extends Activity implements FolderViewCallbacks {
    private FolderView folderView;
    private boolean allowFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allowFiles = getIntent().getBooleanExtra("allowFiles", true);
        folderView = new FolderView(this, this, true, false);
        setContentView(folderView);
        onPathChanged(null, "");
    }

    @Override
    public String getViewTitle(View view) {
        String title = getIntent().getStringExtra("title");
        return title != null ? title : "";
    }

    @Override
    public void onFolderLongPress(View view, String key, String path) {
        setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", key));
        finish();
    }

    @Override
    public void onPathChanged(CharSequence folderKey, CharSequence path) {
        File folder = folderKey == null ? Environment.getExternalStorageDirectory() : new File(folderKey.toString());
        File[] files = folder.listFiles();
        if (files == null) {
            new AlertDialog.Builder(this).setMessage("The folder " + folder + " can't be read.")
                    .setPositiveButton(android.R.string.ok, new FileDialogClickListener(this)).show();
            return;
        }
        Map entries = new HashMap();
        for (File file : files) {
            if (file.isDirectory() || allowFiles) {
                entries.put(file.getAbsolutePath(), new String[]{file.isDirectory() ? "d" : "f", file.getName()});
            }
        }
        folderView.setLista(entries);
    }
}
