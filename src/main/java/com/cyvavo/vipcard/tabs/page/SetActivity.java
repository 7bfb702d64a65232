/*
 * A settings screen with rows for logout, about, clearing the web view cache and changing the
 * password, plus a badge that a version check updates. Each row either finishes the activity with
 * a result code for the caller or starts another activity for a result. While the view is built,
 * it requests a version file from the server and marks the badge when the server's version
 * compares greater than the installed one.
 */
package com.cyvavo.vipcard.tabs.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.cyvavo.vipcard.DataManager;
import com.cyvavo.vipcard.R;
import com.cyvavo.vipcard.VipCardActivity;
import com.cyvavo.vipcard.system.UpdateAsyncTask;
import com.cyvavo.vipcard.views.BadgeTextView;
import com.tencent.smtt.sdk.QbSdk;

import me.leefeng.promptlibrary.PromptDialog;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class SetActivity extends VipCardActivity {

    /**
     * Its text starts as "" and changes to " " only when the version check reports a newer
     * release.
     */
    private BadgeTextView badgeTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        intiView();
    }

    private void intiView() {
        ((ImageButton) findViewById(R.id.back_bt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                // Returns RESULT_CANCELED, with the intent that started this activity passed back
                // as the data.
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        badgeTextView = (BadgeTextView)findViewById(R.id.badge);
        badgeTextView.setText("");

        findViewById(R.id.logout_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                // Returns the custom result code 886 from the logout row; this screen only
                // finishes, and acting on the code is left to the caller.
                setResult(886, intent);
                finish();
            }
        });

        findViewById(R.id.about_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SetActivity.this, AboutActivity.class);
                // Opens AboutActivity with request code 106.
                startActivityForResult(intent, 106);
            }
        });

        findViewById(R.id.clear_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final PromptDialog promptDialog = new PromptDialog(SetActivity.this);
                promptDialog.showLoading("清除缓存...");
                // Clears the web view cache through the QbSdk library, while the loading dialog is
                // shown.
                QbSdk.clearAllWebViewCache(SetActivity.this, true);
                // The success message appears after a fixed 1500 ms delay, not at the moment
                // clearing completes.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        promptDialog.showSuccess("清除完毕");
                    }
                }, 1500);
            }
        });

        findViewById(R.id.changepwd_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SetActivity.this, PersonInfoActivity.class);
                // The address is the host, then "#/", then the route that AddT2Uri returns for
                // "changepsw"; PersonInfoActivity reloads that address on each refresh.
                intent.putExtra("url", String.format("%s#/%s", DataManager.Ins().getHost(), JsInterface.AddT2Uri("changepsw")));
                startActivityForResult(intent, 107);
            }
        });
        check_new_version();
    }

    private void check_new_version(){
        // The host is joined directly, so it needs a trailing separator: "H/" gives
        // "H/android/version.js".
        String requestUrl = DataManager.Ins().getHost() + "android/version.js";

        RequestParams params = new RequestParams(requestUrl);
        // A 5000 ms connect timeout; no retry follows a failure.
        params.setConnectTimeout(5000);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                try{
                    // The raw response body is passed as the remote version; any exception while
                    // comparing is caught and leaves the badge as it was.
                    int remote = UpdateAsyncTask.compareVersion(s, DataManager.getAppVersion(SetActivity.this));
                    // a non-empty badge text marks a newer version on the server
                    if(remote > 0) {
                        badgeTextView.setText(" ");
                    }
                    else
                        badgeTextView.setText("");
                }catch (Exception e){
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {

            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
}
