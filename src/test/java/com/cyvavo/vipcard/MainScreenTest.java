/*
 * Tests MainActivity's tab bar and its web pages. showTab clicks a tab by its position in tab_bar,
 * idles, and returns the fragment in main_content that is not hidden, so a tab switch is seen as
 * fragments being shown and hidden. Position 0 is the mall, which reuses the preloaded web view.
 * Positions 1 to 5 load their routes on first show, and 6 holds MeSwapFragment. pull feeds raw
 * touch events so the pull-to-refresh parent reacts as it would to a finger.
 */
package com.cyvavo.vipcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyvavo.vipcard.stub.Host;
import com.cyvavo.vipcard.tabs.ITabPage;
import com.cyvavo.vipcard.tabs.MallFragment;
import com.cyvavo.vipcard.views.MeSwapFragment;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainScreenTest extends AppTestBase {

    static Fragment showTab(MainActivity main, int index) {
        ((ViewGroup) main.findViewById(R.id.tab_bar)).getChildAt(index).performClick();
        // The 500 ms idle lets the switch and any delayed first load run before current is read.
        Host.idle(500);
        return current(main);
    }

    static Fragment current(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.main_content && !fragment.isHidden()) {
                return fragment;
            }
        }
        // Reached when every fragment in main_content is hidden or none is attached.
        return null;
    }

    /**
     * Drags the view down by the given distance, as a finger would.
     */
    static void pull(View view, float distance) {
        // All events share one timestamp; only the y coordinate changes.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // The finger goes down at y 10 and then moves in steps of distance/4 from y 30 up to 10 +
        // distance. For 300 the moves are at 30, 105, 180 and 255, and the lift is at 310.
        for (float y = 30; y <= 10 + distance; y += distance / 4) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 50, 10 + distance, 0));
    }

    @Test
    public void everyTabLoadsItsPageOnFirstShow() throws Exception {
        MainActivity main = startMain();
        MallFragment mall = (MallFragment) current(main);
        // The mall must use the very web view DataManager preloaded, not a new one.
        assertSame(DataManager.Ins().getPrepareLoadedView().getRefreshableView(), mall.GetWebView());

        String[] routes = {"home", "panicbuying", "recreation", "help", "me"};
        for (int i = 0; i < routes.length; i++) {
            WebView web = ((ITabPage) showTab(main, i + 1)).GetWebView();
            assertTrue(loadedUrl(web), loadedUrl(web).startsWith(server.host() + "#/" + routes[i] + "?_t="));
        }
        // Position 6 holds a MeSwapFragment rather than a web page, and returning to 0 must show
        // the same mall instance again.
        assertTrue(showTab(main, 6) instanceof MeSwapFragment);
        assertSame(mall, showTab(main, 0));
        assertEquals(View.VISIBLE, mall.getView().getVisibility());
    }

    @Test
    public void mallWithoutAPreloadedPageLoadsItsOwn() throws Exception {
        saveLogin();
        // With prepare_loaded false there is no preloaded view, so the mall must load the home
        // route in its own view.
        MainActivity main = Host.start(new Intent(app, MainActivity.class).putExtra("prepare_loaded", false), MainActivity.class);
        Host.idle(500);

        WebView web = ((ITabPage) current(main)).GetWebView();
        assertTrue(loadedUrl(web).startsWith(server.host() + "#/?_t="));

        // Left before the mall's delayed first load runs.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("prepare_loaded", false)).setup();
        WebView gone = ((ITabPage) current(left.get())).GetWebView();
        // The activity is destroyed before the idle, so loadedUrl stays null only if the pending
        // load is dropped once the activity is gone.
        left.pause().stop().destroy();
        Host.idle(500);
        assertNull(loadedUrl(gone));
    }

    @Test
    public void pullReloadsAndBackWalksTheHistoryThenLeaves() throws Exception {
        MainActivity main = startMain();
        WebView web = ((ITabPage) showTab(main, 5)).GetWebView();
        // The page is reported finished before the pull, as a loaded page would be.
        web.getWebViewClient().onPageFinished(web, loadedUrl(web));

        pull((View) web.getParent(), 300);
        assertEquals(1, shadowOf(engine(web)).getReloadInvocations());

        shadowOf(engine(web)).pushEntryToHistory(server.host() + "#/me");
        shadowOf(engine(web)).pushEntryToHistory(server.host() + "#/me/orders");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history present, back steps the web view back once and keeps the task. The second
        // press moves the whole task to the back.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(engine(web)).getGoBackInvocations());
        assertFalse(shadowOf(main).isTaskMovedToBack());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }
}
