/*
 * Covers the ways LoginActivity signs in (SMS code, password and the wx_login_bt path) plus its
 * links and back button. requestCode waits until the login view has stored a batch id, then reads
 * the code from the last line of the test server's log. assertLoggedInAs checks a success through
 * the MainActivity start, the saved account and DataManager's state. Each error is checked with
 * waitForPrompt against the exact text the screen shows.
 */
package com.cyvavo.vipcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.cyvavo.vipcard.account.LoginActivity;
import com.cyvavo.vipcard.account.LoginView;
import com.cyvavo.vipcard.model.TAccount;
import com.cyvavo.vipcard.stub.Host;
import com.cyvavo.vipcard.tabs.page.NextPageActivity;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;

public class LoginTest extends AppTestBase {

    /**
     * come_from marks who opened the screen; in these tests only 0 leaves the back button visible,
     * while 100 and 101 hide it.
     */
    private LoginActivity openLogin(int comeFrom) {
        Intent intent = new Intent(app, LoginActivity.class).putExtra("come_from", comeFrom);
        return Host.start(intent, LoginActivity.class);
    }

    private static void type(LoginActivity login, int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    /**
     * Asks for a code and returns what the server's SMS gateway (its log) sent.
     */
    private String requestCode(LoginActivity login, String phone) throws Exception {
        type(login, R.id.phone_et, phone);
        login.findViewById(R.id.code_bt).performClick();
        // _batchId is private, so it is read by reflection. Polling until it is non-null gives the
        // code request time to finish before the server log is read.
        Field batch = LoginView.class.getDeclaredField("_batchId");
        batch.setAccessible(true);
        // The LoginView is reached as the parent of middle_bar.
        LoginView loginView = (LoginView) login.findViewById(R.id.middle_bar).getParent();
        Host.waitFor(() -> {
            try {
                return batch.get(loginView) != null;
            } catch (IllegalAccessException e) {
                // Wraps the checked exception so the lambda fits Host.waitFor; setAccessible(true)
                // above should keep it from being thrown.
                throw new AssertionError(e);
            }
        });
        List<String> log = server.log();
        // The last log line must be this phone's SMS, and the code is the text after its last
        // space. For example, "SMS to 13700001111: code 4821" gives "4821".
        String line = log.get(log.size() - 1);
        assertTrue(line, line.startsWith("SMS to " + phone + ": code "));
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    private void assertLoggedInAs(int type, String user) {
        // The login must have started MainActivity before the saved account is checked.
        nextStarted(MainActivity.class);
        TAccount account = DataManager.Ins().loadAccount();
        // The tests here expect type 0 after an SMS login, 1 after a password login and 2 after
        // the wx_login_bt path.
        assertEquals(type, account.getType());
        assertEquals(user, account.getUser());
        assertTrue(account.canSetLogined());
        assertEquals(account.getToken(), DataManager.Ins().getUserToken());
        assertTrue(DataManager.Ins().isLogin());
    }

    @Test
    public void smsCodeFromTheStartLogsIn() throws Exception {
        LoginActivity login = Host.start(Host.launch(true), LoginActivity.class);
        // A full launch shows the update prompt first; its negative button dismisses it so the
        // form can be used.
        waitForPrompt("发现新版本: V1.1 是否现在更新").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        String code = requestCode(login, "13700001111");
        // The code button's text ending in the seconds suffix shows the countdown has started
        // before the code is typed.
        Host.waitFor(() -> ((Button) login.findViewById(R.id.code_bt)).getText().toString().endsWith("秒"));
        type(login, R.id.code_et, code);
        login.findViewById(R.id.login_bt).performClick();

        assertLoggedInAs(0, "13700001111");
    }

    @Test
    public void smsFormWarnsAndShowsTheServersReason() throws Exception {
        LoginActivity login = openLogin(101);
        type(login, R.id.phone_et, "12345");
        login.findViewById(R.id.code_bt).performClick();
        // A phone number that is too short is refused locally with a prompt before any code is
        // requested.
        waitForPrompt("请输入正确的手机号码");

        String code = requestCode(login, PHONE);
        Host.waitFor(() -> ((Button) login.findViewById(R.id.code_bt)).getText().toString().endsWith("秒"));
        // A second request during the countdown is refused with its own prompt.
        login.findViewById(R.id.code_bt).performClick();
        waitForPrompt("计时完成后才可以重新获取");

        login.findViewById(R.id.login_bt).performClick();
        waitForPrompt("验证码不能为空");

        // Appending a digit turns the real code into one the server rejects.
        type(login, R.id.code_et, code + "9");
        login.findViewById(R.id.login_bt).performClick();
        waitForPrompt("验证码错误");

        LoginActivity offline = openLogin(101);
        // With the server stopped before the request, a fresh screen gets the network error
        // prompt.
        server.stop();
        type(offline, R.id.phone_et, PHONE);
        offline.findViewById(R.id.code_bt).performClick();
        waitForPrompt("网络异常");
    }

    @Test
    public void passwordLogsInAndFillsTheFormNextTime() throws Exception {
        LoginActivity login = openLogin(101);
        // pwd_login_rb switches the form to password mode, and an empty password is refused before
        // the login.
        login.findViewById(R.id.pwd_login_rb).performClick();
        type(login, R.id.phone_et, PHONE);
        login.findViewById(R.id.login_bt).performClick();
        waitForPrompt("密码不能为空");
        type(login, R.id.pwd_et, "wrong");
        login.findViewById(R.id.login_bt).performClick();
        waitForPrompt("手机号或密码错误");

        type(login, R.id.pwd_et, PASSWORD);
        login.findViewById(R.id.login_bt).performClick();
        assertLoggedInAs(1, PHONE);

        // A new login screen restores password mode and the phone number from the saved account.
        LoginActivity again = openLogin(101);
        assertTrue(((RadioButton) again.findViewById(R.id.pwd_login_rb)).isChecked());
        assertEquals(PHONE, ((EditText) again.findViewById(R.id.phone_et)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.pwd_box).getVisibility());
    }

    @Test
    public void weChatNeedsTheAppAndASignedInAccount() throws Exception {
        LoginActivity login = openLogin(101);
        login.findViewById(R.id.wx_login_bt).performClick();
        waitForPrompt("请先安装微信APP！");

        // With the app installed but no sharesdk_Wechat preferences, the login fails. Writing
        // userId, userName, userIcon and unionid there lets the next press log in with an empty
        // user.
        install("com.tencent.mm");
        login.findViewById(R.id.wx_login_bt).performClick();
        waitForPrompt("登陆失败！");

        app.getSharedPreferences("sharesdk_Wechat", 0).edit().putString("userId", "wx-user-2")
                .putString("userName", "小明").putString("userIcon", "").putString("unionid", "oWxUnion0002").commit();
        login.findViewById(R.id.wx_login_bt).performClick();
        assertLoggedInAs(2, "");
    }

    @Test
    public void linksOpenTheirPagesAndBackShowsOnlyWhenOpenedFromAScreen() {
        LoginActivity login = openLogin(0);
        assertEquals(View.VISIBLE, login.findViewById(R.id.back_bt).getVisibility());
        assertEquals(View.GONE, openLogin(100).findViewById(R.id.back_bt).getVisibility());
        assertEquals(View.GONE, openLogin(101).findViewById(R.id.back_bt).getVisibility());

        // buttons and routes are parallel arrays. Each click must start NextPageActivity for a
        // result, with a URL that starts with host#/ followed by that route; "abc" is matched only
        // as a prefix.
        int[] buttons = {R.id.forget_bt, R.id.bt_register, R.id.bt_handle, R.id.bt_activate};
        String[] routes = {"findpwd?_t=", "abc", "apply?_t=", "active?_t="};
        for (int i = 0; i < buttons.length; i++) {
            login.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(login).getNextStartedActivityForResult().intent;
            assertEquals(NextPageActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getStringExtra("url"), next.getStringExtra("url").startsWith(server.host() + "#/" + routes[i]));
        }
    }
}
