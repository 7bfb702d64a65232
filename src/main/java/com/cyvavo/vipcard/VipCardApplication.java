/*
 * Sets up the process once: xUtils first, then DataManager, then ApkHelper.
 */
package com.cyvavo.vipcard;

import android.app.Application;

import com.cyvavo.vipcard.service.ApkHelper;

import org.xutils.x;

public class VipCardApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // x.getDb and x.http need the application first.
        x.Ext.init(this);
        DataManager.Ins().init(this);
        ApkHelper.InitApplication(this);
    }
}
