/*
 * Drives the launch path through Host.launch and checks which screen the returned intent starts.
 * With no usable login it starts LoginActivity with come_from 100; otherwise it starts
 * MainActivity. In the logged-in cases, the prepare_loaded extra follows the boolean given to
 * launch. A saved token is accepted only if the test server issued it.
 */
package com.cyvavo.vipcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cyvavo.vipcard.account.LoginActivity;
import com.cyvavo.vipcard.model.TTipsVersion;
import com.cyvavo.vipcard.model.TVersion;
import com.cyvavo.vipcard.stub.Host;

import org.junit.Test;
import org.xutils.DbManager;
import org.xutils.x;

public class LaunchTest extends AppTestBase {

    @Test
    public void withoutSavedLoginGoesToLoginAndWritesTheRows() throws Exception {
        Intent next = Host.launch(true);

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(100, next.getIntExtra("come_from", 0));
        // Rows are read back through the same DaoConfig that DataManager uses. The version row and
        // the tips row with id 1 must exist after the first launch, and the handle is closed at
        // the end.
        DbManager db = x.getDb(DataManager.Ins().getDaoConfig());
        assertEquals(1, db.selector(TVersion.class).where("id", "=", "1").findFirst().getVersion());
        TTipsVersion tips = db.selector(TTipsVersion.class).where("id", "=", "1").findFirst();
        assertFalse(tips.isX5install());
        db.close();
    }

    @Test
    public void knownTokenGoesToMainWithThePreloadedPage() throws Exception {
        String token = saveLogin();

        Intent next = Host.launch(true);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("prepare_loaded", false));
        assertTrue(DataManager.Ins().isLogin());
        assertEquals(token, DataManager.Ins().getUserToken());
        // By the time MainActivity is started, the preloaded mall view has already been asked to
        // load the home route with a _t parameter.
        assertTrue(loadedUrl(DataManager.Ins().getPrepareLoadedView().getRefreshableView())
                .startsWith(server.host() + "#/?_t="));
    }

    @Test
    public void failedPreloadStillGoesToMain() throws Exception {
        saveLogin();

        Intent next = Host.launch(false);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The default passed here is true, so the assertion only passes if the extra is present
        // and set to false.
        assertFalse(next.getBooleanExtra("prepare_loaded", true));
    }

    @Test
    public void tokenTheServerDidNotIssueGoesToLogin() throws Exception {
        // A well-formed account whose token the server never issued must send the user to login
        // and leave DataManager logged out.
        saveAccount(1, PHONE, "forged-token");

        Intent next = Host.launch(true);

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(DataManager.Ins().isLogin());
    }
}
