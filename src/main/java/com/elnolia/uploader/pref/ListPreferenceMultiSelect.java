package com.elnolia.uploader.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Multiple choice of the configured Wi-Fi networks, sorted by SSID. The value is the chosen
 * network ids joined by "|".
 */
public class ListPreferenceMultiSelect extends ListPreference {
    private boolean[] checked;

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        networks = networks == null ? new ArrayList<WifiConfiguration>() : new ArrayList<WifiConfiguration>(networks);
        Collections.sort(networks, new SsidComparator(this));
        CharSequence[] entries = new CharSequence[networks.size()];
        CharSequence[] values = new CharSequence[networks.size()];
        List<String> selected = Arrays.asList(getValue() == null ? new String[0] : getValue().split("\\|"));
        checked = new boolean[networks.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = networks.get(i).SSID.replace("\"", "");
            values[i] = String.valueOf(networks.get(i).networkId);
            checked[i] = selected.contains(values[i].toString());
        }
        setEntries(entries);
        setEntryValues(values);
        builder.setMultiChoiceItems(entries, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && checked != null) {
            List<CharSequence> chosen = new ArrayList<CharSequence>();
            for (int i = 0; i < checked.length; i++) {
                if (checked[i]) {
                    chosen.add(getEntryValues()[i]);
                }
            }
            String value = TextUtils.join("|", chosen);
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }
}
