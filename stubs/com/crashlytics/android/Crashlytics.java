package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the retired Fabric Crashlytics SDK, which no registry serves: only the one member
 * the app calls, writing to the Android log.
 */
public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
