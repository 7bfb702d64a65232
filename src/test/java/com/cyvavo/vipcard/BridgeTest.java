/*
 * Exercises the JavaScript bridge, JsInterface, that the app's web pages call, under Robolectric.
 * Each test takes a bridge from a loaded page: either the preloaded mall view, through mallBridge,
 * or a NextPageActivity on the #/sso route. It then calls goto_* methods and checks what follows,
 * through the intent nextStarted returns, a prompt through waitForPrompt, or the shadow history of
 * the web view. Apps are faked by pairing install with appOpens, so each case runs first without
 * the target package and then with it. TrackedWebView records the view that loaded last, which
 * redirectToAuthorize uses to drive a page the test holds no reference to.
 */
package com.cyvavo.vipcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.cyvavo.vipcard.account.LoginActivity;
import com.cyvavo.vipcard.stub.Host;
import com.cyvavo.vipcard.tabs.page.JsInterface;
import com.cyvavo.vipcard.tabs.page.NextPageActivity;
import com.cyvavo.vipcard.tabs.page.WebActivity;
import com.cyvavo.vipcard.wxapi.WXPayEntryActivity;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

/**
 * Registering the shadow for the whole class routes every platform loadUrl in these tests through
 * TrackedWebView, so its last field gets set.
 */
@Config(shadows = BridgeTest.TrackedWebView.class)
public class BridgeTest extends AppTestBase {
    /**
     * Both URLs are also the exact strings appOpens registers, so a view intent only resolves when
     * the code passes one of them unchanged.
     */
    private static final String TAOBAO_ITEM = "https://item.taobao.com/item.htm?id=1";
    private static final String AUTHORIZE = "https://oauth.taobao.com/authorize?client_id=1&response_type=code";

    /**
     * Remembers the web view that loaded last, so the test can play the engine of a hidden one.
     */
    @Implements(android.webkit.WebView.class)
    public static class TrackedWebView extends ShadowWebView {
        /**
         * Static so the static redirectToAuthorize can read it without a shadow instance. Each
         * later loadUrl overwrites it, so it points at the hidden page only while nothing else has
         * loaded since.
         */
        static android.webkit.WebView last;
        @RealObject
        private android.webkit.WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The real load runs first, so getLastLoadedUrl on this shadow already holds url by
            // the time last is read.
            super.loadUrl(url);
            last = real;
        }
    }

    /**
     * Registers a resolver entry for an ACTION_VIEW intent on exactly this URL. Installing the
     * package alone does not make the view intents resolve: goto_sso still fails after install
     * until AUTHORIZE is registered.
     */
    private void appOpens(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.taobao.taobao";
        info.activityInfo.name = "com.taobao.BrowserActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    /**
     * The bridge comes from the inner web view of the page DataManager keeps as preloaded, so
     * startMain has to run before that view is read.
     */
    private JsInterface mallBridge() throws Exception {
        startMain();
        return bridge(DataManager.Ins().getPrepareLoadedView().getRefreshableView());
    }

    private String startedUrl(Class<?> type) {
        return nextStarted(type).getStringExtra("url");
    }

    @Test
    public void tabBridgeGivesTheTokenAndOpensPages() throws Exception {
        JsInterface js = mallBridge();
        String host = server.host();

        // get_token must hand the page the stored account's token unchanged.
        assertEquals(DataManager.Ins().loadAccount().getToken(), js.get_token());
        // A relative route becomes host#/route plus a _t parameter, joined with & when the route
        // already has a query, e.g. goods?id=7 gives host#/goods?id=7&_t=.... A full URL that
        // starts with host, as in the next call, is passed through with no _t.
        js.goto_next("goods?id=7");
        assertTrue(startedUrl(NextPageActivity.class).startsWith(host + "#/goods?id=7&_t="));
        js.goto_next(host + "#/help");
        assertEquals(host + "#/help", startedUrl(NextPageActivity.class));
        // This route has no query, so _t is joined with ? instead, and goto_adv targets
        // WebActivity rather than NextPageActivity.
        js.goto_adv("activity/1");
        assertTrue(startedUrl(WebActivity.class).startsWith(host + "#/activity/1?_t="));
        js.goto_pay("order?id=5");
        assertTrue(startedUrl(WXPayEntryActivity.class).startsWith(host + "#/order?id=5&_t="));

        WebView web = DataManager.Ins().getPrepareLoadedView().getRefreshableView();
        // Two history entries give the view one step to go back, so goto_back_refresh is expected
        // to call goBack exactly once.
        shadowOf(engine(web)).pushEntryToHistory(host + "#/");
        shadowOf(engine(web)).pushEntryToHistory(host + "#/goods");
        js.goto_back_refresh();
        assertEquals(1, shadowOf(engine(web)).getGoBackInvocations());

        js.goto_login();
        // goto_login opens the login screen with come_from 101.
        assertEquals(101, nextStarted(LoginActivity.class).getIntExtra("come_from", 0));
    }

    @Test
    public void tabBridgeOpensTaobaoAndOtherApps() throws Exception {
        JsInterface js = mallBridge();
        // With the package missing, no view intent is started and a prompt appears instead. Types
        // 1 and 2 use the second argument, the item URL; type 5 uses the third, the tbopen link,
        // and shows a different prompt.
        js.goto_taobao(1, TAOBAO_ITEM, "");
        waitForPrompt("请先安装淘宝APP！");
        js.goto_taobao(5, "", "tbopen://item?id=1");
        waitForPrompt("请先安装相应的APP！");

        // After install and appOpens, each type starts a view intent whose data is the URL that
        // type selects.
        install("com.taobao.taobao");
        appOpens(TAOBAO_ITEM);
        appOpens("tbopen://item?id=1");
        js.goto_taobao(2, TAOBAO_ITEM, "");
        assertEquals(Uri.parse(TAOBAO_ITEM), nextStarted(Intent.ACTION_VIEW).getData());
        js.goto_taobao(5, "", "tbopen://item?id=1");
        assertEquals(Uri.parse("tbopen://item?id=1"), nextStarted(Intent.ACTION_VIEW).getData());
    }

    /**
     * Plays the engine of the hidden authorisation page: it is sent on to Taobao's authorize URL.
     */
    private static void redirectToAuthorize() {
        // Right after goto_sso, the view that loaded last is the authorisation page.
        android.webkit.WebView hidden = TrackedWebView.last;
        // The request is built by hand as a main-frame GET redirect to AUTHORIZE, which is what
        // the client's shouldOverrideUrlLoading receives.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(AUTHORIZE);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return true;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
        // The client must claim the redirect in both the failure and the success case. Only the
        // toast tells which branch ran.
        assertTrue(shadowOf(hidden).getWebViewClient().shouldOverrideUrlLoading(hidden, request));
    }

    @Test
    public void ssoAuthorisesThroughTaobao() throws Exception {
        saveLogin();
        NextPageActivity page = Host.start(new Intent(app, NextPageActivity.class).putExtra("url", server.host() + "#/sso"), NextPageActivity.class);
        // The bridge comes from the web view inside the page's pull-to-refresh container.
        JsInterface js = bridge(((com.handmark.pulltorefresh.library.PullToRefreshTbsWebView) page.findViewById(R.id.PullToRefreshTbsWebView)).getRefreshableView());
        String authPage = server.host() + "#/taobao_auth";

        // Without the package installed, goto_sso only shows the missing-app prompt.
        js.goto_sso(authPage);
        waitForPrompt("请先安装淘宝APP！");

        install("com.taobao.taobao");
        js.goto_sso(authPage);
        // With the package installed, goto_sso loads authPage in a view whose only handle here is
        // TrackedWebView.last.
        assertEquals(authPage, shadowOf(TrackedWebView.last).getLastLoadedUrl());
        redirectToAuthorize();
        // The package is installed but nothing resolves AUTHORIZE yet, so the redirect ends in the
        // failure toast.
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());

        // Once AUTHORIZE resolves, a fresh goto_sso and redirect give the success toast and a view
        // intent carrying AUTHORIZE.
        appOpens(AUTHORIZE);
        js.goto_sso(authPage);
        redirectToAuthorize();
        assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.parse(AUTHORIZE), nextStarted(Intent.ACTION_VIEW).getData());
    }
}
