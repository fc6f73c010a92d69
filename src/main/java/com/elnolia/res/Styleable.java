package com.elnolia.res;

import com.elnolia.freeuploader.R;

/**
 * Attribute arrays read by the custom preferences.
 */
public final class Styleable {
    /** Index 0: the summary entries (android:entries) */
    public static final int[] SliderPreference = R.styleable.SliderPreference;

    private Styleable() {
    }
}
