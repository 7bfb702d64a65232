package com.cyvavo.vipcard;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import com.cyvavo.vipcard.model.TAccount;
import com.cyvavo.vipcard.stub.Host;
import com.cyvavo.vipcard.stub.ShopServer;
import com.cyvavo.vipcard.tabs.page.JsInterface;
import com.google.gson.JsonParser;
import com.tencent.smtt.sdk.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xutils.x;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * Each test gets its own application, database and server (on a copy of the server's data), and
 * the app is pointed at that server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String PHONE = "13800138000";
    protected static final String PASSWORD = "vip123456";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected Application app;
    protected Path data;
    protected ShopServer server;

    /**
     * The app's AsyncTasks started in this test.
     */
    private final List<Runnable> asyncTasks = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // xUtils and DataManager keep process-wide state; a test starts as a new process would.
        Field xApp = x.Ext.class.getDeclaredField("app");
        xApp.setAccessible(true);
        xApp.set(null, app);
        Field ins = DataManager.class.getDeclaredField("_Ins");
        ins.setAccessible(true);
        ins.set(null, null);
        VipCardActivity.mLastKeyword = "";
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            asyncTasks.add(task);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        data = temp.getRoot().toPath();
        Path source = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = data.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        server = new ShopServer(data);
        server.pointAppHere();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // The app's AsyncTasks outlive their test (the 60 s code countdown, the 8 s wait for the TBS
        // resources). Robolectric runs the main looper while it sets up the next test, before that
        // test's application exists, and an old screen updated there fails that test. A cancelled
        // task posts no update.
        for (Runnable task : asyncTasks) {
            Field owner = task.getClass().getDeclaredField("this$0");
            owner.setAccessible(true);
            ((AsyncTask<?, ?, ?>) owner.get(task)).cancel(false);
        }
    }

    protected void setServerVersion(String version) throws Exception {
        Files.write(data.resolve("www/android/version.js"), version.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Logs in on the server by password and saves the account as an earlier login would have.
     */
    protected String saveLogin() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.host() + "api/v1/login").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"login_type\":1,\"phone_num\":\"" + PHONE + "\",\"pwd\":\"" + PASSWORD + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        String token = JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().get("data").getAsString();
        saveAccount(1, PHONE, token);
        return token;
    }

    protected static void saveAccount(int type, String user, String token) {
        TAccount account = DataManager.Ins().loadAccount();
        account.setType(type);
        account.setUser(user);
        account.setToken(token);
        account.setAuto(1);
        DataManager.Ins().saveAccount(account);
    }

    /**
     * From the start with a saved login to the main screen.
     */
    protected MainActivity startMain() throws Exception {
        saveLogin();
        return Host.start(Host.launch(true), MainActivity.class);
    }

    protected Intent nextStarted(Class<?> type) {
        return nextStarted(type.getName());
    }

    /**
     * The next activity started of that class or action; others started before it, such as the
     * system's permission request, are passed over.
     */
    protected Intent nextStarted(String classOrAction) {
        Host.waitFor(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            while (next != null && !classOrAction.equals(next.getAction())
                    && (next.getComponent() == null || !next.getComponent().getClassName().equals(classOrAction))) {
                shadowOf(app).getNextStartedActivity();
                next = shadowOf(app).peekNextStartedActivity();
            }
            return next != null;
        });
        return shadowOf(app).getNextStartedActivity();
    }

    protected void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Waits for a showing prompt with that message and returns it. A prompt that an earlier test's
     * background task shows late does not stand in its way.
     */
    protected static AlertDialog waitForPrompt(String message) {
        AlertDialog[] found = {null};
        Host.waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing() && shadowOf((AlertDialog) dialog).getMessage() != null
                        && message.equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected static android.webkit.WebView engine(WebView web) {
        return (android.webkit.WebView) web.getView();
    }

    protected static String loadedUrl(WebView web) {
        return shadowOf(engine(web)).getLastLoadedUrl();
    }

    protected static JsInterface bridge(WebView web) {
        return (JsInterface) shadowOf(engine(web)).getJavascriptInterface("android_client");
    }
}
