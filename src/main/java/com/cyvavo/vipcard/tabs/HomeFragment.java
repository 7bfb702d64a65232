/*
 * Tab page that shows the host's "#/home" web route in a pull-to-refresh WebView and forwards page
 * script calls to native screens through JsInterface. The layout is inflated once and cached in
 * rootView, and initView wires the refresh listener, the page client and the script bridge. The
 * first onResume calls setRefreshing after 400 ms, which fires onRefresh, and onRefresh loads the
 * page. After the first page finishes, onPageFinished switches the pull gesture off, so the user
 * can no longer pull to refresh. The flags focused and pageFinished, shared with onResume and the
 * SSO callback, decide when to refresh again or stop loading.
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
public class HomeFragment extends Fragment implements ITabPage {
    // Cached so the same WebView and its page are reused each time the fragment's view is
    // recreated.
    private View rootView = null;
    private PullToRefreshTbsWebView webView = null;
    private boolean pageFinished = false;

    public HomeFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_panicbuying, null);
            initView(inflater, rootView);
        }

        // Detaches the cached view from its earlier container. Adding a view that still has a
        // parent throws IllegalStateException.
        ViewGroup group = (ViewGroup) rootView.getParent();
        if (group != null) {
            group.removeView(rootView);
        }
        return rootView;
    }

    private void initView(LayoutInflater inflater, View view) {
        webView = (PullToRefreshTbsWebView) view.findViewById(R.id.PullToRefreshTbsWebView);

        // The flags (true, false) select the label proxy for the pull-down header only.
        ILoadingLayout headLabels = webView.getLoadingLayoutProxy(true, false);

        headLabels.setPullLabel("下拉刷新");// 刚下拉时，显示的提示
        headLabels.setRefreshingLabel("加载中...");// 刷新时
        headLabels.setReleaseLabel("松开刷新");// 下来达到一定距离时，显示的提示
        headLabels.setLastUpdatedLabel("刚刚");// 更新时间

        webView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
            @Override
            public void onRefresh(PullToRefreshBase<WebView> pullToRefreshBase) {
                // Stays false until onPageFinished runs, so onResume will not call stopLoading
                // mid-load.
                pageFinished = false;
                webView.getRefreshableView().loadUrl(String.format("%s#/home?_t=%d", DataManager.Ins().getHost(), System.currentTimeMillis()));
                // The header shows the refresh time as HH:mm:ss, for example "09:30:00".
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                String str =sdf.format(new Date());
                String label = "最后刷新时间：" + str;
                headLabels.setLastUpdatedLabel(label);
            }
        });

        webView.getRefreshableView().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                // Ends the refresh animation once the page is loaded.
                HomeFragment.this.webView.onRefreshComplete();

                // After the first completed load, the mode becomes DISABLED. Later finishes see
                // DISABLED and skip the call.
                if (HomeFragment.this.webView.getCurrentMode() != PullToRefreshBase.Mode.DISABLED) {
                    HomeFragment.this.webView.setMode(PullToRefreshBase.Mode.DISABLED);
                }
                pageFinished = true;
            }

            @Override
            public void onReceivedError(WebView webView, int i, String s, String s1) {
                super.onReceivedError(webView, i, s, s1);
                // Also ends the refresh on a load error, so the header does not stay in its
                // loading state.
                HomeFragment.this.webView.onRefreshComplete();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return super.shouldOverrideUrlLoading(webView, url);
            }
        });

        // Registers the script bridge. Every callback delegates to a JsInterface static helper
        // with the current activity.
        TbsWebViewSetter.setAll(getContext(), webView.getRefreshableView(), new JsInterface(new IJsInterfaceListenner() {
            @Override
            public void onGotoNext(String data) {
                JsInterface.OpenNextPage(getActivity(), data);
            }

            @Override
            public void onGotoWeb(String data) {
                JsInterface.OpenWebPage(getActivity(), data);
            }

            @Override
            public void onGotoBack(boolean b) {
                // Navigation on the WebView must happen on the UI thread, so the back step is
                // posted there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (HomeFragment.this.webView != null && HomeFragment.this.webView.getRefreshableView().canGoBack()) {
                            HomeFragment.this.webView.getRefreshableView().goBack();
                        }
                    }
                });
            }

            @Override
            public void OnGotoTaobao(String data) {
                JsInterface.OpenTaobao(getActivity(), data);
            }

            @Override
            public void OnGtotoAPP(String data) {
                JsInterface.OpenOtherApp(getActivity(), data);
            }

            @Override
            public void OnGotoLogin() {
                JsInterface.OpenLoginPage(getActivity());
            }

            @Override
            public void OnGotoPay(String data) {
                JsInterface.OpenPay(getActivity(), data);
            }

            @Override
            public void OnGotoSSO(String data) {
                JsInterface.OpenSSO(getActivity(), new ISSOListenner() {
                    @Override
                    public void OnSuccess() {

                    }

                    @Override
                    public void OnFailure() {

                    }
                }, data);
                // Asks the next onResume to schedule an automatic refresh again, for example after
                // returning from the SSO flow.
                focused = false;
            }
        }));
    }

    // Becomes true once onResume has scheduled the automatic refresh. Only OnGotoSSO resets it.
    private boolean focused = false;

    @Override
    public void onResume() {
        super.onResume();
        // Drops a refresh state left over from before the fragment paused.
        if (webView.isRefreshing()) {
            webView.onRefreshComplete();
        }
        if (!focused && webView != null) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Does nothing if the fragment was detached during the 400 ms wait.
                    if (isAdded()) webView.setRefreshing();
                }
            }, 400);

            focused = true;
        }

        // When resuming with the page already finished, stops any load still pending in the
        // WebView.
        if (focused && pageFinished && webView != null) {
            webView.getRefreshableView().stopLoading();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the WebView in onDestroy because rootView, and with it the WebView, lives as
        // long as the fragment.
        if (webView != null) {
            webView.getRefreshableView().removeAllViews();
            webView.getRefreshableView().destroy();
        }
        super.onDestroy();
    }

    // Returns false after stepping back in the WebView's history, meaning the press was consumed.
    // It returns true when there is no history, so the activity handles the press.
    @Override
    public boolean CanAtivityGoBack() {
        if (webView != null && webView.getRefreshableView().canGoBack()) {
            webView.getRefreshableView().goBack();
            return false;
        }
        else {
            return true;
        }
    }

    // Returns null if initView has not run yet.
    @Override
    public WebView GetWebView() {
        if (webView != null) {
            return webView.getRefreshableView();
        }
        return null;
    }
}
