/*
 * Hosts a pull-to-refresh web page that can start a WeChat payment from page script and then shows
 * the order's payment detail page. The page address comes from the "url" intent extra, and
 * onResume starts a delayed refresh that loads whatever Url holds. Script calls do_pay, which
 * checks that WeChat is installed and new enough, keeps the order code and sends a PayReq with
 * that code in extData. WeChat's answer comes back through handleIntent in onCreate or onNewIntent
 * and reaches onResp. On success onResp opens the order's pay-detail page in NextPageActivity and
 * finishes; on any other code it points Url at that page and refreshes here.
 */
package com.cyvavo.vipcard.wxapi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshTbsWebView;
import com.cyvavo.vipcard.DataManager;
import com.cyvavo.vipcard.R;
import com.cyvavo.vipcard.VipCardActivity;
import com.cyvavo.vipcard.tabs.page.IJsInterfaceListenner;
import com.cyvavo.vipcard.tabs.page.ISSOListenner;
import com.cyvavo.vipcard.tabs.page.JsInterface;
import com.cyvavo.vipcard.tabs.page.NextPageActivity;
import com.cyvavo.vipcard.views.TbsWebViewSetter;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.leefeng.promptlibrary.PromptDialog;

@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
public class WXPayEntryActivity extends VipCardActivity implements IWXAPIEventHandler{
	private IWXAPI api;
	private PullToRefreshTbsWebView webView = null;
	// The address the next refresh loads; OnGotoPay and onResp both replace it.
	private String Url;
	// Set only in onPageFinished and cleared before each reload, so onResume can tell whether the
	// page has finished loading.
	private boolean pageFinished = false;//当前页面是否加载完毕
	// False until the first onResume has scheduled a refresh; OnGotoSSO clears it so the next
	// resume reloads the page.
	private boolean focused = false;
	// Filled by do_pay; null when this instance was created by the WeChat callback, so onResp then
	// takes it from the response.
	private String orderCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_next_page);
		api = WXAPIFactory.createWXAPI(this, DataManager.Ins().getWXAppId());
		// The view has to exist before handleIntent, because onResp can run during that call and
		// its failure branch uses webView.
		intiView();
        api.handleIntent(getIntent(), this);  
	}
	
	@SuppressLint("SimpleDateFormat")
    private void intiView() {
		Url = getIntent().getStringExtra("url");
		
		webView = (PullToRefreshTbsWebView)findViewById(R.id.PullToRefreshTbsWebView);
		
		ILoadingLayout headLabels = webView.getLoadingLayoutProxy(true, false);
		headLabels.setPullLabel("下拉刷新");// 刚下拉时，显示的提示
		headLabels.setRefreshingLabel("加载中...");// 刷新时
		headLabels.setReleaseLabel("松开刷新");// 下来达到一定距离时，显示的提示
		headLabels.setLastUpdatedLabel("刚刚");
		
		webView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
					@Override
					public void onRefresh(PullToRefreshBase<WebView> refreshView) {
						// Cleared so the stopLoading check in onResume does not treat the new load
						// as finished.
						pageFinished = false;
						webView.getRefreshableView().loadUrl(Url);

						SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
						// Formats wall-clock time only, for example "最后刷新时间：14:05:09".
						headLabels.setLastUpdatedLabel("最后刷新时间：" + format.format(new Date()));
					}
		});

		webView.getRefreshableView().setWebViewClient(
			new WebViewClient() {
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						webView.onRefreshComplete();
						// Once a page has loaded, pull-to-refresh is switched off, so later
						// reloads come only from setRefreshing calls made in code.
						if (webView.getCurrentMode() != PullToRefreshBase.Mode.DISABLED)
							webView.setMode(PullToRefreshBase.Mode.DISABLED);
						pageFinished = true;
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
						// Ends the spinner on a load error too; pageFinished stays false in that
						// case.
						webView.onRefreshComplete();
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						return super.shouldOverrideUrlLoading(view, url);
					}
			});
		
		// Page script reaches this activity through PayJsInterface; each callback below forwards a
		// navigation request from the page.
		TbsWebViewSetter.setAll(this, webView.getRefreshableView(), new PayJsInterface(new IJsInterfaceListenner() {
					@Override
					public void onGotoNext(String url) {
						JsInterface.OpenNextPage(WXPayEntryActivity.this, url);
					}

					@Override
					public void onGotoWeb(String url) {
						JsInterface.OpenWebPage(WXPayEntryActivity.this, url);
					}

					@Override
					public void onGotoBack(boolean isBack) {
						// The callback may arrive off the UI thread, so finishing is posted to it.
						WXPayEntryActivity.this.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								goBack();
							}
						});						
					}

					@Override
					public void OnGotoTaobao(String url) {
						JsInterface.OpenTaobao(WXPayEntryActivity.this, url);
					}

					@Override
					public void OnGtotoAPP(String url) {
						JsInterface.OpenOtherApp(WXPayEntryActivity.this, url);
					}

					@Override
					public void OnGotoLogin() {
						JsInterface.OpenLoginPage(WXPayEntryActivity.this);
					}

					@Override
					public void OnGotoPay(String url) {
						// The pay page replaces the current address and is loaded by the refresh
						// started 400 ms later.
						Url = url;
						webView.postDelayed(new Runnable() { 
				            public void run() { 
				            	webView.setRefreshing(); 
				            } 
				        }, 400);
					}
					@Override
					public void OnGotoSSO(String url) {
						JsInterface.OpenSSO(WXPayEntryActivity.this, new ISSOListenner(){
							@Override
							public void OnSuccess() {
							}

							@Override
							public void OnFailure() {

							}

						}, url);						
						// Clearing focused makes the next onResume, after the SSO screen, reload
						// the page.
						focused = false;
					}
		}));		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// A refresh still spinning when the activity comes back is ended first.
		if(webView.isRefreshing())
			webView.onRefreshComplete();
		// The first resume, or the first after SSO, schedules one delayed refresh that loads Url.
		if(!focused && webView != null){
			webView.postDelayed(new Runnable() { 
	            public void run() { 
	            	webView.setRefreshing(); 
	            } 
	        }, 400);
			focused = true;
		}
		// When a load has already completed and the page was set up before, any load in progress
		// is stopped instead.
		if (focused && pageFinished && webView != null) {
			webView.getRefreshableView().stopLoading();
		}
			
	}
	
	@Override
	public void onDestroy(){
		if (webView != null) {
			// Child views are removed and the WebView destroyed before super.onDestroy.
			webView.getRefreshableView().removeAllViews();
			webView.getRefreshableView().destroy();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int key, KeyEvent event){
		// Back closes the activity and does not step through web history.
		if (key == KeyEvent.KEYCODE_BACK) { 
			goBack();
			return true;
		}				
		return super.onKeyDown(key, event);
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // Replacing the stored intent makes later getIntent calls return this one.
      setIntent(intent);
      api.handleIntent(intent, this);
    }
	
	private void goBack(){
		finish();
	}
	
	private class PayJsInterface extends JsInterface{
		public PayJsInterface(){
			super();
		}
		
		public PayJsInterface(IJsInterfaceListenner l){
			super();
			setListenner(l);
		}
	    @JavascriptInterface
	    public void do_pay(final String appId, final String partnerId, final String packAge, final String nonceStr, final String timeStamp, final String prepayid, final String paySign, final String orderCode){
	    	// do_pay is called from page script off the UI thread, so each prompt dialog is posted
	    	// to the UI thread.
	    	if(!DataManager.isApkAvilible(WXPayEntryActivity.this, "com.tencent.mm")){
	    		runOnUiThread(new Runnable(){ 	 
    	            public void run() {    	                
    	            	PromptDialog promptDialog = new PromptDialog(WXPayEntryActivity.this);
	    	    		promptDialog.showWarn("请先安装微信APP，才能使用微信支付");
    	            } 
    	        });				
				return;
			}
	    	
    		// Stops when the installed WeChat reports an API level below the one that supports
    		// payment.
    		if(api.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT){
    			runOnUiThread(new Runnable(){ 	 
    	            public void run() {    	                
    	            	PromptDialog promptDialog = new PromptDialog(WXPayEntryActivity.this);
	    	    		promptDialog.showError("不支持微信支付！");
    	            } 
    	        });				
				return;
    		}
						
	    	WXPayEntryActivity.this.orderCode = orderCode;
	    	
	        // The request is sent from a worker thread.
	        new Thread(new Runnable(){
	            public void run() {
	                PayReq req = new PayReq();
	                req.appId = appId;
	                req.partnerId = partnerId;
	                req.prepayId = prepayid;
	                req.nonceStr = nonceStr;
	                req.timeStamp = timeStamp;
	                req.packageValue = packAge;
	                req.sign = paySign;
	                req.extData = orderCode; // handed back in the answer
	                WXPayEntryActivity.this.api.sendReq(req);
	            }
	        }).start();
	    }
	}

	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
			// An instance started by the WeChat callback has no orderCode yet, so it is taken from
			// the extData set in do_pay.
			if (orderCode == null) orderCode = ((PayResp) resp).extData;
        	if (0 == resp.errCode){
        		Intent intent = new Intent(WXPayEntryActivity.this, NextPageActivity.class);
    			// With host H and order A1 this opens "H#/paydetail?order_code=A1", and this
    			// activity is closed.
    			intent.putExtra("url", String.format("%s#/paydetail?order_code=%s", DataManager.Ins().getHost(), orderCode));
    			startActivity(intent);
        		finish();    		        		
        	}else{
            	// A failed or cancelled payment shows the same detail page here, through a refresh
            	// 400 ms later.
            	Url = String.format("%s#/paydetail?order_code=%s", DataManager.Ins().getHost(), orderCode);
            	webView.postDelayed(new Runnable() { 
		            public void run() { 
		            	webView.setRefreshing(); 
		            } 
		        }, 400);
        	} 	
	    }
  }
}
