/*
 * Shows the mall page of the app's web front end in a pull-to-refresh web view held by a tab
 * fragment. onCreateView builds the view once through initView and returns the same cached root
 * afterwards. initView either adopts a web view loaded in advance, when the hosting intent carries
 * prepare_loaded, or builds a fresh one, and routes the page's JavaScript callbacks to the
 * JsInterface helpers. onResume starts the real load the first time, and again after a sign-on
 * hand-off, using the shared focused and pageFinished flags. Pull-to-refresh stays on only until
 * the first page finishes.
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
import android.widget.LinearLayout;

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

@SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface"})
public class MallFragment extends Fragment implements ITabPage{
    // Built once and kept for the fragment's lifetime, so the web view and its history survive the
    // view being destroyed and recreated.
    private LinearLayout rootView = null;
    private PullToRefreshTbsWebView  webView  = null;
    // Set true when a page finishes and cleared when a pull refresh starts; onResume reads it to
    // decide whether to stop loading.
    private boolean pageFinished = false;
    // False means the next onResume must schedule a page load; set true once that load is
    // scheduled and cleared again after a sign-on hand-off.
    private boolean focused = false;
    public MallFragment(){

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only the first call inflates; later calls reuse rootView as it is.
        if(rootView == null){
            rootView = (LinearLayout)inflater.inflate(R.layout.activity_mall,null);
            initView(inflater,rootView);
        }
        // A view can have only one parent, so the cached root is detached from any container it
        // was left in before it is returned again.
        final ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initView( LayoutInflater inflater,View view){
        // Each callback forwards to a JsInterface helper with the hosting activity; only back
        // navigation and sign-on touch this fragment's own state.
        final  IJsInterfaceListenner jsInterfaceListenner = new IJsInterfaceListenner() {
            @Override
            public void onGotoNext(String url) {
                JsInterface.OpenNextPage(getActivity(), url);
            }

            @Override
            public void onGotoBack(boolean ishome) {
                // Web view navigation has to happen on the UI thread, so the back step is posted
                // there; with no history it does nothing.
                getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (webView != null && webView.getRefreshableView().canGoBack()) {
                                    webView.getRefreshableView().goBack();
                                }
                            }
                        });
            }

            @Override
            public void OnGotoTaobao(String url) {
                JsInterface.OpenTaobao(getActivity(), url);
            }

            @Override
            public void OnGtotoAPP(String url) {
                JsInterface.OpenOtherApp(getActivity(), url);
            }

            @Override
            public void OnGotoLogin() {
                JsInterface.OpenLoginPage(getActivity());
            }

            @Override
            public void OnGotoPay(String orderids) {
                JsInterface.OpenPay(getActivity(), orderids);
            }

            @Override
            public void OnGotoSSO(String sso) {
                JsInterface.OpenSSO(getActivity(), new ISSOListenner() {
                            @Override
                            public void OnSuccess() {
                            }

                            @Override
                            public void OnFailure() {

                            }
                        },
                        sso);
                // Clearing focused makes the next onResume schedule a fresh load, so the page is
                // fetched again when the user comes back.
                focused = false;
            }

            @Override
            public void onGotoWeb(String url) {
                JsInterface.OpenWebPage(getActivity(), url);
            }
        };

        // Reuse the web view that was loaded in advance, if there is one
        if(getActivity().getIntent().getBooleanExtra("prepare_loaded",false)){
             webView = DataManager.Ins().getPrepareLoadedView();
             JsInterface prepareJs = DataManager.Ins().getPrepareLoadedJS();
             // The preloaded bridge object is kept and only its listener is swapped, so its
             // callbacks now reach this fragment and its activity.
             prepareJs.setListenner(jsInterfaceListenner);
             // Already loaded, so pull refresh is off from the start, the same state
             // onPageFinished leaves after a first load.
             webView.setMode(PullToRefreshBase.Mode.DISABLED);
        }else {
            // A new view gets a fresh bridge; pulling from the top stays enabled until the first
            // page finishes.
            webView = new PullToRefreshTbsWebView(getActivity());
            TbsWebViewSetter.setAll(getContext(), webView.getRefreshableView(), new JsInterface(jsInterfaceListenner));
            webView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setScrollingWhileRefreshingEnabled(true);

        // Proxy for the header labels only, not the footer; final so the refresh listener can
        // update its last-updated text.
        final ILoadingLayout headLabels = webView.getLoadingLayoutProxy(true, false);
        headLabels.setLoadingDrawable(getContext().getResources().getDrawable(R.drawable.loading));
        headLabels.setArrowDrawable(getContext().getResources().getDrawable(R.drawable.arrow_down));
        headLabels.setBackground(getContext().getResources().getDrawable(R.color.state_bar_color));
        headLabels.setPullLabel("下拉刷新");// 刚下拉时，显示的提示
        headLabels.setRefreshingLabel("加载中...");// 刷新时
        headLabels.setReleaseLabel("松开刷新");// 下来达到一定距离时，显示的提示
        headLabels.setLastUpdatedLabel("刚刚");

        webView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
            @Override
            public void onRefresh(PullToRefreshBase<WebView> refreshView){
                // Cleared so that onResume does not stop this load before onPageFinished sets the
                // flag again.
                pageFinished = false;
                // The _t parameter carries the current time in milliseconds, so each refresh asks
                // for a distinct address: with the clock at 1234 ms the request is the host
                // followed by #/?_t=1234.
                webView.getRefreshableView().loadUrl(String.format("%s#/?_t=%d",DataManager.Ins().getHost(),System.currentTimeMillis()));
                SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
                headLabels.setLastUpdatedLabel("最后刷新时间：" + format.format(new Date()));
            }
        });

        webView.getRefreshableView().setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                // Ends the header animation whether the load came from a pull or from onResume.
                MallFragment.this.webView.onRefreshComplete();
                // After any page finishes, pulling no longer refreshes; later loads come from
                // onResume instead.
                if(MallFragment.this.webView.getCurrentMode() != PullToRefreshBase.Mode.DISABLED){
                    MallFragment.this.webView.setMode(PullToRefreshBase.Mode.DISABLED);
                }
                pageFinished = true;
            }

            @Override
            public void onReceivedError(WebView webView, int i, String s, String s1) {
                super.onReceivedError(webView, i, s, s1);
                // Hides the header on error but leaves pageFinished false and the mode unchanged,
                // so if no page has finished yet the user can still pull.
                MallFragment.this.webView.onRefreshComplete();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                return super.shouldOverrideUrlLoading(webView, s);
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((LinearLayout) view).addView(webView, params);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears a refresh header left showing when the fragment was paused mid-refresh.
        if(webView.isRefreshing()){
            webView.onRefreshComplete();
        }

        // The load is posted 400 ms later and skipped if the fragment was removed meanwhile or the
        // view came preloaded.
        if(focused == false && webView != null){
            webView.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if(isAdded() && getActivity().getIntent().getBooleanExtra("prepare_loaded",false) ==false){
                                webView.getRefreshableView().loadUrl(String.format("%s#/?_t=%d",DataManager.Ins().getHost(),System.currentTimeMillis()));
                            }
                        }
                    }, 400);
            focused = true;
        }

        // Runs straight after the block above, so it stops a load already in progress; a delayed
        // load scheduled there starts afterwards.
        if(focused == true && pageFinished == true && webView != null){
            webView.getRefreshableView().stopLoading();
        }
    }

    @Override
    public void onDestroy() {
        // The web view is kept across view recreation, so it is torn down with the fragment rather
        // than with its view.
        if(webView != null){
            webView.getRefreshableView().removeAllViews();
            webView.getRefreshableView().destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean CanAtivityGoBack() {
        // Returns false after stepping back in web history, telling the activity the back press is
        // handled; true when there is no history, so the activity handles it.
        if (webView != null && webView.getRefreshableView().canGoBack()) {
            webView.getRefreshableView().goBack();
        } else {
            return true;
        }
        return false;
    }

    public WebView GetWebView(){
        // Null until initView has run.
        if(webView != null) {
            return webView.getRefreshableView();
        }
        return null;
    }
}
