/*
 * Tests the member tab, whose fragment in empty_view is the person view while logged in and a
 * LoginFragment after logout. member looks the fragment up again on every call, because logout and
 * login swap it. The person view's fields, badge and menu rows are checked against the test
 * server's data and the screens they open. The keep-alive checks follow MainWorkService start and
 * stop intents and the is_start_daemon flag in the watch_process preferences as the login state
 * changes.
 */
package com.cyvavo.vipcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvavo.vipcard.account.LoginFragment;
import com.cyvavo.vipcard.service.MainWorkService;
import com.cyvavo.vipcard.stub.Host;
import com.cyvavo.vipcard.tabs.PersonFragment;
import com.cyvavo.vipcard.tabs.page.NextPageActivity;
import com.cyvavo.vipcard.tabs.page.PersonInfoActivity;
import com.cyvavo.vipcard.tabs.page.SetActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The native member tab and the keep-alive service that follows the login.
 */
public class MemberTest extends AppTestBase {

    private static Fragment member(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.empty_view);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void memberTabShowsTheUserAndItsMenuOpensPages() throws Exception {
        MainActivity main = startMain();
        MainScreenTest.showTab(main, 6);
        View person = member(main).getView();
        // The fields start empty and are filled later, so the test waits until card_num has text
        // before reading any of them.
        Host.waitFor(() -> text(person, R.id.card_num).length() > 0);

        assertEquals("VIP00000001", text(person, R.id.card_num));
        assertEquals("00001234", text(person, R.id.card_score));
        assertEquals("56.8", text(person, R.id.amount_tv));
        assertEquals("9", text(person, R.id.coin_tv));
        // The badge becomes visible separately from the text, so it gets its own wait.
        Host.waitFor(() -> person.findViewById(R.id.badge).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, person.findViewById(R.id.collect_box).getVisibility());

        person.findViewById(R.id.info_box).performClick();
        assertTrue(nextStarted(PersonInfoActivity.class).getStringExtra("url").startsWith(server.host() + "#/userinfo?_t="));
        person.findViewById(R.id.order_box).performClick();
        assertEquals(server.host() + "#/orderlist", nextStarted(NextPageActivity.class).getStringExtra("url"));
        person.findViewById(R.id.set_box).performClick();
        // set_box starts SetActivity for a result with request code 105. Peeking leaves that start
        // in place so nextStarted can still check it.
        assertEquals(105, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        assertEquals(SetActivity.class.getName(), nextStarted(SetActivity.class).getComponent().getClassName());
        person.findViewById(R.id.help_box).performClick();
        assertEquals(server.host() + "#/help", nextStarted(NextPageActivity.class).getStringExtra("url"));
    }

    @Test
    public void logoutTurnsTheTabToLoginAndALoginThereTurnsItBack() throws Exception {
        MainActivity main = startMain();
        MainScreenTest.showTab(main, 6);
        member(main).getView().findViewById(R.id.logout_bt).performClick();
        // A short idle lets the fragment swap finish before the tab is checked.
        Host.idle(100);

        assertTrue(member(main) instanceof LoginFragment);
        assertFalse(DataManager.Ins().isLogin());
        // After logout, loadAccount still returns an account, with its token set to the empty
        // string.
        assertEquals("", DataManager.Ins().loadAccount().getToken());

        loginOnTheTab(main);
        assertTrue(DataManager.Ins().isLogin());
    }

    /**
     * Logs in with the password form on the tab and waits for PersonFragment to replace the login
     * fragment.
     */
    private static void loginOnTheTab(MainActivity main) {
        View login = member(main).getView();
        login.findViewById(R.id.pwd_login_rb).performClick();
        ((EditText) login.findViewById(R.id.phone_et)).setText(PHONE);
        ((EditText) login.findViewById(R.id.pwd_et)).setText(PASSWORD);
        login.findViewById(R.id.login_bt).performClick();
        Host.waitFor(() -> member(main) instanceof PersonFragment);
    }

    @Test
    public void keepAliveServiceRunsWhileLoggedIn() throws Exception {
        // The daemon log line is checked before startMain, so it was written when the app started.
        assertTrue(ShadowLog.getLogsForTag("wsh-daemon").stream().anyMatch(log -> log.msg.equals("启动主进程")));
        MainActivity main = startMain();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainWorkService.class.getName(), started.getComponent().getClassName());
        assertTrue(app.getSharedPreferences("watch_process", 0).getBoolean("is_start_daemon", false));

        MainScreenTest.showTab(main, 6);
        main.Logout();
        // Logout stops the service and clears the flag; logging in again starts the service and
        // sets the flag again.
        assertEquals(MainWorkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(app.getSharedPreferences("watch_process", 0).getBoolean("is_start_daemon", true));

        Host.idle(100);
        loginOnTheTab(main);
        assertEquals(MainWorkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(app.getSharedPreferences("watch_process", 0).getBoolean("is_start_daemon", false));
    }
}
