// Stand-in for ShareSDK (a sign-in and share service that can't be had here): see README.md.
package cn.sharesdk.framework;

import android.app.Activity;

import java.util.HashMap;

public class ShareSDK {
    private static final HashMap<String, Platform> platforms = new HashMap<>();
    static Activity activity;

    public static synchronized Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            platform = new Platform(name);
            platforms.put(name, platform);
        }
        return platform;
    }

    public static void setActivity(Activity activity) {
        ShareSDK.activity = activity;
    }
}
