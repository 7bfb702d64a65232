// Stand-in for ShareSDK (a sign-in and share service that can't be had here): see README.md.
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * The authorised account's fields: userId, userName, userIcon and any other key such as unionid.
 */
public class PlatformDb {
    private final HashMap<String, String> values = new HashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    void put(String key, String value) {
        values.put(key, value);
    }

    void clear() {
        values.clear();
    }

    boolean isEmpty() {
        return values.isEmpty();
    }

    public String getUserId() {
        return get("userId");
    }

    public String getUserName() {
        return get("userName");
    }

    public String getUserIcon() {
        return get("userIcon");
    }
}
