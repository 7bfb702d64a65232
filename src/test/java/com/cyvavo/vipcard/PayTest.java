/*
 * Exercises the WeChat pay page end to end: loading an order URL, the two refusals of the page
 * bridge's do_pay call, how a PayResp either opens the order's detail page or reloads it, and the
 * text of the separate result screen. openPay starts the pay activity on an order URL and fires
 * the page-finished callback by hand, so each test begins from a loaded page. web unwraps the TBS
 * WebView from its pull-to-refresh holder, and answer builds a PayResp carrying only an error
 * code.
 */
package com.cyvavo.vipcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.cyvavo.vipcard.stub.Host;
import com.cyvavo.vipcard.tabs.page.JsInterface;
import com.cyvavo.vipcard.tabs.page.NextPageActivity;
import com.cyvavo.vipcard.wxapi.WXPayEntryActivity;
import com.cyvavo.vipcard.wxapi.WXPayEntryActivity2;
import com.handmark.pulltorefresh.library.PullToRefreshTbsWebView;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;

import java.lang.reflect.Method;

public class PayTest extends AppTestBase {

    private WXPayEntryActivity openPay() {
        // The "url" extra is the page the activity loads; the first test expects it back
        // unchanged.
        Intent intent = new Intent(app, WXPayEntryActivity.class).putExtra("url", server.host() + "#/order?id=5");
        WXPayEntryActivity pay = Host.start(intent, WXPayEntryActivity.class);
        // Lets the queued load run, so loadedUrl has a value before onPageFinished is fired with
        // it.
        Host.idle(400);
        // Calls the client's onPageFinished directly, so the activity's page-finished handling has
        // run before a test calls into it.
        web(pay).getWebViewClient().onPageFinished(web(pay), loadedUrl(web(pay)));
        return pay;
    }

    private static WebView web(WXPayEntryActivity pay) {
        // getRefreshableView returns the WebView held inside the pull-to-refresh wrapper.
        return ((PullToRefreshTbsWebView) pay.findViewById(R.id.PullToRefreshTbsWebView)).getRefreshableView();
    }

    private static PayResp answer(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        return resp;
    }

    @Test
    public void payPageLoadsAndPaysOnlyThroughWeChat() throws Exception {
        WXPayEntryActivity pay = openPay();
        assertEquals(server.host() + "#/order?id=5", loadedUrl(web(pay)));
        JsInterface js = bridge(web(pay));
        // do_pay takes eight String parameters and is reached by reflection, as the page's
        // JavaScript reaches it; the array below passes one value for each parameter, in order.
        Method doPay = js.getClass().getMethod("do_pay", String.class, String.class, String.class, String.class,
                String.class, String.class, String.class, String.class);
        doPay.setAccessible(true);
        Object[] order = {"wxappid", "1900000109", "Sign=WXPay", "5K8264ILTKCH16CQ", "1700000000", "wx2017033010242291fcfe0db70013231072", "C380BEC2BFD727A4B6845133519F3AD6", "OC20260001"};

        // With no WeChat package installed, the call stops at the install prompt.
        doPay.invoke(js, order);
        waitForPrompt("请先安装微信APP，才能使用微信支付");

        // Once com.tencent.mm is installed, the same call gets past that check and ends at the
        // not-supported prompt instead.
        install("com.tencent.mm");
        doPay.invoke(js, order);
        waitForPrompt("不支持微信支付！");
    }

    @Test
    public void payAnswerOpensTheOrderOrReloadsIt() {
        WXPayEntryActivity paid = openPay();
        // errCode 0 opens NextPageActivity on a paydetail URL and finishes the pay page.
        paid.onResp(answer(0));
        assertTrue(nextStarted(NextPageActivity.class).getStringExtra("url").startsWith(server.host() + "#/paydetail?order_code="));
        assertTrue(paid.isFinishing());

        WXPayEntryActivity failed = openPay();
        // errCode -1 keeps the page open and reloads its own web view on a paydetail URL; the idle
        // lets that load happen before the URL is read.
        failed.onResp(answer(-1));
        Host.idle(400);
        assertTrue(loadedUrl(web(failed)).startsWith(server.host() + "#/paydetail?order_code="));

        // WeChat's answer starts a new pay page when none is open.
        Bundle bundle = new Bundle();
        PayResp resp = answer(-1);
        // extData carries the order code that must come back as order_code in the URL asserted
        // below.
        resp.extData = "OC20260001";
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        WXPayEntryActivity fresh = Host.start(nextStarted(WXPayEntryActivity.class), WXPayEntryActivity.class);
        Host.idle(400);
        assertEquals(server.host() + "#/paydetail?order_code=OC20260001", loadedUrl(web(fresh)));
    }

    @Test
    public void payResultScreenTellsTheOutcome() {
        // Before any answer arrives, the screen shows the waiting text.
        WXPayEntryActivity2 result = Host.start(new Intent(app, WXPayEntryActivity2.class), WXPayEntryActivity2.class);
        TextView text = (TextView) result.findViewById(R.id.result_tv);
        assertEquals("等待结果...", text.getText().toString());
        result.onResp(answer(0));
        assertEquals("支付成功", text.getText().toString());
        // Each onResp replaces the text: -2 reads as cancelled, and any other failing code is
        // shown with its number, as -1 is here.
        result.onResp(answer(-2));
        assertEquals("支付取消", text.getText().toString());
        result.onResp(answer(-1));
        assertEquals("支付失败: code = -1", text.getText().toString());
    }
}
