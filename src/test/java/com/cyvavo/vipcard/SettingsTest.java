/*
 * Drives the settings flows: the me tab's bridge calls for clearing the cache, checking the
 * version and opening settings, the settings screen's logout and menu, and the about screen's
 * update checks and kernel page. Bridge methods are called by reflection, as page JavaScript calls
 * them. Outcomes are read from prompts, started intents, result codes, cookies and the stored
 * account.
 */
package com.cyvavo.vipcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.cyvavo.vipcard.stub.Host;
import com.cyvavo.vipcard.tabs.page.AboutActivity;
import com.cyvavo.vipcard.tabs.page.JsInterface;
import com.cyvavo.vipcard.tabs.page.KernelActivity;
import com.cyvavo.vipcard.tabs.page.PersonInfoActivity;
import com.cyvavo.vipcard.tabs.page.SetActivity;
import com.handmark.pulltorefresh.library.PullToRefreshTbsWebView;

import org.junit.Test;

import java.lang.reflect.Method;

/**
 * The me web tab's own bridge, the settings screen and the about screen.
 */
public class SettingsTest extends AppTestBase {

    /**
     * Calls a method of the tab's own bridge by name, as the page's JavaScript does.
     */
    private static void call(JsInterface bridge, String method) throws Exception {
        // getMethod finds the public method with no parameters by name; setAccessible lets the
        // call go through even when the bridge's class itself is not public.
        Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        m.invoke(bridge);
    }

    @Test
    public void meTabBridgeClearsChecksTheVersionAndOpensSettings() throws Exception {
        MainActivity main = startMain();
        // Tab 5 is the me web tab; its web view carries the bridge.
        JsInterface js = bridge(((com.cyvavo.vipcard.tabs.ITabPage) MainScreenTest.showTab(main, 5)).GetWebView());

        // Clearing shows a progress prompt first, then a done prompt after the 1.5-second idle.
        call(js, "goto_clear");
        waitForPrompt("清除缓存...");
        Host.idle(1500);
        waitForPrompt("清除完毕");

        call(js, "goto_check_version");
        // The server offers 1.1 against the app's 1.0, the version the about screen shows, so the
        // check finds an update.
        waitForPrompt("发现新版本: V1.1 是否现在更新");

        call(js, "goto_setting");
        // Settings is started for a result, which is how a logout gets back to the main screen.
        Intent set = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SetActivity.class.getName(), set.getComponent().getClassName());
    }

    @Test
    public void settingsLogoutReachesTheMainScreen() throws Exception {
        MainActivity main = startMain();
        JsInterface js = bridge(((com.cyvavo.vipcard.tabs.ITabPage) MainScreenTest.showTab(main, 5)).GetWebView());
        call(js, "goto_setting");
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        SetActivity set = Host.start(request, SetActivity.class);
        // Waits until the badge shows, so the screen's startup work has finished before logout is
        // clicked.
        Host.waitFor(() -> set.findViewById(R.id.badge).getVisibility() == View.VISIBLE);

        set.findViewById(R.id.logout_box).performClick();
        assertTrue(set.isFinishing());
        // Logout finishes settings with result code 886; Robolectric does not hand results back by
        // itself, so receiveResult delivers it to main, which must then clear the login and the
        // stored token.
        assertEquals(886, shadowOf(set).getResultCode());
        shadowOf(main).receiveResult(request, 886, shadowOf(set).getResultIntent());
        assertFalse(DataManager.Ins().isLogin());
        assertEquals("", DataManager.Ins().loadAccount().getToken());
    }

    @Test
    public void settingsMenuOpensItsPages() {
        SetActivity set = Host.start(new Intent(app, SetActivity.class), SetActivity.class);
        set.findViewById(R.id.about_box).performClick();
        assertEquals(AboutActivity.class.getName(), nextStarted(AboutActivity.class).getComponent().getClassName());
        set.findViewById(R.id.changepwd_box).performClick();
        // The change-password route carries a _t time stamp, so only its prefix is checked.
        assertTrue(nextStarted(PersonInfoActivity.class).getStringExtra("url").startsWith(server.host() + "#/changepsw?_t="));
        // A cookie is set first, so that the clear can be shown to remove it, leaving getCookie
        // with null.
        CookieManager.getInstance().setCookie(server.host(), "member=1");
        set.findViewById(R.id.clear_box).performClick();
        waitForPrompt("清除缓存...");
        Host.idle(1500);
        waitForPrompt("清除完毕");
        assertNull(CookieManager.getInstance().getCookie(server.host()));
    }

    @Test
    public void aboutShowsTheVersionAndChecksForUpdates() throws Exception {
        AboutActivity about = Host.start(new Intent(app, AboutActivity.class), AboutActivity.class);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version_tv)).getText().toString());
        Host.waitFor(() -> about.findViewById(R.id.badge).getVisibility() == View.VISIBLE);
        about.findViewById(R.id.check_box).performClick();
        // The negative button dismisses the offer without taking the update.
        waitForPrompt("发现新版本: V1.1 是否现在更新").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // One button, three outcomes: an equal server version gives the up-to-date prompt, and a
        // stopped server gives the error prompt.
        setServerVersion("1.0");
        about.findViewById(R.id.check_box).performClick();
        waitForPrompt("已是最新版本!");

        server.stop();
        about.findViewById(R.id.check_box).performClick();
        waitForPrompt("获取新版本异常");

        about.findViewById(R.id.kernel_box).performClick();
        // The kernel page is started from the intent the about screen sent; after the idle it has
        // loaded the debug TBS address.
        KernelActivity kernel = Host.start(nextStarted(KernelActivity.class), KernelActivity.class);
        assertEquals("内核工具", ((TextView) kernel.findViewById(R.id.title_tv)).getText().toString());
        Host.idle(400);
        assertEquals("http://debugtbs.qq.com/",
                loadedUrl(((PullToRefreshTbsWebView) kernel.findViewById(R.id.PullToRefreshTbsWebView)).getRefreshableView()));
    }
}
