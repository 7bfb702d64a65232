// Stand-in for ShareSDK (a sign-in and share service that can't be had here): see README.md.
package cn.sharesdk.framework;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * A sign-in platform. The account signed in on this device for it (what the platform's own app
 * would hand over) lives in the SharedPreferences named "sharesdk_" + name, keys userId, userName,
 * userIcon and unionid; showUser authorises with it, or reports an error when there is none.
 */
public class Platform {
    public static final int ACTION_USER_INFOR = 8;

    public static class ShareParams {
    }

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public boolean isAuthValid() {
        return !db.isEmpty();
    }

    public void removeAccount(boolean removeCookie) {
        db.clear();
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void SSOSetting(boolean disable) {
    }

    public void showUser(String account) {
        SharedPreferences prefs = ShareSDK.activity.getSharedPreferences("sharesdk_" + name, 0);
        if (!prefs.contains("userId")) {
            if (listener != null) {
                listener.onError(this, ACTION_USER_INFOR, new Throwable("no " + name + " account signed in"));
            }
            return;
        }
        HashMap<String, Object> res = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            db.put(entry.getKey(), String.valueOf(entry.getValue()));
            res.put(entry.getKey(), entry.getValue());
        }
        if (listener != null) {
            listener.onComplete(this, ACTION_USER_INFOR, res);
        }
    }
}
