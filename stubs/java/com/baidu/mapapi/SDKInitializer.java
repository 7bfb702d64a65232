// Stand-in for the Baidu map SDK (a map renderer that can't be had here): see README.md. The app
// only starts it, so starting it does nothing.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context context) {
    }
}
