/*
 * Tells which of the app's processes is starting and switches the daemon library's keep-alive
 * service on or off. InitApplication looks up the current process name and, only in the ":watch"
 * process, registers MainWorkService as the daemon's work service; the main and ":work" processes
 * just log. StartKeepAliveServer records the start flag before launching MainWorkService, and
 * StopKeepAliveServer clears that flag before stopping all services.
 */
package com.cyvavo.vipcard.service;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.shihoo.daemon.DaemonEnv;
import com.shihoo.daemon.WatchProcessPrefHelper;

import java.util.List;

public class ApkHelper {
    /**
     * Finds the name by matching this process's pid in the running-process list. It returns null
     * when the activity service, the list or a match is missing, and InitApplication then takes
     * none of its branches.
     */
    private static String getProcessName(Context cxt) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    public static void InitApplication(Context context) {
        String procName = getProcessName(context);
        if ("com.cyvavo.vipcard".equals(procName)){
            Log.d("wsh-daemon","启动主进程");
        }else if("com.cyvavo.vipcard:work".equals(procName)){
            Log.d("wsh-daemon","启动了工作进程");
        }else if("com.cyvavo.vipcard:watch".equals(procName)){
            DaemonEnv.mWorkServiceClass = MainWorkService.class;
            Log.d("wsh-daemon","启动了看门狗进程");
        }
    }

    public static  void StartKeepAliveServer(Context context){
        try {
            WatchProcessPrefHelper.setIsStartSDaemon(context, true);
            DaemonEnv.startServiceSafely(context, MainWorkService.class ,false);
        }catch (Exception e){
        }
    }

    public static  void  StopKeepAliveServer(Context context){
        WatchProcessPrefHelper.setIsStartSDaemon(context, false);
        DaemonEnv.stopAllServices(context);
    }

}
