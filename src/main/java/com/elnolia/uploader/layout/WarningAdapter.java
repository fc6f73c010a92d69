package com.elnolia.uploader.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Warning rows: errors in red, other events in white.
 */
class WarningAdapter extends SimpleAdapter {
    final WarningViewerActivity activity;
    private final List<Map> items;
    private final int[] to;

    WarningAdapter(Context context, WarningViewerActivity activity, List items, int layout, String[] from, int[] to) {
        super(context, items, layout, from, to);
        this.activity = activity;
        this.items = items;
        this.to = to;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        int color = Boolean.TRUE.equals(items.get(position).get("error")) ? activity.redColor : activity.whiteColor;
        for (int id : to) {
            ((TextView) row.findViewById(id)).setTextColor(color);
        }
        return row;
    }
}
