/*
 * Puts a Tencent X5 WebView inside the pull-to-refresh container so that pulling down reloads the
 * page. Every constructor attaches a shared refresh listener, which reloads the web view. It also
 * attaches this instance's chrome client, which ends the refresh indicator once loading progress
 * reaches 100. Scroll checks on the web view tell the base class when a pull may start at the top
 * or bottom. The saved instance state also carries the web view's own state.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

public class PullToRefreshTbsWebView extends PullToRefreshBase<WebView> {

    /**
     * Static and shared by all instances, which works because it reloads the view passed to it
     * rather than a field.
     */
    private static final PullToRefreshBase.OnRefreshListener<WebView> defaultOnRefreshListener = new PullToRefreshBase.OnRefreshListener<WebView>() {

        @Override
        public void onRefresh(PullToRefreshBase<WebView> refreshView) {
            refreshView.getRefreshableView().reload();
        }

    };

    /**
     * One per instance, because onRefreshComplete() has to act on this container. Progress values
     * below 100 are ignored.
     */
    private final WebChromeClient defaultWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                onRefreshComplete();
            }
        }
    };

    public PullToRefreshTbsWebView(Context context) {
        super(context);
        // mRefreshableView has already been built by the base constructor by this point, so the
        // chrome client can be attached straight away.
        setOnRefreshListener(defaultOnRefreshListener);
        mRefreshableView.setWebChromeClient(defaultWebChromeClient);
    }

    public PullToRefreshTbsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnRefreshListener(defaultOnRefreshListener);
        mRefreshableView.setWebChromeClient(defaultWebChromeClient);
    }

    public PullToRefreshTbsWebView(Context context, Mode mode) {
        super(context, mode);
        setOnRefreshListener(defaultOnRefreshListener);
        mRefreshableView.setWebChromeClient(defaultWebChromeClient);
    }

    public PullToRefreshTbsWebView(Context context, Mode mode, AnimationStyle animStyle) {
        super(context, mode, animStyle);
        setOnRefreshListener(defaultOnRefreshListener);
        mRefreshableView.setWebChromeClient(defaultWebChromeClient);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected WebView createRefreshableView(Context context, AttributeSet attrs) {
        WebView webView = new WebView(context, attrs);
        webView.setId(R.id.webview);
        return webView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        // Scroll position is read from the view returned by getView(); a pull from the start is
        // allowed only when it is at the very top.
        return mRefreshableView.getView().getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        // Content height is scaled to screen pixels and then floored. For example, 1000 at scale
        // 1.5 with an 800 px tall view gives 1500, so pulling from the end is allowed once scrollY
        // reaches 700.
        double exactContentHeight = Math.floor(mRefreshableView.getContentHeight() * mRefreshableView.getScale());
        return mRefreshableView.getView().getScrollY() >= (exactContentHeight - mRefreshableView.getHeight());
    }

    @Override
    protected void onPtrRestoreInstanceState(Bundle savedInstanceState) {
        super.onPtrRestoreInstanceState(savedInstanceState);
        // The base state is restored first, then the web view's own state from the same bundle
        // that onPtrSaveInstanceState filled.
        mRefreshableView.restoreState(savedInstanceState);
    }

    @Override
    protected void onPtrSaveInstanceState(Bundle saveState) {
        super.onPtrSaveInstanceState(saveState);
        mRefreshableView.saveState(saveState);
    }

}
