/*
 * Tab page that shows the host's "#/help" web route in a pull-to-refresh WebView and bridges page
 * script calls to native screens through JsInterface. onCreateView inflates the layout only once
 * and keeps rootView, and initView wires the refresh listener, the page client and the script
 * bridge. The page has no load of its own at start. The first onResume calls setRefreshing after
 * 400 ms, which fires onRefresh, and onRefresh loads the URL. onPageFinished ends the refresh and
 * sets pageFinished. The focused and pageFinished flags decide when onResume refreshes again or
 * stops loading, and OnGotoSSO clears focused to ask for a new refresh.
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
public class CouponFragment extends Fragment implements ITabPage {
    // Kept across view re-creation, so the WebView and its loaded page survive when the fragment's
    // view is torn down and built again.
    private View rootView = null;
    private PullToRefreshTbsWebView webView = null;
    private boolean pageFinished = false;

    public CouponFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_coupon, null);
            initView(inflater, rootView);
        }

        // A view can have only one parent. The cached view may still be attached to the old
        // container, and adding it again would throw IllegalStateException.
        ViewGroup viewGroup = (ViewGroup) rootView.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(rootView);
        }
        return rootView;
    }

    private void initView(LayoutInflater inflater, View view) {
        webView = (PullToRefreshTbsWebView) view.findViewById(R.id.PullToRefreshTbsWebView);

        // The flags (true, false) select only the pull-down header labels, not the footer.
        ILoadingLayout headLabels = webView.getLoadingLayoutProxy(true, false);
        headLabels.setPullLabel("下拉刷新");
        headLabels.setRefreshingLabel("加载中...");
        headLabels.setReleaseLabel("松开刷新");
        headLabels.setLastUpdatedLabel("刚刚");

        webView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
            private int loaded = 0;

            @Override
            public void onRefresh(PullToRefreshBase<WebView> pullToRefreshBase) {
                // Cleared until onPageFinished sets it again, so onResume does not call
                // stopLoading on a load that is still in progress.
                pageFinished = false;

                if (loaded == 0)
                {
                    webView.getRefreshableView().loadUrl(String.format("%s#/help?_t=%d", DataManager.Ins().getHost(), System.currentTimeMillis()));
                }
                else {
                    webView.getRefreshableView().reload();
                }

                // Shows the time of this refresh in the header, for example "14:05:09".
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
                // Closes the pull header once the page has loaded.
                CouponFragment.this.webView.onRefreshComplete();
                pageFinished = true;
            }

            @Override
            public void onReceivedError(WebView webView, int i, String s, String s1) {
                super.onReceivedError(webView, i, s, s1);
                // A failed load also closes the header, so the spinner does not stay visible.
                CouponFragment.this.webView.onRefreshComplete();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return super.shouldOverrideUrlLoading(webView, url);
            }
        });

        // Each script callback forwards to a static JsInterface helper and passes the hosting
        // activity.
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
                // WebView navigation has to run on the UI thread, so the back step is posted
                // there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (CouponFragment.this.webView != null && CouponFragment.this.webView.getRefreshableView().canGoBack()) {
                            CouponFragment.this.webView.getRefreshableView().goBack();
                        }
                    }
                });
            }

            @Override
            public void OnGotoTaobao(String url) {
                JsInterface.OpenTaobao(getActivity(), url);
            }

            @Override
            public void OnGtotoAPP(String appinfo) {
                JsInterface.OpenOtherApp(getActivity(), appinfo);
            }

            @Override
            public void OnGotoLogin() {
                JsInterface.OpenLoginPage(getActivity());
            }

            @Override
            public void OnGotoPay(String payinfo) {
                JsInterface.OpenPay(getActivity(), payinfo);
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
                // Makes the next onResume schedule another automatic refresh, for example when the
                // user returns from the SSO screen.
                focused = false;
            }
        }));
    }

    // True once an automatic refresh has been scheduled. It is cleared only by OnGotoSSO.
    private boolean focused = false;

    @Override
    public void onResume() {
        super.onResume();
        // Clears a refresh header that was still showing when the fragment paused.
        if (webView.isRefreshing()) {
            webView.onRefreshComplete();
        }
        if (!focused && webView != null) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the refresh if the fragment was removed during the 400 ms delay.
                    if (isAdded()) webView.setRefreshing();
                }
            }, 400);

            focused = true;
        }

        // On a resume after the page has finished loading, halts any load that is still pending.
        if (focused && pageFinished && webView != null) {
            webView.getRefreshableView().stopLoading();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the WebView here rather than in onDestroyView, because rootView outlives
        // individual views.
        if (webView != null) {
            webView.getRefreshableView().removeAllViews();
            webView.getRefreshableView().destroy();
        }
        super.onDestroy();
    }

    // Returns false when the WebView used the back press to step back in its own history. It
    // returns true to let the activity handle the press.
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

    // Returns null until initView has run.
    @Override
    public WebView GetWebView() {
        if (webView != null) {
            return webView.getRefreshableView();
        }
        return null;
    }
}
