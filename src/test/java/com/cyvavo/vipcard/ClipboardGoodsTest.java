/*
 * Checks that text copied to the clipboard leads MainActivity, after it resumes, to show a
 * GoodsInfoDialog for the matching goods from the test server. It also checks that the dialog's
 * get button opens the goods page. Dialogs are counted in ShadowDialog's list of every dialog
 * shown, filtered to GoodsInfoDialog. Counts therefore grow across the test, and the last match is
 * the newest dialog.
 */
package com.cyvavo.vipcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvavo.vipcard.stub.Host;
import com.cyvavo.vipcard.tabs.page.NextPageActivity;
import com.cyvavo.vipcard.views.GoodsInfoDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ClipboardGoodsTest extends AppTestBase {

    private static long goodsDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof GoodsInfoDialog).count();
    }

    private static Dialog lastGoodsDialog() {
        // reduce((a, b) -> b) keeps the last element, the most recently shown goods dialog; get
        // throws if none has been shown.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof GoodsInfoDialog).reduce((a, b) -> b).get();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Waits for Glide to show the goods' image from the server.
     */
    private static void waitForImage(Dialog dialog, int id) {
        Host.waitFor(() -> ((ImageView) dialog.findViewById(id)).getDrawable() != null);
    }

    private void copy(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Label", text));
    }

    @Test
    public void copiedKeywordShowsItsGoodsOnceAndGetOpensThem() throws Exception {
        saveLogin();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, Host.launch(true)).setup();

        copy("保温杯");
        // Each copy is followed by a pause and resume, since the dialog is expected only after the
        // activity resumes.
        main.pause().resume();
        Host.waitFor(() -> goodsDialogs() == 1);
        Dialog dialog = lastGoodsDialog();
        assertEquals("不锈钢保温杯 500ml", text(dialog, R.id.tv_title));
        assertEquals("39.90", text(dialog, R.id.tv_discount_price));
        // The first goods has no coupon, so its coupon text is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_coupon_money).getVisibility());
        waitForImage(dialog, R.id.cover_icon);

        // The get button must open NextPageActivity on the goods route built from the item and
        // mall ids, plus a _t parameter.
        dialog.findViewById(R.id.bt_get).performClick();
        assertTrue(nextStarted(NextPageActivity.class).getStringExtra("url")
                .startsWith(server.host() + "#/goods?item_id=6120987654321&mall_id=2&_t="));

        // Resuming while the same text is still on the clipboard must not show it again. After the
        // new text the count must be exactly 2, not 3.
        main.pause().resume();
        copy("短袖T恤");
        main.pause().resume();
        Host.waitFor(() -> goodsDialogs() == 2);
        // Idling and counting again makes a dialog shown late, after the wait returned, still fail
        // the test.
        Host.idle(300);
        assertEquals(2, goodsDialogs());
        dialog = lastGoodsDialog();
        // This goods has a coupon and a mall, so the coupon text and mall icon show, and both
        // images must load.
        assertEquals("10元券", text(dialog, R.id.tv_coupon_money));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.mall_icon).getVisibility());
        waitForImage(dialog, R.id.cover_icon);
        waitForImage(dialog, R.id.mall_icon);
    }
}
