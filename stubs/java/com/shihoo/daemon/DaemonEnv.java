// Stand-in for the keep-alive daemon library (not served by the registry): see README.md.
package com.shihoo.daemon;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Starts the work service and remembers it, so that stopAllServices can stop it again.
 */
public class DaemonEnv {
    public static Class<? extends Service> mWorkServiceClass;
    private static final Set<Class<? extends Service>> started = new LinkedHashSet<>();

    public static void startServiceSafely(Context context, Class<? extends Service> serviceClass, boolean isNeedStop) {
        try {
            context.startService(new Intent(context, serviceClass));
            started.add(serviceClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopAllServices(Context context) {
        if (mWorkServiceClass != null) {
            started.add(mWorkServiceClass);
        }
        for (Class<? extends Service> serviceClass : started) {
            context.stopService(new Intent(context, serviceClass));
        }
        started.clear();
    }
}
