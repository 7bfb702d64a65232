/*
 * Pins down the small rules the screen tests lean on: version comparison, time-stamped routes,
 * JavaScript escaping for localStorage, the JSON parser's null cases, the blank account and the
 * pull-to-refresh threshold. Each test calls the unit directly, with no screen flow around it, so
 * a failure points at the rule itself.
 */
package com.cyvavo.vipcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cyvavo.vipcard.entity.BaseEntity;
import com.cyvavo.vipcard.entity.EUserInfo;
import com.cyvavo.vipcard.entity.Entity;
import com.cyvavo.vipcard.entity.JsonResponseParser;
import com.cyvavo.vipcard.model.TAccount;
import com.cyvavo.vipcard.system.UpdateAsyncTask;
import com.cyvavo.vipcard.tabs.page.JsInterface;
import com.cyvavo.vipcard.views.TbsWebViewSetter;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Type;

/**
 * The rules the jobs rest on, where a fault would slip past the job tests.
 */
public class RulesTest extends AppTestBase {

    @Test
    public void versionsCompareByNumberOfMajorThenMinor() {
        // compareVersion gives 1, -1 or 0, and it compares parts as numbers, so "1.10" beats "1.9"
        // because 10 > 9, where a text comparison would rank it lower.
        assertEquals(1, UpdateAsyncTask.compareVersion("1.1", "1.0"));
        assertEquals(-1, UpdateAsyncTask.compareVersion("1.0", "1.1"));
        assertEquals(1, UpdateAsyncTask.compareVersion("2.0", "1.9"));
        assertEquals(-1, UpdateAsyncTask.compareVersion("0.9", "1.0"));
        assertEquals(1, UpdateAsyncTask.compareVersion("1.10", "1.9"));
        assertEquals(0, UpdateAsyncTask.compareVersion("1.0", "1.0"));
        // A missing minor part ("2"), a non-numeric one ("1.x") and a null string all give 0, the
        // same as equal versions, rather than an exception.
        assertEquals(0, UpdateAsyncTask.compareVersion("2", "1.0"));
        assertEquals(0, UpdateAsyncTask.compareVersion("1.x", "1.0"));
        assertEquals(0, UpdateAsyncTask.compareVersion(null, "1.0"));
    }

    @Test
    public void timeStampJoinsTheRouteWithItsOwnSeparator() {
        // AddT2Uri joins _t with & when the route already has a query and with ? when it has none;
        // the value changes on every call, so a regex checks only that it is digits.
        assertTrue(JsInterface.AddT2Uri("goods?id=1").matches("goods\\?id=1&_t=\\d+"));
        assertTrue(JsInterface.AddT2Uri("home").matches("home\\?_t=\\d+"));
    }

    @Test
    public void localStorageValuesAreEscapedForJavaScript() {
        WebView web = new WebView(Robolectric.buildActivity(Activity.class).setup().get());
        // The input holds a quote, a backslash, a newline and U+2028, each of which would break a
        // single-quoted JavaScript string; the expected script shows each one escaped.
        TbsWebViewSetter.setLocalStorage(web, "user's", "a\\b\n'c'\u2028");
        // The last script the engine evaluated is read back through its Robolectric shadow.
        assertEquals("window.localStorage.setItem('user\\'s','a\\\\b\\n\\'c\\'\\u2028');",
                shadowOf(engine(web)).getLastEvaluatedJavascript());
    }

    @Test
    public void parserGivesNullForAnEmptyOrBrokenBody() throws Throwable {
        JsonResponseParser parser = new JsonResponseParser();
        // A null, an empty or a truncated body each give null rather than throwing.
        assertNull(parser.parse(BaseEntity.class, BaseEntity.class, null));
        assertNull(parser.parse(BaseEntity.class, BaseEntity.class, ""));
        assertNull(parser.parse(BaseEntity.class, BaseEntity.class, "{\"code\":"));
        // The TypeToken keeps the generic type Entity<EUserInfo>, so data parses as EUserInfo; the
        // absent amount stays null rather than becoming 0.
        Type type = new TypeToken<Entity<EUserInfo>>() {}.getType();
        Entity<EUserInfo> info = (Entity<EUserInfo>) parser.parse(type, Entity.class,
                "{\"code\":0,\"msg\":\"ok\",\"data\":{\"card\":\"VIP1\",\"score\":7}}");
        assertEquals("VIP1", info.getData().getCard());
        assertEquals(7, info.getData().getScore().intValue());
        assertNull(info.getData().getAmount());
    }

    @Test
    public void accountWithoutARowIsBlankAndLogsInOnlyWithAutoAndToken() {
        // With no row saved, the account comes back as type 0 with empty strings, not nulls.
        TAccount blank = DataManager.Ins().loadAccount();
        assertEquals(0, blank.getType());
        assertEquals("", blank.getUser());
        assertEquals("", blank.getToken());
        assertFalse(blank.canSetLogined());

        // A type-1 account with an empty token still cannot be marked logged in; the same account
        // with a token can.
        saveAccount(1, PHONE, "");
        assertFalse(DataManager.Ins().loadAccount().canSetLogined());
        saveAccount(1, PHONE, "t0k3n");
        assertTrue(DataManager.Ins().loadAccount().canSetLogined());
    }

    @Test
    public void pullRefreshesOnlyPastTheHeaderFromTheStartAndNotWhenDisabled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshScrollView view = new PullToRefreshScrollView(activity);
        activity.setContentView(view);
        // A one-element array serves as a counter the lambda can change.
        int[] refreshes = {0};
        view.setOnRefreshListener(v -> refreshes[0]++);

        // An 80-pixel pull stays short of the header, so nothing refreshes.
        MainScreenTest.pull(view, 80);
        assertEquals(0, refreshes[0]);
        assertFalse(view.isRefreshing());

        // DISABLED ignores even a 300-pixel pull, yet setRefreshing still calls the listener once,
        // so the mode blocks only gestures.
        view.setMode(PullToRefreshBase.Mode.DISABLED);
        MainScreenTest.pull(view, 300);
        assertEquals(0, refreshes[0]);
        view.setRefreshing();
        assertEquals(1, refreshes[0]);
        // Ends that refresh, so the next pull can start a new one.
        view.onRefreshComplete();

        view.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Back in PULL_FROM_START, the same 300-pixel pull refreshes: the count reaches 2 and the
        // view stays refreshing.
        MainScreenTest.pull(view, 300);
        assertEquals(2, refreshes[0]);
        assertTrue(view.isRefreshing());
    }
}
