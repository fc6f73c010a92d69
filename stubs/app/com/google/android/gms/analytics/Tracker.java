/*
 * Stand-in for Google Analytics' Tracker (com.google.android.gms:play-services-analytics), which
 * the app can't reach here: it records and sends nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {
}
