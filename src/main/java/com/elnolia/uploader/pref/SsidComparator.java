/*
 * Orders WifiConfiguration entries alphabetically by their SSID string. compare casts both
 * arguments, so any other element type throws ClassCastException.
 */
package com.elnolia.uploader.pref;

import android.net.wifi.WifiConfiguration;

import java.util.Comparator;

class SsidComparator implements Comparator {
	final ListPreferenceMultiSelect listPreference;

	SsidComparator(ListPreferenceMultiSelect listPreference) {
		this.listPreference = listPreference;
	}

	public int compareSsid(WifiConfiguration configuration,
			WifiConfiguration configuration2) {
		return configuration.SSID.compareTo(configuration2.SSID);
	}

	@Override
	public int compare(Object obj, Object obj1) {
		return compareSsid((WifiConfiguration) obj, (WifiConfiguration) obj1);
	}
}
