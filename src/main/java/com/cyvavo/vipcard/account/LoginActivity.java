/*
 * Hosts a LoginView as the whole screen and decides where a successful login goes, based on the
 * integer "come_from" extra. Values 100 and 101 start MainActivity and close this screen; any
 * other value returns RESULT_OK to the caller. On creation any saved account loses its token and
 * the login flag is cleared, so the app is logged out while this screen is up. For come_from 100
 * only, the first window focus change requests permissions and fetches the remote version. That
 * check either offers an update or, once per stored flag, runs RestartTask, which waits and then
 * asks the user to exit or continue.
 */
package com.cyvavo.vipcard.account;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.cyvavo.vipcard.DataManager;
import com.cyvavo.vipcard.MainActivity;
import com.cyvavo.vipcard.VipCardActivity;
import com.cyvavo.vipcard.model.TAccount;
import com.cyvavo.vipcard.model.TTipsVersion;
import com.cyvavo.vipcard.system.UpdateAsyncTask;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tencent.smtt.sdk.QbSdk;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import me.leefeng.promptlibrary.PromptButton;
import me.leefeng.promptlibrary.PromptButtonListener;
import me.leefeng.promptlibrary.PromptDialog;

import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class LoginActivity extends VipCardActivity {

    /**
     * Built in onCreate. The back button's visibility on it is also what onKeyDown reads to decide
     * how Back behaves.
     */
    private LoginView loginView = null;
    /**
     * Copy of the "come_from" intent extra, 0 when absent. Only 100 and 101 get special handling:
     * both hide the back button and lead on to MainActivity.
     */
    private int come_from = 0;
    /**
     * Guards onWindowFocusChanged so the permission request and version check run once per
     * activity instance, not on every focus change.
     */
    private boolean focused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginView = new LoginView(this, this, null);
        this.setContentView(loginView);
        come_from = getIntent().getIntExtra("come_from", 0);
        // Entry launches hide the back button. For example, come_from 101 hides it and come_from 0
        // shows it.
        if (come_from == 100 || come_from == 101)
            loginView.getBackButton().setVisibility(View.GONE);
        else
            loginView.getBackButton().setVisibility(View.VISIBLE);
        loginView.setOnLoginListener(new LoginView.OnLoginListener() {
            @Override
            public void onLogined() {
                // Same 100/101 test as for the back button. Entry launches open MainActivity with
                // prepare_loaded false; other launches hand the original intent back as the
                // result.
                if (come_from == 100 || come_from == 101) {
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    intent.putExtra("prepare_loaded", false);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = getIntent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        // The view above was already built, so it has already prefilled the form from the saved
        // user and type. Only the token and the login flags are cleared here, and nothing is
        // cleared when no account is saved.
        TAccount account = DataManager.Ins().loadAccount();
        if (account != null) {
            account.setToken("");
            DataManager.Ins().saveAccount(account);
            DataManager.Ins().setUserToken("");
            DataManager.Ins().setLogin(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the back button is hidden, Back moves the task to the background instead of
        // finishing. The login screen therefore stays alive rather than returning to a screen that
        // is not there.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (loginView.getBackButton().getVisibility() != View.VISIBLE) {
                this.moveTaskToBack(true);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only for come_from 100, not 101, and only on the first focus change. hasFocus is
        // not checked, so a loss of focus would count as well.
        if (!focused && come_from == 100) {
            focused = true;
            getPermissions();
            check_new_version();
        }
    }

    private void getPermissions() {
        RxPermissions rxPermissions = new RxPermissions(this);
        // The observer ignores the grant results and only prints an error, so a denied permission
        // changes nothing on this screen.
        rxPermissions
                .request(
                        Manifest.permission.INTERNET,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA)
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void check_new_version() {
        // The path is appended with no separator, so the host string must end in "/". The response
        // body is taken as the latest version string.
        String url = String.format("%s%s", DataManager.Ins().getHost(), "android/version.js");
        RequestParams params = new RequestParams(url);
        // Only a connect timeout is set. The error and cancel callbacks are empty, so a failed
        // check leaves the screen as it is.
        params.setConnectTimeout(5000);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String new_version) {
                try {
                    // A positive compareVersion result means the server version is newer than the
                    // installed one. The dialog then offers to cancel or to run UpdateAsyncTask
                    // with the new version.
                    if (UpdateAsyncTask.compareVersion(new_version, DataManager.getAppVersion(LoginActivity.this)) > 0) {
                        final PromptDialog dialog = new PromptDialog(LoginActivity.this);
                        dialog.showWarnAlert(
                                "发现新版本: V" + new_version + " 是否现在更新",
                                new PromptButton("取消", new PromptButtonListener() {
                                    @Override
                                    public void onClick(PromptButton promptButton) {
                                        dialog.dismiss();
                                    }
                                }),
                                new PromptButton("确定", new PromptButtonListener() {
                                    @Override
                                    public void onClick(PromptButton promptButton) {
                                        dialog.dismiss();
                                        UpdateAsyncTask updateAsyncTask = new UpdateAsyncTask(
                                                new_version,
                                                LoginActivity.this);
                                        updateAsyncTask
                                                .execute(0);
                                    }
                                })
                        );
                    } else {
                        // When no update is pending, the TTipsVersion row with id "1" records
                        // whether RestartTask has already run. A missing row is created with
                        // version "0.0" and the flag false, so a fresh database leads to exactly
                        // one run.
                        DbManager db = x.getDb(DataManager.Ins().getDaoConfig());
                        TTipsVersion tTipsVersion = db.selector(TTipsVersion.class).where("id", "=", "1").findFirst();
                        if (tTipsVersion == null) {
                            tTipsVersion = new TTipsVersion();
                            tTipsVersion.setId("1");
                            tTipsVersion.setVersion("0.0");
                            tTipsVersion.setX5install(false);
                            db.saveOrUpdate(tTipsVersion);
                        }
                        if (tTipsVersion.isX5install() == false) {
                            // The flag is saved as true right after the task starts, not when it
                            // finishes, so leaving the app during the wait still counts as done.
                            RestartTask restartTask = new RestartTask();
                            restartTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            tTipsVersion.setX5install(true);
                            db.saveOrUpdate(tTipsVersion);
                        }
                        db.close();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Shows a loading dialog, waits on a pool thread, then asks the user either to exit the
     * process or to keep using the app after a QbSdk pre-init.
     */
    private class RestartTask extends AsyncTask<Integer, Integer, Integer> {

        private PromptDialog dialog = null;

        public RestartTask() {
            // Created in the constructor so one dialog serves first for the loading state and then
            // for the closing alert.
            dialog = new PromptDialog(LoginActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.showLoading("正在下载资源请不要取消并等待...");
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                // The task does no other work than this 8000 ms sleep. An interrupt ends the wait
                // early and still returns 0.
                Thread.sleep(8000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            dialog.showWarnAlert(
                    "资源加载完成，需要重启APP才能正常工作！",
                    new PromptButton("确定退出", new PromptButtonListener() {
                        @Override
                        public void onClick(PromptButton promptButton) {
                            dialog.dismiss();
                            // Ends the whole process, so the next launch starts from scratch.
                            System.exit(0);
                        }
                    }),
                    new PromptButton("继续使用", new PromptButtonListener() {
                        @Override
                        public void onClick(PromptButton promptButton) {
                            dialog.dismiss();
                            try {
                                // Exceptions from QbSdk.preInit are ignored, so a failure only
                                // skips the pre-init.
                                QbSdk.preInit(getApplicationContext(), null);
                            } catch (Exception e) {
                            }
                        }
                    })
            );
        }
    }
}
