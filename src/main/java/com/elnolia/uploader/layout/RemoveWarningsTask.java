package com.elnolia.uploader.layout;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Deletes the alerts at the given list positions and reports their services, with those of earlier
 * removals, to the caller.
 */
class RemoveWarningsTask extends AsyncTask<Integer[], Void, Integer[]> {
    final WarningViewerActivity activity;

    RemoveWarningsTask(WarningViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Integer[] doInBackground(Integer[]... positions) {
        for (Integer position : positions[0]) {
            activity.database.deleteAlert((Long) activity.warnings.get(position));
        }
        return positions[0];
    }

    @Override
    protected void onPostExecute(Integer[] positions) {
        List<Integer> sorted = new ArrayList<Integer>(Arrays.asList(positions));
        Collections.sort(sorted, Collections.reverseOrder());
        Set<String> services = new HashSet<String>();
        String[] removedBefore = activity.resultIntent.getStringArrayExtra("uuid");
        if (removedBefore != null) {
            services.addAll(Arrays.asList(removedBefore));
        }
        for (int position : sorted) {
            services.add((String) ((Map) activity.items.remove(position)).get("service"));
            activity.warnings.remove(position);
        }
        activity.listView.clearChoices();
        activity.adapter.notifyDataSetChanged();
        activity.resultIntent.putExtra("uuid", services.toArray(new String[services.size()]));
    }
}
