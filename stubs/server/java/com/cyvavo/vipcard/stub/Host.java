// The host's part of the app's start, with Robolectric as the app's host here: see README.md.
package com.cyvavo.vipcard.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvavo.vipcard.DataManager;
import com.cyvavo.vipcard.LaunchActivity;
import com.tencent.smtt.sdk.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class Host {

    private Host() {
    }

    /**
     * Launches LaunchActivity with window focus, plays the web view's part of the splash (the
     * preloaded page finishes, or fails and then finishes, as a web view reports a failed load),
     * and returns the intent of the screen the splash starts.
     */
    public static Intent launch(boolean pageLoads) {
        start(new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class), LaunchActivity.class);
        waitFor(() -> DataManager.Ins().getPrepareLoadedView() != null);
        WebView web = DataManager.Ins().getPrepareLoadedView().getRefreshableView();
        if (pageLoads) {
            web.getWebViewClient().onPageFinished(web, web.getUrl());
        } else {
            web.getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", web.getUrl());
            web.getWebViewClient().onPageFinished(web, web.getUrl());
        }
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Starts an activity as the system would (created, resumed, focused) and lets its queued work
     * run.
     */
    public static <T extends Activity> T start(Intent intent, Class<T> type) {
        T activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
        idle(100);
        return activity;
    }

    /**
     * Runs the main looper, moving its clock on, until the condition holds; fails after 15 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The texts a screen shows, in view order.
     */
    public static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
