package com.elnolia.uploader.pref;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.util.Logger;

/**
 * Shows the settings fragment whose class is the tag_pref extra (the app's or a service's), with
 * tag_name1 as title and tag_name2 as subtitle.
 */
public class PreferenceActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getIntent().getStringExtra(getString(R.string.tag_name1)));
        getSupportActionBar().setSubtitle(getIntent().getCharSequenceExtra(getString(R.string.tag_name2)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            try {
                Class<?> clazz = (Class<?>) getIntent().getSerializableExtra(getString(R.string.tag_pref));
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, (Fragment) clazz.newInstance()).commit();
            } catch (Exception e) {
                Logger.logError(getClass().getName(), "Error showing the settings", e);
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
