/*
 * Activity listing stored warnings and letting the user check rows and delete them. onCreate binds
 * a WarningAdapter over items, sets RESULT_OK up front and starts LoadWarningsTask. The options
 * menu checks the rows of one service or all rows, and passes the checked positions to
 * RemoveWarningsTask.
 */
package com.elnolia.uploader.layout;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.db.GeotagDatabase;
import com.elnolia.uploader.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WarningViewerActivity extends ActionBarActivity {
    SimpleAdapter adapter;
    GeotagDatabase database;
    ListView listView;
    List items;
    int redColor;
    Intent resultIntent;
    String serviceUuid;
    List warnings;
    int whiteColor;

    public WarningViewerActivity() {
        this.warnings = new ArrayList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logClass(getClass());
        this.redColor = getResources().getColor(R.color.red);
        this.whiteColor = getResources().getColor(android.R.color.white);
        setContentView(R.layout.warning_viewer);
        // Read from the extra keyed by the tag_uuid string; the warningOne menu action compares
        // each row's "service" with it.
        this.serviceUuid = getIntent().getStringExtra(getString(R.string.tag_uuid));
        this.database = GeotagDatabase.getInstance(getApplicationContext());
        this.listView = (ListView) findViewById(R.id.listView);
        this.items = new ArrayList();
        // Each item map supplies "title", "name", "date" and "msg" to the four text views of
        // warning_item.
        this.adapter = new WarningAdapter(this, this, this.items, R.layout.warning_item, new String[]{"title", "name", "date", "msg"}, new int[]{R.id.warning_title, R.id.warning_name, R.id.warning_date, R.id.warning_msg});
        this.listView.setAdapter(this.adapter);
        this.resultIntent = new Intent();
        // The result is set before loading, so the caller receives RESULT_OK with this same Intent
        // however the screen is left.
        setResult(RESULT_OK, this.resultIntent);
        new LoadWarningsTask(this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.warningviewer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        List<Integer> allChecked;
        int i;
        if (item.getItemId() == R.id.warningDel) {
            allChecked = new ArrayList();
            for (i = 0; i < this.listView.getCount(); i++) {
                if (this.listView.isItemChecked(i)) {
                    allChecked.add(Integer.valueOf(i));
                }
            }
            // Positions are wrapped as one Integer[] so the task receives a single array
            // parameter: checked rows 0 and 3 arrive as [[0, 3]].
            new RemoveWarningsTask(this).execute(new Integer[][]{allChecked.toArray(new Integer[allChecked.size()])});
        } else if (item.getItemId() == R.id.warningOne) {
            for (i = 0; i < this.items.size(); i++) {
                // Row positions equal indexes in items because the adapter is built over that
                // list. Each item must hold a String "service", or this line throws.
                if (((String) ((Map) this.items.get(i)).get("service")).equals(this.serviceUuid)) {
                    this.listView.setItemChecked(i, true);
                }
            }
        } else if (item.getItemId() == R.id.warningAll) {
            for (i = 0; i < this.listView.getCount(); i++) {
                this.listView.setItemChecked(i, true);
            }
        } else if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else {
            // The action bar home button behaves like back.
            onBackPressed();
        }
        // Returning true marks the item as handled for every branch except the fallback to super.
        return true;
    }
}
