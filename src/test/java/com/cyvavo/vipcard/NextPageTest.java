/*
 * Each test opens a screen with a url extra of host plus a route, takes the web view inside its
 * pull-to-refresh container, and drives it through the bridge, the web view client or back-key
 * events. Shares are checked through the chooser intent that wraps ACTION_SEND, together with the
 * clipboard and the toast. Saved images are checked on disk against the sizes of the server's own
 * files.
 */
package com.cyvavo.vipcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.cyvavo.vipcard.stub.Host;
import com.cyvavo.vipcard.tabs.page.JsInterface;
import com.cyvavo.vipcard.tabs.page.NextPageActivity;
import com.cyvavo.vipcard.tabs.page.PersonInfoActivity;
import com.cyvavo.vipcard.tabs.page.WebActivity;
import com.handmark.pulltorefresh.library.PullToRefreshTbsWebView;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The page screens: NextPageActivity with its share and save bridge, WebActivity and
 * PersonInfoActivity.
 */
public class NextPageTest extends AppTestBase {

    /**
     * route is appended to host as given, so it carries its own #/.
     */
    private <T extends Activity> T open(Class<T> type, String route) {
        return Host.start(new Intent(app, type).putExtra("url", server.host() + route), type);
    }

    private static WebView web(Activity page) {
        return ((PullToRefreshTbsWebView) page.findViewById(R.id.PullToRefreshTbsWebView)).getRefreshableView();
    }

    private String sharedText() {
        // The share sheet is a chooser whose EXTRA_INTENT is the SEND intent; that intent's text
        // is what gets returned.
        Intent chooser = nextStarted(Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String clipboard() {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void nextPageLoadsThenReloadsAndBackReturnsAResult() {
        NextPageActivity page = open(NextPageActivity.class, "#/goods?id=7");
        Host.idle(400);
        WebView web = web(page);
        // A URL given in the intent is loaded as it is, with no _t added.
        assertEquals(server.host() + "#/goods?id=7", loadedUrl(web));
        web.getWebViewClient().onPageFinished(web, loadedUrl(web));

        bridge(web).goto_next("goods?id=8");
        // A RESULT_OK coming back from the child page makes this page reload once.
        shadowOf(page).receiveResult(nextStarted(NextPageActivity.class), Activity.RESULT_OK, null);
        Host.idle(400);
        assertEquals(1, shadowOf(engine(web)).getReloadInvocations());

        shadowOf(engine(web)).pushEntryToHistory(server.host() + "#/goods?id=7");
        shadowOf(engine(web)).pushEntryToHistory(server.host() + "#/goods?id=8");
        // The first back press steps back in the web history. The second, with nothing left to go
        // back to, finishes the page with RESULT_CANCELED.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(engine(web)).getGoBackInvocations());
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());

        NextPageActivity settings = open(NextPageActivity.class, "#/appsetting");
        Host.idle(400);
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Leaving the appsetting route with back finishes with RESULT_OK instead.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void shareCopiesTheTextsAndHandsThemToTheShareSheet() {
        JsInterface js = bridge(web(open(NextPageActivity.class, "#/goods?id=7")));
        String image = server.host() + "images/tshirt.png";

        js.goto_share_wx(new String[]{image}, "好物推荐，", "质量很好");
        // goto_share_wx joins the two texts and puts the result on the clipboard and in
        // VipCardActivity.mLastKeyword. It then shares the image URL followed by the host on the
        // next line.
        assertEquals("好物推荐，质量很好", clipboard());
        assertEquals("好物推荐，质量很好", VipCardActivity.mLastKeyword);
        assertEquals("已将推荐语和评论复制到剪切板中", ShadowToast.getTextOfLatestToast());
        assertEquals(image + "\n" + server.host(), sharedText());

        // With an empty second text, only the first text is copied.
        js.goto_share_pyq(image, "朋友圈推荐", "");
        assertEquals("朋友圈推荐", clipboard());
        assertEquals(image + "\n" + server.host(), sharedText());

        js.goto_share_link("夏季T恤", "goods?id=7");
        // A link share gives the title in 【】, then \r\n, the host URL with the route, a newline
        // and the host.
        assertEquals("【夏季T恤】\r\n" + server.host() + "#/goods?id=7\n" + server.host(), sharedText());
    }

    @Test
    public void saveImageDownloadsEachImageIntoDcim() throws Exception {
        JsInterface js = bridge(web(open(NextPageActivity.class, "#/goods?id=7")));
        // An empty array starts no download and shows no progress dialog.
        js.goto_save_image(new String[0]);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog instanceof ProgressDialog));

        js.goto_save_image(new String[]{server.host() + "images/tshirt.png", server.host() + "images/cup.png"});
        Host.waitFor(() -> "图片保存完成！".equals(ShadowToast.getTextOfLatestToast()));

        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        assertEquals(2, saved.length);
        // The saved files are compared by size with the server's source files under data. The
        // sizes are sorted because listFiles returns files in no fixed order.
        long tshirt = Files.size(data.resolve("www/images/tshirt.png"));
        long cup = Files.size(data.resolve("www/images/cup.png"));
        long[] sizes = {saved[0].length(), saved[1].length()};
        java.util.Arrays.sort(sizes);
        assertArrayEquals(new long[]{Math.min(tshirt, cup), Math.max(tshirt, cup)}, sizes);
    }

    @Test
    public void webPageTakesItsTitleFromThePage() {
        WebActivity page = open(WebActivity.class, "#/activity/1");
        Host.idle(400);
        WebView web = web(page);
        assertEquals(server.host() + "#/activity/1", loadedUrl(web));

        web.getWebViewClient().onPageFinished(web, loadedUrl(web));
        // Once the page finishes, the title bar shows the web view's title.
        assertEquals(web.getTitle(), ((TextView) page.findViewById(R.id.title_tv)).getText().toString());
    }

    @Test
    public void personInfoLoadsItsPageAndOpensTheNextInItsOwnKind() {
        PersonInfoActivity page = open(PersonInfoActivity.class, "#/userinfo");
        Host.idle(400);
        JsInterface js = bridge(web(page));
        assertEquals(server.host() + "#/userinfo", loadedUrl(web(page)));

        // From PersonInfoActivity, goto_next opens another PersonInfoActivity with a _t suffix,
        // and goto_back finishes the page.
        js.goto_next("address");
        assertTrue(nextStarted(PersonInfoActivity.class).getStringExtra("url").startsWith(server.host() + "#/address?_t="));
        js.goto_back();
        assertTrue(page.isFinishing());
    }
}
