/*
 * Base fragment for lists of upload services or credentials, rebuilt from an ordered id list
 * stored as a JSON array in shared preferences. onCreateView gets the database and preferences and
 * inflates the shared layout, and onActivityCreated then runs the first updateView. Preferences
 * are therefore set before any update. updateView drops entries in sortedServices whose id is no
 * longer stored, creates an uploader by reflection for each new id and passes it to the subclass's
 * buildItem, then calls arrangeItems when something changed. viewsByKey maps a uuid to its card
 * view for the find methods.
 */
package com.elnolia.uploader.layout;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.db.AppPreferences;
import com.elnolia.uploader.db.GeotagDatabase;
import com.elnolia.uploader.services.BaseUploadService;
import com.elnolia.uploader.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class BaseViewBuilder extends Fragment {
    protected final String className = getClass().getName();
    /**
     * Fixed when the instance is created; it picks the preference key loadCredentialArray reads
     * and stops updateView from calling refresh.
     */
    protected final boolean credentialMode = (this instanceof CredentialViewBuilder);
    protected GeotagDatabase dataSource;
    protected int itemCount;
    protected Main listener;
    protected SharedPreferences preferences;
    /**
     * TreeMap keeps keys in natural string order, so arrangeItems always receives them sorted.
     */
    protected SortedMap sortedServices = new TreeMap();
    protected Map viewsByKey = new HashMap();

    public boolean isListEmpty() {
        return this.sortedServices.isEmpty();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        Logger.logDebug(this.className, "onCreateView");
        this.dataSource = GeotagDatabase.getInstance(getActivity().getApplicationContext());
        this.preferences = AppPreferences.getPreferences(getActivity().getApplicationContext());
        View retorno = inflater.inflate(R.layout.main_fragment, root, false);
        // Gives the root a fixed id: 1 for a ServiceViewBuilder, 2 for any other subclass.
        retorno.setId(this instanceof ServiceViewBuilder ? 1 : 2);
        return retorno;
    }

    /**
     * Finds the card from any view carrying the card's uuid under tag_uuid; a view without that
     * tag makes toString throw a NullPointerException.
     */
    public View findCard(View view) {
        return findCardByUuid(view.getTag(R.string.tag_uuid).toString());
    }

    public View findCardByUuid(String uuid) {
        return (View) this.viewsByKey.get(uuid);
    }

    protected JSONArray loadCredentialArray() {
        JSONArray retorno = new JSONArray();
        try {
            String value = this.preferences.getString(getString(this.credentialMode ? R.string.credentials : R.string.pref_services), "");
            // A missing key or empty string gives an empty array; malformed JSON also gives the
            // empty array, because the exception leaves retorno unchanged.
            retorno = !"".equals(value) ? new JSONArray(value) : retorno;
        } catch (JSONException e) {
        }
        return retorno;
    }

    public void setMainActivity(Main mainActivity) {
        Logger.logDebug(this.className, "setTeste");
        this.listener = mainActivity;
    }

    protected abstract void buildItem(BaseUploadService baseUploadService, SortedMap sortedMap, String str);

    protected abstract void arrangeItems(SortedMap sortedMap);

    public void updateView(String loginName, boolean forceUpdate) {
        JSONArray serviceArray = loadCredentialArray();
        String serialized = serviceArray.toString();
        // Iterating a copy of the keys lets the loop remove from sortedServices without a
        // ConcurrentModificationException.
        List<String> keysList = new ArrayList(this.sortedServices.keySet());
        StringBuilder array = new StringBuilder();
        boolean modified = false;
        for (String uuid : keysList) {
            // Collects every key seen before removal, space separated; the second loop searches
            // this text to tell ids already shown from new ones.
            array.append(uuid).append(' ');
            // keys carry a prefix before the first '.'; drop entries whose id is no longer stored
            if (!serialized.contains(uuid.substring(uuid.indexOf('.')+1))) {
                // Example: key "svc.abc" is kept while the stored text is ["abc","def"]. A key
                // with no '.' is tested whole, because indexOf gives -1 and +1 makes 0. The test
                // is a plain substring match on the JSON text.
                this.sortedServices.remove(uuid);
                modified = true;
            }
        }
        for (int i = 0; i < serviceArray.length(); i++) {
            String serviceUuid;
            try {
                serviceUuid = serviceArray.getString(i);
            } catch (JSONException e) {
                Logger.logError(this.className, "Error in JSON", e);
                continue;
            }
            if (serviceUuid.length() != 0) {
                // This is also a substring test, so id "abc" counts as shown when "svc.abc" was a
                // key; such ids are only refreshed, and only outside credential mode.
                if (array.indexOf(serviceUuid) != -1) {
                    if (!this.credentialMode) {
                        refresh(serviceUuid);
                    }
                } else {
                    BaseUploadService uploader;
                    try {
                        // The uploader class name is stored under "<id>.class". With none, the id
                        // is skipped but modified is still set, so arrangeItems runs.
                        String uploaderClassName = this.preferences.getString(serviceUuid + ".class", null);
                        if (uploaderClassName == null) {
                            modified = true;
                            continue;
                        }
                        // Needs a public no-arg constructor; any failure here is logged and the id
                        // is skipped.
                        uploader = (BaseUploadService) Class.forName(uploaderClassName).newInstance();
                    } catch (ClassNotFoundException e2) {
                        Logger.logDebug(this.className, "not found: " + this.preferences.getString(serviceUuid + ".class", "none"));
                        modified = true;
                        continue;
                    } catch (Exception e3) {
                        Logger.logDebug(this.className, "Error " + e3.toString() + ": " + this.preferences.getString(serviceUuid + ".class", "none"));
                        modified = true;
                        continue;
                    }
                    buildItem(uploader, this.sortedServices, serviceUuid);
                    modified = true;
                }
            }
        }
        // forceUpdate reruns arrangeItems even when nothing was added or removed.
        if (modified || forceUpdate) {
            arrangeItems(this.sortedServices);
        }
    }

    /**
     * Does nothing here; updateView calls it for ids already present in non-credential mode, so a
     * subclass overrides it to update existing cards.
     */
    public void refresh(String... uuids) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.logDebug(this.className, "onActivityCreated");
        super.onCreate(savedInstanceState);
        // Runs after onCreateView has set preferences, which loadCredentialArray reads.
        updateView(null, false);
    }
}
