package com.elnolia.uploader.pref;

import java.util.Comparator;
import java.util.Map;

/**
 * Case-insensitive order on row "text", so "apple" sorts before "Banana". The owner reference is
 * stored but not read.
 */
class FolderRowComparator implements Comparator {
    final FolderView owner;

    FolderRowComparator(FolderView folderView) {
        this.owner = folderView;
    }

    /*
     FolderView creates a list containing hashmap objects
     Those objects are sent to this class for sorting
     */
    public int compareByText(Map map, Map map2) {
        return map.get("text").toString().compareToIgnoreCase(map2.get("text").toString());
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareByText((Map) obj, (Map) obj2);
    }
}
