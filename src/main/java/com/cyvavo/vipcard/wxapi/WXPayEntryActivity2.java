/*
 * Shows the result of a WeChat payment as one line of text. WeChat's answer arrives through
 * handleIntent in onCreate or onNewIntent, and onResp turns its error code into msg and posts it
 * to resultTV. In onCreate, handleIntent runs before initView, so msg starts as a waiting text
 * that initView shows until a result replaces it.
 */
package com.cyvavo.vipcard.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyvavo.vipcard.DataManager;
import com.cyvavo.vipcard.R;
import com.cyvavo.vipcard.VipCardActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity2 extends VipCardActivity implements IWXAPIEventHandler {
	private IWXAPI api;
    private TextView resultTV;
    /**
     * Kept as a field so a result that arrives before initView is still shown when the view is
     * bound.
     */
    private String msg = "等待结果...";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_pay_result);		
		api = WXAPIFactory.createWXAPI(this, DataManager.Ins().getWXAppId());
        api.handleIntent(getIntent(), this);
        
    	initView();		
	}
	
    private void initView(){
    	((ImageButton) findViewById(R.id.back_bt)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
            	Intent intent = WXPayEntryActivity2.this.getIntent();
            	// The back button returns the current intent with RESULT_CANCELED.
            	setResult(RESULT_CANCELED, intent);
            	finish();
            }
        });
    	resultTV = (TextView) findViewById(R.id.result_tv);   	
    	resultTV.setText(WXPayEntryActivity2.this.msg);  
    }

	@Override
    protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      setIntent(intent);
      api.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
	    if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
        	// Code 0 is success and -2 is a cancel by the user; any other code is shown with its
        	// value, for example -1 gives "支付失败: code = -1".
        	if (0 == resp.errCode){
        		msg = "支付成功";

        	}else if(resp.errCode == -2){
        		msg = "支付取消";
        	}else{
        		msg = String.format("支付失败: code = %d", resp.errCode);
        	}  
            runOnUiThread(new Runnable(){ 	 
	            public void run() {	                
	            	// When onResp runs during handleIntent on the UI thread, resultTV is still
	            	// null; the exception is swallowed, and initView then shows the stored msg.
	            	try{
		            	resultTV.setText(msg);
	            	}catch(Exception ex){
	            		
	            	}
	            } 
            }); 	
	    }
	}
}
