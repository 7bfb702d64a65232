/*
 * Shows the app's version screen, with a back button, a link to the kernel tool page and a manual
 * update check. onCreate inflates the layout, and intiView wires the buttons and then starts a
 * silent version fetch that only changes the badge text. Both the silent fetch and the manual
 * check request the same version.js path under DataManager's host. Each treats the whole response
 * body as a version string and compares it with the installed version through
 * UpdateAsyncTask.compareVersion. Only the manual check shows dialogs and can start
 * UpdateAsyncTask.
 */
package com.cyvavo.vipcard.tabs.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyvavo.vipcard.DataManager;
import com.cyvavo.vipcard.R;
import com.cyvavo.vipcard.VipCardActivity;
import com.cyvavo.vipcard.system.UpdateAsyncTask;
import com.cyvavo.vipcard.views.BadgeTextView;

import me.leefeng.promptlibrary.PromptButton;
import me.leefeng.promptlibrary.PromptButtonListener;
import me.leefeng.promptlibrary.PromptDialog;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class AboutActivity extends VipCardActivity {

    /**
     * Badge on the update entry; its text becomes a single space when compareVersion returns a
     * positive value for the fetched version, and an empty string otherwise.
     */
    private BadgeTextView badgeTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Must run after setContentView, because every findViewById in intiView looks up views in
        // the layout inflated above.
        intiView();
    }

    private void intiView() {
        ImageButton btn = (ImageButton) findViewById(R.id.back_bt);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns RESULT_CANCELED together with the intent this activity was started with,
                // so a caller waiting in onActivityResult gets its own extras back.
                Intent intent = AboutActivity.this.getIntent();
                AboutActivity.this.setResult(RESULT_CANCELED, intent);
                AboutActivity.this.finish();
            }
        });

        badgeTextView = (BadgeTextView) findViewById(R.id.badge);
        // Starts empty so nothing is marked until get_new_version answers; a failed or cancelled
        // request leaves it that way.
        badgeTextView.setText("");
        TextView appV = (TextView) findViewById(R.id.version_tv);
        appV.setText(String.format("Version %s",DataManager.getAppVersion(this)));

        //内核工具
        this.findViewById(R.id.kernel_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // KernelActivity receives its page title through the "title" extra.
                Intent kernelIntent = new Intent(AboutActivity.this, KernelActivity.class);
                kernelIntent.putExtra("title", "内核工具");
                AboutActivity.this.startActivity(kernelIntent);
            }
        });

        this.findViewById(R.id.check_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check_new_version();
            }
        });

        // Runs once per onCreate and shows no dialog; only the badge reflects the result.
        get_new_version();
    }

    private void get_new_version() {
        // The response body is used as the version string itself, with no parsing or trimming
        // here.
        String requestURL = String.format("%sandroid/version.js", DataManager.Ins().getHost());
        RequestParams params = new RequestParams(requestURL);
        // Connect timeout of 5000 ms; a server that cannot be reached in that time ends in
        // onError, which does nothing here.
        params.setConnectTimeout(5 * 1000);
        //获取
        x.http().get(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                try {
                    // A positive result marks the badge, and zero or negative clears it; an
                    // exception thrown by the comparison is caught and leaves the badge as it was.
                    if (UpdateAsyncTask.compareVersion(result, DataManager.getAppVersion(AboutActivity.this)) > 0) {
                        badgeTextView.setText(" ");
                    } else {
                        badgeTextView.setText("");
                    }
                } catch (Exception ex) {}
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

    private void check_new_version() {
        String requestURL = String.format("%sandroid/version.js", DataManager.Ins().getHost());
        RequestParams params = new RequestParams(requestURL);
        params.setConnectTimeout(5 * 1000);
        //展示等待
        final PromptDialog dialog = new PromptDialog(this);
        // The same dialog object is reused by the callbacks below: it shows loading first, then
        // the update alert, the success message or the error message.
        dialog.showLoading("获取新版本...");

        //获取
        x.http().get(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(final String new_version) {
                try {
                    if (UpdateAsyncTask.compareVersion(new_version, DataManager.getAppVersion(AboutActivity.this)) > 0) {
                        // The alert shows the fetched string after "V"; the cancel button only
                        // dismisses, while the confirm button dismisses and then hands the fetched
                        // version to UpdateAsyncTask.
                        dialog.showWarnAlert(String.format("发现新版本: V%s 是否现在更新", new_version), new PromptButton("取消", new PromptButtonListener() {
                                    @Override
                                    public void onClick(PromptButton promptButton) {
                                        dialog.dismiss();
                                    }
                                }
                                ),
                                new PromptButton("确定", new PromptButtonListener() {
                                    @Override
                                    public void onClick(PromptButton promptButton) {
                                        dialog.dismiss();
                                        // UpdateAsyncTask gets the fetched version and this
                                        // activity; the 0 is the single argument passed to
                                        // execute.
                                        new UpdateAsyncTask(new_version, AboutActivity.this).execute(0);
                                    }
                                }));

                    } else {
                        dialog.showSuccess("已是最新版本!");
                    }
                } catch (Exception ex) {}
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network failures, including the 5 second connect timeout, replace the loading
                // state with an error message; onCancelled leaves the dialog unchanged.
                dialog.showError("获取新版本异常");
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
