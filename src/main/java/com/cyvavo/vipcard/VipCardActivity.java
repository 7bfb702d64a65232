/*
 * Base activity for the app's screens. On each resume, check_clipboard runs: for a logged-in user,
 * it takes the clipboard's first text and, if that text differs from mLastKeyword, records it and
 * asks the goods_info endpoint, sending the user token. A successful answer opens a
 * GoodsInfoDialog whose buttons open pages through JsInterface. setStatusBarStyle is a separate
 * static helper for coloring the status bar.
 */
package com.cyvavo.vipcard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cyvavo.vipcard.entity.EGoodsInfo;
import com.cyvavo.vipcard.tabs.page.JsInterface;
import com.cyvavo.vipcard.views.GoodsInfoDialog;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Base of the app's screens. On resume it looks at the clipboard and, for a logged-in user, shows
 * the goods that newly copied text names.
 */
public class VipCardActivity extends FragmentActivity {

    /**
     * The clipboard text last handled, so the same text is looked up once. JsInterface also sets it
     * to the text it copies itself.
     */
    public static String mLastKeyword = "";

    /**
     * Colors the status bar, then sets or clears only the light-status-bar flag and keeps the
     * other system UI flags; darkText true asks for dark icons.
     */
    public static void setStatusBarStyle(Activity activity, int color, boolean darkText) {
        Window window = activity.getWindow();
        // setStatusBarColor only takes effect while this flag is on.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (darkText) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time a screen returns to the front, so text copied in another app is looked
        // up on return.
        check_clipboard();
    }

    private void check_clipboard() {
        // While logged out, mLastKeyword is left as it is, so text copied then is still looked up
        // on the first resume after login.
        if (!DataManager.Ins().isLogin()) {
            return;
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return;
        }
        String keyword = clip.getItemAt(0).getText().toString();
        // Copying "abc" once and resuming twice sends a single request.
        if (keyword.isEmpty() || keyword.equals(mLastKeyword)) {
            return;
        }
        // Set before the request, so text whose lookup fails or returns nothing is not asked
        // again.
        mLastKeyword = keyword;

        // getApi's value is joined directly to "v1/goods_info" with no separator added.
        RequestParams params = new RequestParams(String.format("%sv1/goods_info", DataManager.Ins().getApi()));
        params.addHeader("auth", DataManager.Ins().getUserToken());
        params.addParameter("keyword", keyword);
        x.http().get(params, new Callback.CommonCallback<EGoodsInfo>() {
            @Override
            public void onSuccess(EGoodsInfo info) {
                // A null answer shows nothing, and no dialog opens over a screen that is
                // finishing.
                if (info == null || isFinishing()) {
                    return;
                }
                new GoodsInfoDialog(VipCardActivity.this, info, new GoodsInfoDialog.GoodsDialogListenner() {
                    @Override
                    public void OnGetClick(long itemId, int mallId) {
                        // For item 12 and mall 3, the path passed to AddT2Uri is
                        // "goods?item_id=12&mall_id=3"; the result follows the host and "#/".
                        JsInterface.OpenNextPage(VipCardActivity.this, String.format("%s#/%s", DataManager.Ins().getHost(),
                                JsInterface.AddT2Uri(String.format("goods?item_id=%d&mall_id=%d", itemId, mallId))));
                    }

                    @Override
                    public void OnShowMoreClick(String url) {
                        JsInterface.OpenNextPage(VipCardActivity.this, url);
                    }
                }).show();
            }

            // Errors, cancels and the finish callback do nothing, so a failed lookup shows
            // nothing.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
