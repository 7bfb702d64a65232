/*
 * Opens the address from the "url" extra in a pull-to-refresh web view and attaches a JavaScript
 * bridge whose callbacks open further pages, login, payment, SSO, other apps and sharing. The
 * first onResume schedules a refresh. The first refresh loads the address and each later one
 * reloads the current page. A child activity returning RESULT_OK triggers another refresh, and
 * this activity returns RESULT_OK when left from a page whose address contains "appsetting", so
 * the caller can refresh too. The flags pageFinished and focused link the client callbacks,
 * onResume and the SSO callback.
 */
package com.cyvavo.vipcard.tabs.page;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshTbsWebView;
import com.cyvavo.vipcard.DataManager;
import com.cyvavo.vipcard.R;
import com.cyvavo.vipcard.VipCardActivity;
import com.cyvavo.vipcard.views.TbsWebViewSetter;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
public class NextPageActivity extends VipCardActivity {
    private PullToRefreshTbsWebView webView = null;
    // False while a load runs and true after onPageFinished; onResume and onActivityResult read or
    // reset it.
    private boolean pageFinished = false;
    // False until the first onResume and again after an SSO request, so the next onResume
    // schedules a refresh.
    private boolean focused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_next_page);
        intiView();
    }

    private void intiView() {
        // Read once and captured by the refresh listener for its first load only.
        final String url = getIntent().getStringExtra("url");

        webView = (PullToRefreshTbsWebView) findViewById(R.id.PullToRefreshTbsWebView);
        final ILoadingLayout headLabels = webView.getLoadingLayoutProxy(true, false);
        headLabels.setPullLabel("下拉刷新");
        headLabels.setRefreshingLabel("加载中...");
        headLabels.setReleaseLabel("松开刷新");
        headLabels.setLastUpdatedLabel("刚刚");
        webView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
            // Kept per listener instance: 0 before the first refresh and 1 after it.
            private int loaded = 0;

            @Override
            public void onRefresh(PullToRefreshBase<WebView> refreshView) {
                // Cleared so that onResume will not stop the load that is about to start.
                pageFinished = false;
                // first refresh loads the start url, later ones reload the current page
                if (0 == loaded) {
                    webView.getRefreshableView().loadUrl(url);
                    loaded = 1;
                } else {
                    webView.getRefreshableView().reload();
                }
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                // Records the refresh time, for example a refresh at 09:30:00 ends the label with
                // "09:30:00".
                String label = "最后刷新时间：" + simpleDateFormat.format(new Date());
                headLabels.setLastUpdatedLabel(label);
            }
        });
        webView.getRefreshableView().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Ends the spinner for both user pulls and programmatic setRefreshing calls.
                webView.onRefreshComplete();

                // Pulling is disabled after the first finished page, so later refreshes come only
                // from setRefreshing in onResume or onActivityResult.
                if (webView.getCurrentMode() != PullToRefreshBase.Mode.DISABLED) {
                    webView.setMode(PullToRefreshBase.Mode.DISABLED);
                }

                pageFinished = true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // A failed load also ends the spinner, so the header does not stay stuck
                // refreshing.
                webView.onRefreshComplete();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // The bridge gets two listeners: the first handles navigation, login, payment and SSO
        // requests from the page, the second handles sharing and saving images. Most callbacks
        // forward to a static JsInterface helper with this activity as the context.
        TbsWebViewSetter.setAll(NextPageActivity.this, webView.getRefreshableView(),new JsInterface(new IJsInterfaceListenner() {
                    @Override
                    public void onGotoNext(String nextUrl) {
                        JsInterface.OpenNextPage(NextPageActivity.this, nextUrl);
                    }

                    @Override
                    public void onGotoWeb(String webUrl) {
                        JsInterface.OpenWebPage(NextPageActivity.this, webUrl);
                    }

                    @Override
                    public void onGotoBack(final boolean refresh) {
                        // Posted to the UI thread because bridge callbacks may arrive on another
                        // thread, and goBack touches the web view and may finish the activity.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                goBack(refresh);
                            }
                        });
                    }

                    @Override
                    public void OnGotoTaobao(String url) {
                        JsInterface.OpenTaobao(NextPageActivity.this, url);
                    }

                    @Override
                    public void OnGtotoAPP(String url) {
                        JsInterface.OpenOtherApp(NextPageActivity.this, url);
                    }

                    @Override
                    public void OnGotoLogin() {
                        JsInterface.OpenLoginPage(NextPageActivity.this);
                    }

                    @Override
                    public void OnGotoPay(String orderInfo) {
                        JsInterface.OpenPay(NextPageActivity.this, orderInfo);
                    }

                    @Override
                    public void OnGotoSSO(String url) {
                        JsInterface.OpenSSO(NextPageActivity.this, new ISSOListenner() {
                            @Override
                            public void OnSuccess() {
                                Toast.makeText(NextPageActivity.this, "授权成功", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void OnFailure() {
                                Toast.makeText(NextPageActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
                            }
                        }, url);
                        // Clearing focused makes the next onResume schedule a refresh again; since
                        // loaded is already 1, that refresh reloads the current page, for example
                        // when returning from the SSO flow.
                        focused = false;
                    }
                }, new IShareListenner() {
                    @Override
                    public void OnShareToWX(String[] images, String tjy, String pl) {
                        JsInterface.ShareToWeChar(NextPageActivity.this, images, tjy, pl);
                    }

                    @Override
                    public void OnSaveToFile(String[] images) {
                        JsInterface.SaveImages(NextPageActivity.this, images);
                    }

                    @Override
                    public void OnShareToFriends(String image, String tjy, String pl) {
                        JsInterface.ShareToFriend(NextPageActivity.this, image, tjy, pl);
                    }

                    @Override
                    public void OnShareToLink(String name, String url) {
                        // Builds an in-app route from the host and the page's path: host "H/" and
                        // url "p" give "H/#/p".
                        String link = String.format("%s#/%s", DataManager.Ins().getHost(), url);
                        JsInterface.ShareLinkToWeChar(NextPageActivity.this, name, link);
                    }
                }
        ));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Ends a spinner left running from before the pause.
        if (webView.isRefreshing()) {
            webView.onRefreshComplete();
        }

        // Runs on the first resume and again after an SSO request has cleared focused; the 400 ms
        // delay posts setRefreshing, which drives the refresh listener.
        if (!focused && webView != null) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.setRefreshing();
                }
            }, 400);
            focused = true;
        }

        // Once a page has finished and the initial refresh is done, a resume stops any load still
        // running in the background.
        if (focused && pageFinished && webView != null) {
            webView.getRefreshableView().stopLoading();
        }
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // The web view is emptied and destroyed before super.onDestroy.
            webView.getRefreshableView().removeAllViews();
            webView.getRefreshableView().destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // leaving the settings page asks the caller to refresh
            String currentUrl = webView.getRefreshableView().getUrl();
            if (currentUrl != null && currentUrl.indexOf("appsetting") != -1) {
                goBack(true);
            } else {
                goBack(false);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goBack(boolean refresh) {
        // The refresh flag only matters when the activity actually finishes; while the web view
        // can go back, it steps back and the flag is ignored.
        if (webView != null && webView.getRefreshableView().canGoBack()) {
            webView.getRefreshableView().goBack();
        } else {
            if (refresh)
                setResult(RESULT_OK);
            else
                setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child returning RESULT_OK, whatever its requestCode, schedules a refresh; because
        // loaded is already 1, this reloads the current page instead of the start address.
        if (resultCode == RESULT_OK) {
            if (webView != null) {
                // Cleared before the reload so onResume does not treat the old page as finished.
                pageFinished = false;
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.setRefreshing();
                    }
                }, 400);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
