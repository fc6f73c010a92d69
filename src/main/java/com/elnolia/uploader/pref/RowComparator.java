/*
 * Orders FolderBrowserFragment's row maps by their "text" values, ignoring case, so "apple" sorts
 * before "Banana".
 */
package com.elnolia.uploader.pref;

import java.util.Comparator;
import java.util.Map;

class RowComparator implements Comparator {
    final FolderBrowserFragment owner;

    RowComparator(FolderBrowserFragment folderBrowserFragment) {
        this.owner = folderBrowserFragment;
    }

    public int compareByText(Map map, Map map2) {
        return map.get("text").toString().compareToIgnoreCase(map2.get("text").toString());
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareByText((Map) obj, (Map) obj2);
    }
}
