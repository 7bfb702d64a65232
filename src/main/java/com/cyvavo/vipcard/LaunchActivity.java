/*
 * Runs the app's splash screen: it performs one-time startup work on a background thread, then
 * opens either the main screen or the login screen. After the window first gains focus, a
 * Launch4Load runnable starts library setup, the database rows, a token check against the API and
 * a preload of the shop page. These steps run in order, and each message sent between them is
 * followed by a 100 ms pause. The preload itself runs on the UI thread through a Handler. The
 * worker then polls a volatile flag that the web view callbacks set when the page finishes or
 * fails. The login flag stored in DataManager decides which activity starts next, and the preload
 * result is passed along as an extra.
 */
package com.cyvavo.vipcard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.handmark.pulltorefresh.library.PullToRefreshTbsWebView;
import com.cyvavo.vipcard.account.LoginActivity;
import com.cyvavo.vipcard.entity.BaseEntity;
import com.cyvavo.vipcard.model.TAccount;
import com.cyvavo.vipcard.model.TTipsVersion;
import com.cyvavo.vipcard.model.TVersion;
import com.cyvavo.vipcard.tabs.page.JsInterface;
import com.cyvavo.vipcard.views.TbsWebViewSetter;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.xutils.DbManager;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.List;

@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
public class LaunchActivity extends Activity {

    private boolean focused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launcher tap that only brings an existing task to the front ends here without starting
        // the splash screen a second time.
        if (getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        // If a task whose base activity is MainActivity is already running, the splash screen
        // closes at once instead of running startup again.
        if (isExsitActivity(getApplicationContext(), MainActivity.class)) {
            finish();
            return;
        }

        // Clears the web view caches before the page preload runs.
        QbSdk.clearAllWebViewCache(this, true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_launch);
        VipCardActivity.setStatusBarStyle(this, Color.parseColor("#252525"), false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The focused guard starts the loader only on the first focus change. Posting with a 100
        // ms delay lets the layout, including bg_box used by the preload, exist before the work
        // begins.
        if (focused == false) {
            TextView textView = (TextView) findViewById(R.id.textView);
            textView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Launch4Load()).start();
                }
            }, 100);
            focused = true;
        }
    }

    // Returns false when the class does not resolve to an activity. Otherwise it returns true only
    // if one of up to 50 running tasks has that component as its base activity.
    public boolean isExsitActivity(Context context, Class<?> cacheActivity) {
        Intent activity = new Intent(context, cacheActivity);
        ComponentName componentName = activity.resolveActivity(context.getPackageManager());
        if (componentName == null) return false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(50);
        for (ActivityManager.RunningTaskInfo info : tasks) {
            if(info.baseActivity.equals(componentName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private class Launch4Load implements Runnable {

        /**
         * Launch4Load is constructed inside the posted runnable on the main thread, so this
         * Handler binds to the main looper. Its cases therefore run on the UI thread even though
         * send() is called from the worker.
         */
        private Handler _Message = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // 预加载相关
                    case Msg_Prepare_Load:
                        prepare_load_mall();
                        break;
                    case Msg_Init_End:
                        // The login flag is set only by init_login, so a failed or skipped token
                        // check sends the user to LoginActivity.
                        if (DataManager.Ins().isLogin()) {
                            Intent intent = new Intent();
                            intent.setClass(LaunchActivity.this, MainActivity.class);
                            // true only if the preload page finished with no earlier error.
                            intent.putExtra("prepare_loaded", prepare_loaded_state);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(LaunchActivity.this, LoginActivity.class);
                            intent.putExtra("come_from", 100);
                            startActivity(intent);
                        }
                        // Passing 0 and 0 removes the transition animation, and finish() takes the
                        // splash screen out of the back stack.
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                }
            }

        };

        @Override
        public void run() {
            // Start Launch Message
            send(Msg_Init_Start, 100);
            init_libs();
            init_database();
            init_login();
            send(Msg_Prepare_Load, 100);
            wait_for_end();
            send(Msg_Init_End, 100);
        }

        /**
         * Initialises the Baidu map SDK and registers the WeChat app id. Any exception is ignored
         * so that startup goes on.
         */
        private void init_libs() {
            try {
                SDKInitializer.initialize(getApplicationContext());
                IWXAPI api = WXAPIFactory.createWXAPI(getApplicationContext(), DataManager.Ins().getWXAppId(), false);
                api.registerApp(DataManager.Ins().getWXAppId());
            } catch (Exception e) {
            }
        }

        /**
         * The TVersion row is written with version 1 on every launch. The TTipsVersion row is
         * created only when missing, using the current app version and x5install false, so later
         * launches keep whatever values are already stored. A failure skips the rest of this step
         * silently.
         */
        private void init_database() {
            try {
                DbManager db = x.getDb(DataManager.Ins().getDaoConfig());

                TVersion version = db.selector(TVersion.class).where("id", "=", "1").findFirst();
                if (version == null) {
                    version = new TVersion();
                    version.setId("1");
                }
                version.setVersion(1);
                db.saveOrUpdate(version);

                TTipsVersion tipsVersion = db.selector(TTipsVersion.class).where("id", "=", "1").findFirst();
                if (tipsVersion == null) {
                    tipsVersion = new TTipsVersion();
                    tipsVersion.setId("1");
                    tipsVersion.setVersion(DataManager.getAppVersion(LaunchActivity.this));
                    tipsVersion.setX5install(false);
                    db.saveOrUpdate(tipsVersion);
                }

                db.close();
            } catch (Exception e) {
            }
        }

        /**
         * The stored token is sent in the auth header to user_info with a 5 s read timeout, and a
         * response code of 0 counts as valid. An exception leaves the login flag and token as they
         * were, and the method returns false.
         */
        private boolean init_login() {
            try {
                TAccount account = DataManager.Ins().loadAccount();
                if (account.canSetLogined()) {
                    RequestParams params = new RequestParams(String.format("%sv1/user_info", DataManager.Ins().getApi()));
                    params.addHeader("auth", account.getToken());
                    params.setReadTimeout(5000);
                    BaseEntity result = x.http().getSync(params, BaseEntity.class);
                    if (result.getCode() != 0) {
                        DataManager.Ins().setUserToken("");
                        DataManager.Ins().setLogin(false);
                        return false;
                    } else {
                        DataManager.Ins().setUserToken(account.getToken());
                        DataManager.Ins().setLogin(true);
                        return true;
                    }
                } else {
                    DataManager.Ins().setUserToken("");
                    DataManager.Ins().setLogin(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return false;
        }

        /**
         * Msg_Init_Start has no case in the handler, so it produces only the pause in send().
         */
        public static final int Msg_Init_Start = 12345;
        public static final int Msg_Init_End = 12346;
        public static final int Msg_Prepare_Load = 12347;
        /**
         * Written by the web view callbacks on the UI thread and read on the worker thread.
         * volatile makes the worker's polling loop see the change.
         */
        private volatile boolean prepare_loaded_state = false;
        private volatile boolean prepare_loaded_finish = false;

        /**
         * Runs on the UI thread through Msg_Prepare_Load. The web view and a new JsInterface are
         * stored in DataManager before loading, so they are still reachable after this view is
         * removed from bg_box.
         */
        private void prepare_load_mall() {
            final LinearLayout layout = (LinearLayout) findViewById(R.id.bg_box);
            final PullToRefreshTbsWebView mWebView = new PullToRefreshTbsWebView(LaunchActivity.this);
            DataManager.Ins().setPrepareLoadedView(mWebView);
            DataManager.Ins().setPrepareLoadedJS(new JsInterface());
            TbsWebViewSetter.setAll(LaunchActivity.this, mWebView.getRefreshableView(), DataManager.Ins().getPrepareLoadedJS());

            mWebView.getRefreshableView().setWebViewClient(new WebViewClient(){
                @Override
                public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                    super.onPageStarted(webView, s, bitmap);
                }

                @Override
                public void onPageFinished(WebView webView, String s) {
                    super.onPageFinished(webView, s);
                    try {
                        layout.removeView(mWebView);
                    } catch (Exception e) {

                    }
                    // Set on the UI thread. The handler reads it there when building the next
                    // intent. A page that failed before it finished stays failed.
                    if (!prepare_loaded_finish) prepare_loaded_state = true;
                    prepare_loaded_finish = true;
                }

                @Override
                public void onReceivedError(WebView webView, int i, String s, String s1) {
                    super.onReceivedError(webView, i, s, s1);
                    try {
                        layout.removeView(mWebView);
                    } catch (Exception e) {

                    }
                    prepare_loaded_state = false;
                    prepare_loaded_finish = true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String s) {

                    return super.shouldOverrideUrlLoading(webView, s);
                }
            });
            // The view has to be attached to the layout while it loads. Both callbacks detach it
            // again once the load ends.
            layout.addView(mWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // The millisecond timestamp makes every request URL different. For example, at time
            // 12345 the host is followed by "#/?_t=12345".
            mWebView.getRefreshableView().loadUrl(
                    String.format("%s#/?_t=%d", DataManager.Ins().getHost(), System.currentTimeMillis())
            );
        }

        private void wait_for_end() {
            // Checks every 200 ms. Only onPageFinished or onReceivedError sets
            // prepare_loaded_finish, so the loop ends only after the page has reported one of
            // these.
            while (prepare_loaded_finish == false) {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {

                }
            }
        }

        /**
         * The sleep runs on the calling worker thread after the message is queued, which spaces
         * the startup steps apart by the given delay in milliseconds. Interruptions are swallowed.
         */
        private void send(int message, int delay) {
            try {
                Message msg = _Message.obtainMessage(message);
                _Message.sendMessage(msg);
                Thread.sleep(delay);
            } catch (Exception e) {

            }
        }
    }
}
