/*
 * Builds one row view per stored credential and lays the rows out in the list container. buildItem
 * inflates a row, tags it and its logo and name with the key, wires all clicks to the shared
 * listener and files the row in a sorted map. arrangeItems then adds the rows in sort-key order,
 * records each one in viewsByKey and copies the key onto the row's buttons.
 */
package com.elnolia.uploader.layout;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.BaseUploadService;

import java.util.Collection;
import java.util.Locale;
import java.util.SortedMap;

public class CredentialViewBuilder extends BaseViewBuilder {
    
    @Override
    protected void buildItem(BaseUploadService service, SortedMap items, String key) {
        View v = View.inflate(getActivity().getBaseContext(), R.layout.credential_view, null); 
        
        v.setTag(R.string.tag_uuid, key);
        v.setTag(R.string.tag_name1, service.getServiceName());
        v.setOnLongClickListener(listener);
        // Sort key is the upper-cased service name, a dot, then the key; e.g. name "box" with key
        // "k1" gives "BOX.k1", so rows group by service name and the key keeps equal names
        // distinct.
        items.put(service.getServiceName().toUpperCase(Locale.getDefault()) + "." + key, v);
        
        v.findViewById(R.id.buttonDelete).setOnClickListener(listener);
        v.findViewById(R.id.buttonRefresh).setOnClickListener(listener);
        v.findViewById(R.id.buttonRename).setOnClickListener(listener);

        ImageView st = (ImageView) v.findViewById(R.id.serviceViewLogo);
        st.setOnClickListener(listener);
        st.setImageDrawable(getResources().getDrawable(service.getUploadType()));
        st.setTag(R.string.tag_uuid, key);
        st.setLongClickable(true);
        st.setOnLongClickListener(listener);
        st.setOnTouchListener(listener);
        
        TextView tv = (TextView) v.findViewById(R.id.serviceName);
        tv.setTag(R.string.tag_uuid, key);
        // The shown name is read from preferences under the key, a dot and the name string,
        // falling back to an empty string when none is stored.
        tv.setText(preferences.getString(key + "." + getString(R.string.name), ""));
        tv.setClickable(true);
        tv.setLongClickable(true);
        tv.setOnLongClickListener(listener);
        tv.setOnTouchListener(listener);
        
    }

	@Override
	protected void arrangeItems(SortedMap items) {
	    
	    ViewGroup sl = (ViewGroup) getView().findViewById(R.id.ServiceList);
        // The container is cleared first so that a rebuild does not leave the previous rows in
        // place.
        sl.removeAllViews();
        itemCount = items.size();
        
        boolean dark = true;
        for (View v : (Collection<View>) items.values()) {
            Object tag = v.getTag(R.string.tag_uuid);
            viewsByKey.put(tag.toString(), v);
            v.findViewById(R.id.buttonRename).setTag(R.string.tag_uuid, tag);
            v.findViewById(R.id.buttonDelete).setTag(R.string.tag_uuid, tag);
            v.findViewById(R.id.buttonRefresh).setTag(R.string.tag_uuid, tag);
            // The logo carries the same key that buildItem set on the row, so this puts that key
            // back on the row itself.
            Object mainV = v.findViewById(R.id.serviceViewLogo).getTag(R.string.tag_uuid);
            v.setTag(R.string.tag_uuid, mainV);
            v.setLongClickable(true);
            
            // Only every other row, starting with the first, gets the dark background; the rows in
            // between keep the layout's default.
            if (dark) {
                v.setBackgroundResource(R.color.list_dark_gray);
            }
            
            dark = !dark;
            sl.addView(v);
        }
		
	}

}
