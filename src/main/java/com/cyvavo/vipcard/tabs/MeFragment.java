/*
 * Shows the user's own page of the web front end in a pull-to-refresh web view taken from the
 * fragment's layout. Loads started by the fragment go through the refresh listener: onResume calls
 * setRefreshing after a short delay, and onRefresh loads the #/me route the first time and reloads
 * afterwards. The page's JavaScript reaches the app through MeJsInterface, which adds cache
 * clearing, a version check and the settings screen to the shared callbacks. check_new_version
 * fetches the latest version string from the host and offers to start UpdateAsyncTask when the
 * comparison favours it. The focused and pageFinished flags coordinate reloads with onResume.
 */
package com.cyvavo.vipcard.tabs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshTbsWebView;
import com.cyvavo.vipcard.DataManager;
import com.cyvavo.vipcard.R;
import com.cyvavo.vipcard.system.UpdateAsyncTask;
import com.cyvavo.vipcard.tabs.page.IJsInterfaceListenner;
import com.cyvavo.vipcard.tabs.page.ISSOListenner;
import com.cyvavo.vipcard.tabs.page.JsInterface;
import com.cyvavo.vipcard.tabs.page.SetActivity;
import com.cyvavo.vipcard.views.TbsWebViewSetter;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.leefeng.promptlibrary.PromptButton;
import me.leefeng.promptlibrary.PromptButtonListener;
import me.leefeng.promptlibrary.PromptDialog;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

@SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface"})
public class MeFragment extends Fragment implements ITabPage{
    // Built once and reused across view recreation, so the web view keeps its page and history.
    private LinearLayout rootView = null;
    private PullToRefreshTbsWebView webView = null;
    // True after a page finishes; cleared when a refresh starts, which keeps onResume from
    // stopping that load.
    private boolean pageFinished = false;
    // False makes the next onResume trigger a refresh; cleared again after a sign-on hand-off.
    private boolean focused = false;

    public MeFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = (LinearLayout) inflater.inflate(R.layout.activity_me,null);
            initView(inflater,rootView);
        }
        // Detach the cached root from any old container, because a view that already has a parent
        // cannot be added again.
        final ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    private void initView(LayoutInflater inflater, View view){
        // Unlike the mall tab, no web view is created here; it comes from the inflated layout, so
        // it exists as soon as initView runs.
        webView = (PullToRefreshTbsWebView)view.findViewById(R.id.PullToRefreshTbsWebView);
        final ILoadingLayout headLabels = webView.getLoadingLayoutProxy(true, false);
        headLabels.setPullLabel("下拉刷新");// 刚下拉时，显示的提示
        headLabels.setRefreshingLabel("加载中...");// 刷新时
        headLabels.setReleaseLabel("松开刷新");// 下来达到一定距离时，显示的提示
        headLabels.setLastUpdatedLabel("刚刚");

        webView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
            // Held by the listener, so it counts only this web view's refreshes; it stays 0 until
            // the first one.
            private int loaded = 0;
            @Override
            public void onRefresh(PullToRefreshBase<WebView> refreshView){
                pageFinished = false;

                // The first refresh loads the page, later ones reload it
                if(loaded ==0){
                    // The timestamp keeps each address distinct: with the clock at 1234 ms this
                    // requests the host followed by #/me?_t=1234.
                    webView.getRefreshableView().loadUrl(String.format("%s#/me?_t=%d",DataManager.Ins().getHost(),System.currentTimeMillis()));
                    loaded = 1;
                }else {
                    // reload repeats whatever page is current, which may be a page the user
                    // navigated to rather than #/me.
                    webView.getRefreshableView().reload();
                }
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
                // Ends the header animation; the pull mode is left as is, so this tab can be
                // pulled to refresh at any time.
                MeFragment.this.webView.onRefreshComplete();
                pageFinished = true;
            }

            @Override
            public void onReceivedError(WebView webView, int i, String s, String s1) {
                super.onReceivedError(webView, i, s, s1);
                // Hides the header on error; pageFinished stays false, so onResume will not call
                // stopLoading.
                MeFragment.this.webView.onRefreshComplete();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                return super.shouldOverrideUrlLoading(webView, s);
            }
        });

        // Configures the web view with MeJsInterface, which holds the shared callbacks below and
        // adds the tab's own methods.
        TbsWebViewSetter.setAll(getContext(),webView.getRefreshableView(),new MeJsInterface(new IJsInterfaceListenner() {
            @Override
            public void onGotoNext(String url) {
                JsInterface.OpenNextPage(getActivity(), url);
            }

            @Override
            public void onGotoWeb(String url) {
                JsInterface.OpenWebPage(getActivity(), url);
            }

            @Override
            public void onGotoBack(boolean ishome) {
                // Back navigation must run on the UI thread, so it is posted there.
                getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if(webView != null && webView.getRefreshableView().canGoBack()){
                                    webView.getRefreshableView().goBack();
                                }
                            }
                        });
            }

            @Override
            public void OnGotoTaobao(String url) {
                JsInterface.OpenTaobao(getActivity(),url);
            }

            @Override
            public void OnGtotoAPP(String url) {
                JsInterface.OpenOtherApp(getActivity(),url);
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
            public void OnGotoSSO(String	sso) {
                JsInterface.OpenSSO(getActivity(), new ISSOListenner() {
                            @Override
                            public void OnSuccess() {
                            }

                            @Override
                            public void OnFailure() {
                            }
                        },
                        sso);
                // Makes the next onResume start a refresh; loaded is already 1 by then, so that
                // refresh reloads the current page.
                focused = false;
            }
        }));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears a refresh header left showing from before the pause.
        if (webView.isRefreshing()) {
            webView.onRefreshComplete();
        }

        // Posted 400 ms later and skipped if the fragment is no longer added; setRefreshing shows
        // the header and leads to onRefresh, which performs the load.
        if(focused == false && webView != null){
            webView.postDelayed(
                    new Runnable(){
                        @Override
                        public void run() {
                            if(isAdded()) webView.setRefreshing();
                        }
                    },400);
            focused = true;
        }

        // Stops a load still running; a refresh scheduled just above begins only after the delay.
        if(focused == true && pageFinished == true  && webView != null){
            webView.getRefreshableView().stopLoading();
        }
    }

    @Override
    public void onDestroy() {
        // The web view outlives view recreation, so it is destroyed together with the fragment.
        if(webView != null){
            webView.getRefreshableView().removeAllViews();
            webView.getRefreshableView().destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean CanAtivityGoBack() {
        // False means the back press was used to step back in web history; true tells the activity
        // to handle it itself.
        if (webView != null && webView.getRefreshableView().canGoBack()) {
            webView.getRefreshableView().goBack();
        } else {
            return true;
        }
        return false;
    }

    public WebView GetWebView(){
        // Null before initView has run.
        if(webView != null)
            return webView.getRefreshableView();
        return null;
    }

    // Extends JsInterface with three methods the page's JavaScript can call; each one moves to the
    // UI thread because it shows dialogs, touches the web view or starts a screen.
    private class MeJsInterface extends JsInterface {
        /**
         * Leaves the listener unset; this file uses only the one-argument constructor.
         */
        public MeJsInterface(){
            super();
        }

        public MeJsInterface(IJsInterfaceListenner listenner){
            super();
            setListenner(listenner);
        }

        @JavascriptInterface
        public void goto_clear(){
            // Shows a loading dialog, clears the web view's cache, form data, history and find
            // matches and then the engine-wide web cache, and after 1500 ms switches the dialog to
            // success whether or not clearing threw.
            getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            final PromptDialog dialog = new PromptDialog(getActivity());
                            dialog.showLoading("清除缓存...");
                            try {
                                webView.getRefreshableView().clearCache(true);
                                webView.getRefreshableView().clearFormData();
                                webView.getRefreshableView().clearHistory();
                                webView.getRefreshableView().clearMatches();
                                QbSdk.clearAllWebViewCache(getActivity(),true);
                            }catch (Exception e){

                            }
                            webView.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.showSuccess("清除完毕");
                                        }
                                    },1500);
                        }
                    });
        }

        @JavascriptInterface
        public void goto_check_version(){
            getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // check_new_version creates a dialog, so it runs on the UI thread.
                            check_new_version();
                        }
                    });
        }

        @JavascriptInterface
        public void goto_setting(){
            getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Started from the activity with request code 105, so the result is
                            // delivered to the activity's onActivityResult, not this fragment's.
                            Intent intent = new Intent(getActivity(), SetActivity.class);
                            getActivity().startActivityForResult(intent,105);
                        }
                    });
        }
    }

    private void check_new_version(){
        // The version file sits under the same host as the pages; the whole response body is taken
        // as the version string.
        String url = DataManager.Ins().getHost() + "android/version.js";
        RequestParams params = new RequestParams(url);
        // Gives up connecting after 5000 ms, in which case onError shows the failure.
        params.setConnectTimeout(5000);
        // One dialog serves the whole check: it shows loading now and the callbacks switch it to
        // the outcome.
        final PromptDialog dialog = new PromptDialog(getActivity());
        dialog.showLoading("获取新版本...");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String new_version) {
                try{
                    // Only a positive compareVersion result for the fetched version against the
                    // installed one offers the update; anything else reports the app as up to
                    // date.
                    if(UpdateAsyncTask.compareVersion(new_version, DataManager.getAppVersion(getActivity())) > 0) {
                        dialog.showWarnAlert("发现新版本: V"+new_version+" 是否现在更新",
                                new PromptButton("取消", new PromptButtonListener() {
                                    @Override
                                    public void onClick(PromptButton button) {
                                        dialog.dismiss();
                                    }
                                }),
                                new PromptButton("确定", new PromptButtonListener() {
                                    @Override
                                    public void onClick(PromptButton button) {
                                        // Closes the prompt and starts UpdateAsyncTask with the
                                        // fetched version to carry out the update.
                                        dialog.dismiss();
                                        UpdateAsyncTask uat = new UpdateAsyncTask(new_version,getActivity());
                                        uat.execute(0);
                                    }
                                })
                        );
                    }else{
                        dialog.showSuccess("已是最新版本!");
                    }
                }catch (Exception e) {
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Any request failure, including a connect timeout, replaces the loading dialog
                // with an error message.
                dialog.showError("获取新版本异常");
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
