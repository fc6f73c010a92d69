/*
 * Asks the owning UploaderService to schedule an upload when a WiFi network connects and its
 * network id is in the selected-network preference, or when that preference is empty. register and
 * unregister change the system registration only when the flag says it is needed.
 */
package com.elnolia.uploader.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.db.AppPreferences;
import com.elnolia.uploader.util.Logger;

class WifiReceiver extends BroadcastReceiver {
    final UploaderService service;
    private boolean registered = false;

    WifiReceiver(UploaderService service) {
        this.service = service;
    }

    public synchronized void register() {
        if (registered == false) {
            Logger.logVerbose(UploaderService.TAG, "Registering WiFiListener");
            service.registerReceiver(
                this,
                new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            );
            registered = true;
        }
    }

    public synchronized void unregister() {
        if (registered == true) {
            Logger.logVerbose(UploaderService.TAG, "Unregistering WiFiListener");
            service.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo netinfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // Other network types and disconnect events are ignored.
        if (netinfo != null && netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
            if (netinfo.isConnected()) {
                SharedPreferences prefs
                    = AppPreferences.getPreferences(service.getApplicationContext());
                // The default "" splits into one empty entry, so the loop runs once. With "3|7"
                // and current network id 7, the entries are "3" and "7", and only the second
                // schedules an upload.
                String selected = prefs.getString(
                    service.getString(R.string.pref_network_selected_wifi_list), "");
                // network ids are separated by a literal pipe character
                String[] wifis = selected.split("\\|");
                WifiManager wifi = (WifiManager)service.getSystemService(Context.WIFI_SERVICE);
                // The numeric id is turned into text so it can be compared with the split entries.
                String currentwifi = String.valueOf(wifi.getConnectionInfo().getNetworkId());
                for (String w : wifis) {
                    Logger.logVerbose(UploaderService.TAG, "Wifi=" + w + ", looking=" + currentwifi);
                    // Each matching entry schedules separately, so "7|7" schedules twice. An empty
                    // preference matches any network.
                    if (w.equals(currentwifi) || selected.isEmpty()) {
                        Logger.logDebug(UploaderService.TAG, "WifiListener: callUploader");
                        service.scheduleUpload();
                    }
                }
            }
        }
    }

}
