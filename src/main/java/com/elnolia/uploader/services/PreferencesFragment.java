package com.elnolia.uploader.services;

/**
 * The service settings base under the name the Flickr settings use.
 */
public abstract class PreferencesFragment extends ServicePreferences {
}
