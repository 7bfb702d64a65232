/*
 * Shows one web page inside a pull-to-refresh X5 web view, with a title bar and a back button. The
 * page address comes from the "url" intent extra. Each refresh reloads that same address and
 * writes the current time into the header label. This includes the first refresh, which onResume
 * starts after a short delay. The web client ends the refresh animation when a page finishes or
 * fails, and copies the page title into the title bar. The back button and the hardware back key
 * both step back through the web history before closing the activity.
 */
package com.cyvavo.vipcard.tabs.page;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshTbsWebView;
import com.cyvavo.vipcard.R;
import com.cyvavo.vipcard.VipCardActivity;
import com.cyvavo.vipcard.views.TbsWebViewSetter;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
public class WebActivity extends VipCardActivity {
	// Assigned in intiView during onCreate and then used by every lifecycle and back method.
	private PullToRefreshTbsWebView webView = null;
	private TextView _mTitle = null;
	// True once the latest load has finished; the refresh listener clears it before each reload.
	private boolean pageFinished = false;
	// Makes sure the automatic first refresh is posted only once per activity instance, however
	// often onResume runs.
	private boolean focused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_web);
		intiView();
	}

	private void intiView() {
		ImageButton btBack = (ImageButton) findViewById(R.id.back_bt);
		btBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		// The refresh listener captures this value, so every pull reloads the starting address,
		// not whatever page the user has navigated to since.
		String url = getIntent().getStringExtra("url");
		_mTitle = (TextView) findViewById(R.id.title_tv);
		webView = (PullToRefreshTbsWebView) findViewById(R.id.PullToRefreshTbsWebView);

		// Only the header (pull-from-top) layout is customised; the footer labels are left
		// untouched.
		ILoadingLayout proxy = webView.getLoadingLayoutProxy(true, false);

		proxy.setPullLabel("下拉刷新");// 刚下拉时，显示的提
		proxy.setRefreshingLabel("加载中...");// 刷新时
		proxy.setReleaseLabel("松开刷新");// 下来达到一定距松开 刷新
		proxy.setLastUpdatedLabel("刚刚");

		// This is the only loadUrl call in the class, so the page is loaded only through a
		// refresh, starting with the one onResume triggers.
		webView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
			@Override
			public void onRefresh(PullToRefreshBase<WebView> refreshView) {
				pageFinished = false;
				webView.getRefreshableView().loadUrl(url);
				// The 24-hour pattern turns a refresh at 2:05:09 pm into "14:05:09" in the label.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
				String date = simpleDateFormat.format(new Date());
				proxy.setLastUpdatedLabel("最后刷新时间：" + date);
			}
		});

		webView.getRefreshableView().setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				String title = webView.getRefreshableView().getTitle();
				_mTitle.setText(title);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Ending the refresh here and in onReceivedError means the spinner stops whether
				// the load succeeds or fails.
				webView.onRefreshComplete();
				pageFinished = true;
				String title = webView.getRefreshableView().getTitle();
				_mTitle.setText(title);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				webView.onRefreshComplete();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning the superclass result leaves navigation to the web view itself, so
				// links open inside this activity.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		// Runs after the client is set, so the shared settings helper applies layout, storage,
		// user agent and JavaScript bridge settings to the same inner WebView.
		TbsWebViewSetter.setAll(this, webView.getRefreshableView(), new JsInterface());
	}

	@Override
	public void onResume() {
		super.onResume();

		// A refresh still running when the activity was left is closed on return, so the header
		// does not stay stuck in the loading state.
		if (webView.isRefreshing()) {
			webView.onRefreshComplete();
		}

		// The first refresh waits 400 ms after resume; focused is set at once, so later resumes
		// skip this block.
		if (!focused && webView != null) {
			webView.postDelayed(new Runnable() {

				@Override
				public void run() {
					webView.setRefreshing();
				}
			}, 400);

			focused = true;
		}

		// After the first resume, any further loading of an already finished page is stopped each
		// time the activity comes back.
		if (focused && pageFinished && webView != null) {
			webView.getRefreshableView().stopLoading();
		}
	}

	@Override
	public void onDestroy() {
		// Child views are removed before destroy, and both happen before super.onDestroy.
		if (webView != null) {
			webView.getRefreshableView().removeAllViews();
			webView.getRefreshableView().destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key is always consumed here, so the activity closes only through goBack.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void goBack() {

		// Web history is used first; only when there is no earlier page does the activity finish
		// with RESULT_CANCELED.
		if (webView != null && webView.getRefreshableView().canGoBack()) {

			webView.getRefreshableView().goBack();

		} else {

			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
