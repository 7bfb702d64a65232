/*
 * Checks what launch does with the server's version. A newer version is downloaded to external
 * storage and offered for install through a content URI. An equal version brings up the resources
 * prompt and records that it was shown. Both tests launch through Host.launch(true) into
 * LoginActivity.
 */
package com.cyvavo.vipcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import com.cyvavo.vipcard.account.LoginActivity;
import com.cyvavo.vipcard.model.TTipsVersion;
import com.cyvavo.vipcard.stub.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.xutils.DbManager;
import org.xutils.x;

import java.io.File;
import java.nio.file.Files;

public class UpdateTest extends AppTestBase {

    @Test
    public void newerVersionAtLaunchDownloadsTheApkAndAsksToInstallIt() throws Exception {
        // Marks external storage as mounted, so the external storage directory read below counts
        // as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.start(Host.launch(true), LoginActivity.class);
        waitForPrompt("发现新版本: V1.1 是否现在更新").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent install = nextStarted(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        // The install intent uses a content URI from the app's update file provider, not a file
        // path.
        assertEquals("com.cyvavo.vipcard.updatefileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/VipCard.apk"));
        // The saved VipCard.apk must match the served VipCard.1.1.apk byte for byte.
        assertArrayEquals(Files.readAllBytes(data.resolve("www/android/client/VipCard.1.1.apk")),
                Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "VipCard.apk").toPath()));
    }

    @Test
    public void sameVersionAtLaunchShowsTheTbsResourcesPromptAndRecordsIt() throws Exception {
        // With equal versions there is no update dialog, so the next prompt launch shows is the
        // resources one.
        setServerVersion("1.0");
        Host.start(Host.launch(true), LoginActivity.class);

        waitForPrompt("正在下载资源请不要取消并等待...");
        // Reads row id 1 of TTipsVersion through the app's own DaoConfig; isX5install true records
        // that the prompt was shown. The handle is closed afterwards.
        DbManager db = x.getDb(DataManager.Ins().getDaoConfig());
        assertTrue(db.selector(TTipsVersion.class).where("id", "=", "1").findFirst().isX5install());
        db.close();
    }
}
