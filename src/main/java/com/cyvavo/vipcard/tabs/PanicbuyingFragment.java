/*
 * Shows a pull-to-refresh X5 web view that loads the host's panicbuying route and forwards the
 * page's JavaScript calls to the JsInterface navigation helpers. The root view is built once and
 * reused across onCreateView calls. The first onResume, and the first one after an SSO request,
 * schedules a refresh whose listener loads the page with a timestamp parameter. When a load
 * finishes, pulling is switched off, so from then on only code can start a reload. The activity
 * reaches the page through ITabPage: CanAtivityGoBack sends back presses into the page's history,
 * and GetWebView exposes the inner view.
 */
package com.cyvavo.vipcard.tabs;

import android.annotation.SuppressLint;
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

@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
public class PanicbuyingFragment extends Fragment implements ITabPage {

    // Inflated once and kept for the fragment's lifetime, so the loaded page survives the
    // fragment's view being destroyed and recreated.
    private View rootView = null;
    private PullToRefreshTbsWebView webView = null;
    // Reset to false when a refresh starts and set to true in onPageFinished; onResume reads it to
    // decide whether to call stopLoading.
    private boolean pageFinished = false;
    // False means the next onResume must schedule an automatic refresh; it is set true once that
    // refresh is scheduled and cleared again by OnGotoSSO.
    private boolean focused = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.activity_panicbuying, null);
            initView(inflater, rootView);
        }
        // A reused rootView may still be attached to the container from the previous view
        // creation, and Android throws if a view that has a parent is added again, so it is
        // detached first.
        ViewGroup p = (ViewGroup)rootView.getParent();
        if (p != null) {
            p.removeView(rootView);
        }

        return rootView;
    }

    private void initView(LayoutInflater inflater, View root) {
        webView = (PullToRefreshTbsWebView) root.findViewById(R.id.PullToRefreshTbsWebView);
        // Only the header (pull-from-start) labels are customised; the footer proxy is not
        // requested.
        final ILoadingLayout headLabels = webView.getLoadingLayoutProxy(true, false);
        headLabels.setPullLabel("下拉刷新");
        headLabels.setRefreshingLabel("加载中...");
        headLabels.setReleaseLabel("松开刷新");
        headLabels.setLastUpdatedLabel("刚刚");

        webView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
            @Override
            public void onRefresh(PullToRefreshBase<WebView> refreshView) {
                // Cleared before loading, so onResume does not treat the page as finished while
                // the new load is running.
                pageFinished = false;
                // The _t parameter carries the current time in milliseconds, so each refresh
                // requests a distinct URL, e.g. host + "#/panicbuying?_t=123456".
                String url = String.format("%s#/panicbuying?_t=%d", DataManager.Ins().getHost(), System.currentTimeMillis());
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
                // Hides the refresh header whether the load was started by a pull or by the
                // delayed setRefreshing in onResume.
                webView.onRefreshComplete();
                // After the first successful load, pulling is disabled, so later reloads can only
                // come from code; the check avoids redundant setMode calls.
                if (webView.getCurrentMode() != PullToRefreshBase.Mode.DISABLED) {
                    webView.setMode(PullToRefreshBase.Mode.DISABLED);
                }
                pageFinished = true;
            }

            public void onReceivedError(WebView view, int i, String s, String s1) {
                super.onReceivedError(view, i, s, s1);
                // Only the spinner is stopped. pageFinished stays false and the mode is left
                // unchanged, so the user can still pull to retry.
                webView.onRefreshComplete();
            }

            public boolean shouldOverrideUrlLoading(WebView view, String s) {
                return super.shouldOverrideUrlLoading(view, s);
            }
        });

        // Applies the web view settings and attaches this JavaScript bridge. Each callback passes
        // the hosting activity to a JsInterface helper, so getActivity() must be non-null when the
        // page calls in.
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
                // The bridge may call this off the main thread, and WebView navigation must run on
                // the UI thread, so the back step is posted there.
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
                // Clearing focused makes the next onResume schedule a fresh page load.
                focused = false;
            }
        }));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Ends any refresh indicator that was still running when the fragment paused, so the
        // header does not stay stuck.
        if(webView.isRefreshing()) {
            webView.onRefreshComplete();
        }

        if(!focused && webView != null) {
            // Runs 400 ms later, and isAdded skips the refresh if the fragment has been detached
            // in the meantime. setRefreshing shows the header and triggers the onRefresh listener
            // above, which loads the page.
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) webView.setRefreshing();
                }
            }, 400);
            focused = true;
        }

        // Once the page has loaded, any load still in progress is stopped when the fragment
        // resumes.
        if(focused && pageFinished && webView != null) {
            webView.getRefreshableView().stopLoading();
        }
    }

    @Override
    public void onDestroy() {
        if(webView != null) {
            // Child views are removed before destroy, and both calls run before super.onDestroy
            // while the reference is still set.
            webView.getRefreshableView().removeAllViews();
            webView.getRefreshableView().destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean CanAtivityGoBack() {
        // Returns false after using the back press to step back in web history. True tells the
        // caller the page has no history, so the activity may handle back itself.
        if(webView != null && webView.getRefreshableView().canGoBack()) {
            webView.getRefreshableView().goBack();
            return false;
        }
        return true;
    }

    @Override
    public WebView GetWebView() {
        // Null until onCreateView has built the view.
        if(webView != null) {
            return webView.getRefreshableView();
        }
        return null;
    }
}
