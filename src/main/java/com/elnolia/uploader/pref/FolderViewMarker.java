/*
 * Empty package-private class with only a no-argument constructor and no members.
 */
package com.elnolia.uploader.pref;

class FolderViewMarker {
    FolderViewMarker() {
    }
}
