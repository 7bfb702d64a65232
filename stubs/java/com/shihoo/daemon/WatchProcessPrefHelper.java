// Stand-in for the keep-alive daemon library (not served by the registry): see README.md.
package com.shihoo.daemon;

import android.content.Context;

public class WatchProcessPrefHelper {
    static final String PREFS = "watch_process";
    static final String KEY_START = "is_start_daemon";

    public static void setIsStartSDaemon(Context context, boolean start) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_START, start).apply();
    }
}
