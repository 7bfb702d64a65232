/*
 * Keeps the app's process-wide state in one lazily created shared instance obtained through Ins():
 * the login flag and token, and the web view and JS bridge preloaded at launch. It also builds the
 * single xUtils database configuration behind the one-row account store. Static helpers read the
 * installed app's version and test whether another package is installed. Fixed strings supply the
 * web and API bases (each can be replaced by a system property), the database file name and the
 * client identifiers.
 */
package com.cyvavo.vipcard;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.handmark.pulltorefresh.library.PullToRefreshTbsWebView;
import com.cyvavo.vipcard.model.TAccount;
import com.cyvavo.vipcard.tabs.page.JsInterface;

import org.xutils.DbManager;
import org.xutils.x;

public class DataManager{

    /**
     * Created on the first Ins() call and reused afterwards; the constructor is private, so Ins()
     * is the only way to get an instance.
     */
    private static DataManager _Ins = null;
    /**
     * Both start empty and are only changed through the setters; the launch screen sets them after
     * checking the stored token against the API.
     */
    private boolean          login  = false;
    private String           token  = "";
    /**
     * Hold the web view and JS bridge built during the launch preload until a later caller fetches
     * them through the getters.
     */
    private PullToRefreshTbsWebView prepareLoadedView;
    private JsInterface       prepareLoadedJS;

    private DataManager(){

    }

    public static DataManager Ins(){
        if(_Ins == null){
            _Ins = new DataManager();

        }
        return _Ins;
    }

    /**
     * Built once by getDaoConfig() and shared by every x.getDb() call in this class and in the
     * launch screen.
     */
    private DbManager.DaoConfig daoConfig;

    public void init(Context context) {
        getDaoConfig();
    }

    /**
     * Each later call returns the same object, so the database name (from getFile()), version 2
     * and the listeners are fixed at first use.
     */
    public DbManager.DaoConfig getDaoConfig() {
        if (daoConfig == null) {
            daoConfig = new DbManager.DaoConfig()
                    .setAllowTransaction(true)
                    .setDbName(getFile())
                    .setDbVersion(2)
                    .setDbOpenListener(new DbManager.DbOpenListener() {

                        @Override
                        public void onDbOpened(DbManager db) {
                            // Write-ahead logging is switched on every time the database is
                            // opened.
                            db.getDatabase().enableWriteAheadLogging();
                        }

                    })
                    .setDbUpgradeListener(new DbManager.DbUpgradeListener() {

                        @Override
                        public void onUpgrade(DbManager db, int oldVersion, int newVersion) {

                        }

                    });


        }
        return daoConfig;
    }

    /**
     * Reads the single account row with id "1". A missing row is turned into an exception so that
     * it takes the same path as a read failure: a blank account with id "1", type 0, auto 0 and
     * empty user, password and token. The method never returns null.
     */
    public TAccount loadAccount() {
        TAccount result = null;
        try {
            DbManager db = x.getDb(Ins().getDaoConfig());
            result = db.selector(TAccount.class).where("id", "=", "1").findFirst();
            db.close();
            if(result == null) throw new Exception("没有发现登录信息");
        } catch (Exception e) {
            result = new TAccount();
            result.setId("1");
            result.setType(0);
            result.setUser("");
            result.setPassword("");
            result.setToken("");
            result.setAuto(0);
        }
        return result;
    }

    /**
     * Forces the id to "1" before saveOrUpdate, so any account passed in replaces the one stored
     * row rather than adding another. The id is changed even when saving then fails, and false is
     * returned for any exception.
     */
    public boolean saveAccount(TAccount account) {
        try {
            DbManager db = x.getDb(Ins().getDaoConfig());
            account.setId("1");
            db.saveOrUpdate(account);
            db.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public String getUserToken() {
        return token;
    }

    public void setUserToken(String token) {
        this.token = token;
    }


    /**
     * A null versionName comes out as the text "null" through String.format; "1.0" is returned
     * only when the package lookup throws.
     */
    public static String getAppVersion(Activity activity) {
        try {
            PackageInfo pi=activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return String.format("%s", pi.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "1.0";
    }

    /**
     * The GET_UNINSTALLED_PACKAGES flag also matches packages that were removed but kept their
     * data. Only NameNotFoundException is caught; any other exception reaches the caller.
     */
    public static boolean isApkAvilible(Context context, String packageName){
        try {
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }



    public PullToRefreshTbsWebView getPrepareLoadedView() {
        return prepareLoadedView;
    }

    public void setPrepareLoadedView(PullToRefreshTbsWebView prepareLoadedView) {
        this.prepareLoadedView = prepareLoadedView;
    }

    public JsInterface getPrepareLoadedJS() {
        return prepareLoadedJS;
    }

    public void setPrepareLoadedJS(JsInterface prepareLoadedJS) {
        this.prepareLoadedJS = prepareLoadedJS;
    }

    public String getClientAgent(){
        return "vipcard-android/1.0.0";
    }

    /**
     * The system property vipcard.host, when set, replaces the shop's web host; vipcard.api does
     * the same for the API.
     */
    public String getHost(){
        return System.getProperty("vipcard.host", "https://app.shop.example/");
    }

    public String getAndroidClient(){
        return "android_client";
    }

    /**
     * The default ends in "/" and callers append paths straight onto it, as in "%sv1/user_info",
     * so an override needs its own trailing slash.
     */
    public String getApi(){
        return System.getProperty("vipcard.api", "https://api.shop.example/");
    }



    public String getWXAppId(){
        return WX_APP_ID;
    }

    public String getFile(){
        return "vip_card.db";
    }
    public String getPath(){
        return "/sdcard";
    }

    private static final String WX_APP_ID = "YOUR_WX_APP_ID";

}
