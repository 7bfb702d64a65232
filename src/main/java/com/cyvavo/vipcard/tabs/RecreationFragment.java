/*
 * Hosts a pull-to-refresh X5 web view showing the host's recreation route and passes the page's
 * JavaScript requests to the JsInterface helpers. The view tree is inflated once and reused. The
 * first onResume, and the first one after an SSO call, schedules a delayed refresh whose listener
 * reloads the page with a fresh timestamp. A finished load disables pulling and sets pageFinished,
 * which onResume uses to stop any further loading. Through ITabPage, the activity can send back
 * presses into the page's history and obtain the inner web view.
 */
package com.cyvavo.vipcard.tabs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshTbsWebView;
import com.cyvavo.vipcard.DataManager;
import com.cyvavo.vipcard.R;
import com.cyvavo.vipcard.tabs.page.IJsInterfaceListenner;
import com.cyvavo.vipcard.tabs.page.ISSOListenner;
import com.cyvavo.vipcard.tabs.page.JsInterface;
import com.cyvavo.vipcard.views.TbsWebViewSetter;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecreationFragment extends Fragment implements ITabPage {

    /**
     * Kept across view recreation, so the loaded page is not lost when the fragment's view is
     * rebuilt.
     */
    private View rootView = null;
    private PullToRefreshTbsWebView webView = null;
    /**
     * False while a refresh is loading and true after onPageFinished; onResume checks it before
     * calling stopLoading.
     */
    private boolean pageFinished = false;
    /**
     * Controls the automatic refresh in onResume: false schedules one. OnGotoSSO clears it to
     * force another.
     */
    private boolean focused = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.activity_recreation, null);
            initView(inflater, rootView);
        }
        // The cached root can still be attached to the previous container, and adding a view that
        // already has a parent throws, so it is removed from that parent first.
        ViewGroup p = (ViewGroup)rootView.getParent();
        if (p != null) {
            p.removeView(rootView);
        }

        return rootView;
    }

    private void initView(LayoutInflater inflater, View root) {
        webView = (PullToRefreshTbsWebView) root.findViewById(R.id.PullToRefreshTbsWebView);
        // Only the header labels are customised; the footer is not used.
        final ILoadingLayout headLabels = webView.getLoadingLayoutProxy(true, false);
        headLabels.setPullLabel("下拉刷新");
        headLabels.setRefreshingLabel("加载中...");
        headLabels.setReleaseLabel("松开刷新");
        headLabels.setLastUpdatedLabel("刚刚");

        webView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
            @Override
            public void onRefresh(PullToRefreshBase<WebView> refreshView) {
                // Cleared before loading, so onResume does not treat the new load as finished.
                pageFinished = false;
                // The current time in milliseconds in _t makes every refresh URL distinct, e.g.
                // host + "#/recreation?_t=123456".
                String url = String.format("%s#/recreation?_t=%d", DataManager.Ins().getHost(), System.currentTimeMillis());
                webView.getRefreshableView().loadUrl(url);

                SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
                headLabels.setLastUpdatedLabel("最后刷新时间：" + format.format(new Date()));
            }
        });

        webView.getRefreshableView().setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String s, Bitmap bitmap) {
                super.onPageStarted(view, s, bitmap);
            }

            public void onPageFinished(WebView view, String s) {
                super.onPageFinished(view, s);
                // Closes the refresh header whether a pull or onResume's setRefreshing started the
                // load.
                webView.onRefreshComplete();
                // After the first completed load, the pull gesture is turned off, and later
                // reloads come only from code.
                if (webView.getCurrentMode() != PullToRefreshBase.Mode.DISABLED) {
                    webView.setMode(PullToRefreshBase.Mode.DISABLED);
                }
                pageFinished = true;
            }

            public void onReceivedError(WebView view, int i, String s, String s1) {
                super.onReceivedError(view, i, s, s1);
                // Only the spinner stops. pageFinished stays false and the mode is unchanged, so
                // pulling to retry still works.
                webView.onRefreshComplete();
            }

            public boolean shouldOverrideUrlLoading(WebView view, String s) {
                return super.shouldOverrideUrlLoading(view, s);
            }
        });

        // Applies the web view settings with this bridge attached. Every callback hands the
        // hosting activity to a JsInterface helper, so the fragment must be attached when the page
        // calls in.
        TbsWebViewSetter.setAll(this.getContext(), webView.getRefreshableView(), new JsInterface(new IJsInterfaceListenner() {
            @Override
            public void onGotoNext(String param) {
                JsInterface.OpenNextPage(getActivity(), param);
            }

            @Override
            public void onGotoWeb(String param) {
                JsInterface.OpenWebPage(getActivity(), param);
            }

            @Override
            public void onGotoBack(boolean single) {
                // Bridge calls may arrive off the main thread, and WebView navigation must happen
                // on the UI thread, so the back step is posted there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(webView != null) {
                            if (webView.getRefreshableView().canGoBack()) {
                                webView.getRefreshableView().goBack();
                            }
                        }
                    }
                });
            }

            @Override
            public void OnGotoTaobao(String param) {
                JsInterface.OpenTaobao(getActivity(), param);
            }

            @Override
            public void OnGtotoAPP(String param) {
                JsInterface.OpenOtherApp(getActivity(), param);
            }

            @Override
            public void OnGotoLogin() {
                JsInterface.OpenLoginPage(getActivity());
            }

            @Override
            public void OnGotoPay(String param) {
                JsInterface.OpenPay(getActivity(), param);
            }

            @Override
            public void OnGotoSSO(String param) {
                JsInterface.OpenSSO(getActivity(), new ISSOListenner() {
                    @Override
                    public void OnSuccess() {

                    }

                    @Override
                    public void OnFailure() {

                    }
                }, param);
                // Resetting focused makes the next onResume reload the page.
                focused = false;
            }
        }));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stops a refresh indicator that was still running when the fragment paused.
        if(webView.isRefreshing()) {
            webView.onRefreshComplete();
        }

        if(!focused && webView != null) {
            // Waits 400 ms, then starts a programmatic refresh only if the fragment is still
            // added; the onRefresh listener then loads the page.
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) webView.setRefreshing();
                }
            }, 400);
            focused = true;
        }

        // If the page has already finished loading, any load still running is stopped on resume.
        if(focused && pageFinished && webView != null) {
            webView.getRefreshableView().stopLoading();
        }
    }

    @Override
    public void onDestroy() {
        if(webView != null) {
            // Removes child views, then destroys the web view, before the fragment's own teardown.
            webView.getRefreshableView().removeAllViews();
            webView.getRefreshableView().destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean CanAtivityGoBack() {
        // False means the back press was used to go back in web history; true lets the activity
        // handle it.
        if(webView != null && webView.getRefreshableView().canGoBack()) {
            webView.getRefreshableView().goBack();
            return false;
        }
        return true;
    }

    @Override
    public WebView GetWebView() {
        // Null when no view has been created yet.
        if(webView != null) {
            return webView.getRefreshableView();
        }
        return null;
    }
}
