/*
 * Builds one row per upload service, showing its pending count, alert count and on/off state, and
 * keeps those rows current. buildItem inflates and fills a row, tagging each control with the
 * service key and sending all clicks to the shared listener. arrangeItems adds the rows in
 * sort-key order with alternating backgrounds and indexes them by key in viewsByKey. refresh then
 * uses that index to rewrite the counts and state of some or all rows without rebuilding them, so
 * it only reaches rows placed by the last arrangeItems.
 */
package com.elnolia.uploader.layout;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.BaseUploadService;
import com.elnolia.uploader.util.QToggleButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedMap;

public class ServiceViewBuilder extends BaseViewBuilder {

    public ServiceViewBuilder() {
        super();
    }

    /*
     * Update counts, buttons and state of a service view.
     */
    private void updateServiceView(View v, String key) {

        // A null view, as when refresh is given a key with no arranged row, is skipped.
        if (v != null) {
            int unreadComments = dataSource.getAlertCount(key);
            int count = dataSource.getPendingCount(key);
            v.findViewById(R.id.serviceClearAlert).setEnabled(unreadComments > 0);
            v.findViewById(R.id.serviceClearPending).setEnabled(count > 0);
            ((TextView) v.findViewById(R.id.serviceAlertCount)).setText(String.valueOf(unreadComments));
            View alertCount = v.findViewById(R.id.serviceAlertGroup);
            alertCount.setVisibility((unreadComments == 0) ? View.INVISIBLE : View.VISIBLE);
            TextView countView = (TextView) v.findViewById(R.id.serviceCount);
            countView.setVisibility(count == 0 ? View.INVISIBLE : View.VISIBLE);
            // Counts above 999 show as "..."; e.g. 1000 shows "..." while 999 shows "999".
            countView.setText((count > 999) ? "..." : String.valueOf(count));
            ((QToggleButton) v.findViewById(R.id.serviceState)).setState(listener.getServiceState(key));
        }
    }

    /*
     * Holds UUIDs of services whose hide overlay is shown
     */
    private final List<String> hiddenServices = new ArrayList<String>();
    
    /**
     * Returns the live list itself, so callers that add or remove keys change which rows buildItem
     * shows with the hide overlay.
     */
    public List<String> getExpandedUuids() {
        return hiddenServices;
    }
    
    @Override
    protected void buildItem(BaseUploadService service, SortedMap items, String key) {
        View v = View.inflate(getActivity().getBaseContext(), R.layout.service_view, null); 
        
        v.setOnLongClickListener(listener);
        v.setTag(R.string.tag_uuid, key);
        v.setTag(R.string.tag_name1, service.getServiceName());
        // Sort key is the upper-cased service name, a dot, then the key; e.g. name "box" with key
        // "k1" gives "BOX.k1", so rows group by name and the key keeps equal names distinct.
        items.put(service.getServiceName().toUpperCase(Locale.getDefault()) + "." + key, v);
        
        QToggleButton tb = (QToggleButton) v.findViewById(R.id.serviceState);
        tb.setOnClickListener(listener);
        tb.setTag(R.string.tag_uuid, key);
        int count  = dataSource.getPendingCount(key);
        int unreadComments = dataSource.getAlertCount(key);
        
        ImageView st = (ImageView) v.findViewById(R.id.serviceViewLogo);
        st.setOnClickListener(listener);
        st.setImageDrawable(getResources().getDrawable(service.getUploadType()));
        st.setLongClickable(true);
        st.setOnLongClickListener(listener);
        st.setTag(R.string.tag_uuid, key);
        
        TextView tv = (TextView) v.findViewById(R.id.serviceCount);
        tv.setVisibility((count > 0) ? View.VISIBLE : View.INVISIBLE);
        tv.setText((count > 999) ? "..." : String.valueOf(count));
        
        ImageView alertButton = (ImageView) v.findViewById(R.id.serviceAlert);
        alertButton.setOnClickListener(listener);
        alertButton.setTag(R.string.tag_uuid, key);
        // At build time the alert group is shown only when hasAlerts is true; updateServiceView
        // later decides by the unread count instead.
        if (dataSource.hasAlerts(key)) {
            tv = (TextView) v.findViewById(R.id.serviceAlertCount);
            tv.setText(String.valueOf(unreadComments));
            View vg = v.findViewById(R.id.serviceAlertGroup);
            vg.setVisibility(View.VISIBLE);
        }
        
        tv = (TextView) v.findViewById(R.id.serviceName);
        tv.setText(preferences.getString(key + "." + getString(R.string.name), ""));
        tv.setTag(R.string.tag_uuid, key);
        tv.setClickable(true);
        tv.setLongClickable(true);
        tv.setOnLongClickListener(listener);
        tv.setOnTouchListener(listener);

        ImageButton ib = (ImageButton) v.findViewById(R.id.serviceSettings);
        ib.setOnClickListener(listener);
        // Rows whose key is in the expanded list are rebuilt with the hide overlay already
        // visible, so that state carries over a rebuild.
        if (getExpandedUuids().contains(key)) {
            v.findViewById(R.id.serviceHide).setVisibility(View.VISIBLE);
        }
        // save service key and class name
        ib.setTag(R.string.tag_uuid, key);
        ib.setTag(R.string.tag_pref, service.getServiceClass());
        
        ImageButton clearAlertsButton = (ImageButton) v.findViewById(R.id.serviceClearAlert);
        clearAlertsButton.setOnClickListener(listener);
        clearAlertsButton.setTag(R.string.tag_uuid, key);
        // Each clear button starts enabled only when there is something to clear, the same rule
        // updateServiceView applies on refresh.
        clearAlertsButton.setEnabled(unreadComments > 0);
        ImageButton clearPendingButton = (ImageButton) v.findViewById(R.id.serviceClearPending);
        clearPendingButton.setOnClickListener(listener);
        clearPendingButton.setTag(R.string.tag_uuid, key);
        clearPendingButton.setEnabled(count > 0);

    }

    @Override
    protected void arrangeItems(SortedMap items) {
        ViewGroup sl = (ViewGroup) getView().findViewById(R.id.ServiceList);
        // The container is cleared first so that a rebuild does not leave the old rows behind.
        sl.removeAllViews();
        itemCount = items.size();

        boolean dark = true;
        for (View v : (Collection<View>) items.values()) {
            Object tag = v.getTag(R.string.tag_uuid);
            viewsByKey.put(tag.toString(), v);
            v.findViewById(R.id.buttonRename).setTag(R.string.tag_uuid, tag);
            v.findViewById(R.id.buttonRename).setOnClickListener(listener);
            v.findViewById(R.id.buttonDelete).setTag(R.string.tag_uuid, tag);
            v.findViewById(R.id.buttonDelete).setOnClickListener(listener);
            v.setLongClickable(true);
            v.setOnLongClickListener(listener);

            // Rows alternate dark gray and black, starting dark, with a background set on both
            // branches.
            if (dark) {
                v.setBackgroundResource(R.color.list_dark_gray);
            } else {
                v.setBackgroundResource(android.R.color.black);
            }

            dark = !dark;
            sl.addView(v);
        }

    }

    @Override
    public void refresh(String... servicesId) {
        // A null or empty argument updates every arranged row; otherwise only the given keys, e.g.
        // refresh("k1") touches a single row.
        if (servicesId == null || servicesId.length == 0) {
            for (String key : (Set<String>) viewsByKey.keySet()) {
                updateServiceView((View) viewsByKey.get(key), key);
            }
        } else {
            for (String key : servicesId) {
                updateServiceView((View) viewsByKey.get(key), key);
            }
        }
    }

    
}
