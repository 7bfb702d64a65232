/*
 * Bridges JavaScript in a WebView to native screens. The @JavascriptInterface methods normalize
 * the URLs or arguments they receive and forward them to an IJsInterfaceListenner or
 * IShareListenner set by the host, doing nothing while that listener is null. The static helpers
 * are what a host can call from those callbacks; each posts its UI work through
 * activity.runOnUiThread, because WebView invokes bridge methods on its own background thread
 * rather than the main thread. Relative page paths become host + "#/" + path with a "_t" timestamp
 * from AddT2Uri, and get_token exposes the stored user token to page scripts.
 */
package com.cyvavo.vipcard.tabs.page;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.trade.biz.applink.adapter.AlibcFailModeType;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;
import com.alibaba.baichuan.trade.biz.core.taoke.AlibcTaokeParams;
import com.cyvavo.vipcard.DataManager;
import com.cyvavo.vipcard.R;
import com.cyvavo.vipcard.VipCardActivity;
import com.cyvavo.vipcard.account.LoginActivity;
import com.cyvavo.vipcard.wxapi.WXPayEntryActivity;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import me.leefeng.promptlibrary.PromptDialog;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class JsInterface {
    /**
     * Receives navigation requests; stays null until set through a constructor or setListenner,
     * and every navigation method checks it before calling.
     */
    private IJsInterfaceListenner mListenner;
    /**
     * Receives share and save requests; each share method skips the call while this is null.
     */
    private IShareListenner mShareListenner;

    public void setListenner(IJsInterfaceListenner listenner) {
        mListenner = listenner;
    }

    public void setShareListenner(IShareListenner listenner) {
        mShareListenner = listenner;
    }

    /**
     * Leaves both listeners null, so every bridge call except get_token is ignored until a setter
     * is used.
     */
    public JsInterface() {}

    public JsInterface(IJsInterfaceListenner listenner) {
        setListenner(listenner);
    }

    public JsInterface(IJsInterfaceListenner listenner, IShareListenner shareListenner) {
        setListenner(listenner);
        setShareListenner(shareListenner);
    }

    @JavascriptInterface
    public String get_token(){
        // Returns DataManager's stored user token to any script running in the page this object is
        // attached to.
        return DataManager.Ins().getUserToken();
    }

    @JavascriptInterface
    public void goto_next(String url){
        String jumpURL = url;
        // A URL whose lowercase form starts with "http" is passed on unchanged; anything else is
        // treated as a path on the app's own host. For example, with host H and url "card?id=5",
        // jumpURL becomes "H#/card?id=5&_t=<current millis>". url must not be null, since
        // toLowerCase is called on it.
        if (!jumpURL.toLowerCase().startsWith("http")) {
            jumpURL = String.format("%s#/%s", DataManager.Ins().getHost(), AddT2Uri(url));
        }
        if (mListenner != null)
            mListenner.onGotoNext(jumpURL);
    }

    @JavascriptInterface
    public void goto_adv(String url){
        // Uses the same URL rule as goto_next, but sends the result to onGotoWeb instead of
        // onGotoNext.
        String jumpURL = url;
        if (!jumpURL.toLowerCase().startsWith("http")) {
            jumpURL = String.format("%s#/%s", DataManager.Ins().getHost(), AddT2Uri(url));
        }
        if (mListenner != null)
            mListenner.onGotoWeb(jumpURL);
    }

    /**
     * Appends a "_t" parameter holding the current time in milliseconds. It is joined with "&"
     * when the string already contains "?" and with "?" otherwise: at time 123, "a" becomes
     * "a?_t=123" and "a?x=1" becomes "a?x=1&_t=123". Calls made in different milliseconds
     * therefore never return the same string.
     */
    public static String AddT2Uri(String uri) {
        if (uri.indexOf("?") != -1) {
            return String.format("%s&_t=%d", uri, System.currentTimeMillis());
        } else {
            return String.format("%s?_t=%d", uri, System.currentTimeMillis());
        }
    }

    @JavascriptInterface
    public void goto_back(){
        // goto_back and goto_back_refresh differ only in the flag passed to onGotoBack: false
        // here, true in goto_back_refresh.
        if (mListenner != null)
            mListenner.onGotoBack(false);
    }

    @JavascriptInterface
    public void goto_back_refresh(){
        if (mListenner != null)
            mListenner.onGotoBack(true);
    }

    @JavascriptInterface
    public void goto_taobao(int type, String tbURL, String appURL){
        if (mListenner != null) {
            // Types 1 and 2 send tbURL to OnGotoTaobao; every other value, including 0 and
            // negatives, sends appURL to OnGtotoAPP. Only the URL that matches the type is used.
            switch (type) {
                case 1:
                case 2:
                    mListenner.OnGotoTaobao(tbURL);
                    break;
                default:
                    mListenner.OnGtotoAPP(appURL);
                    break;
            }
        }
    }


    @JavascriptInterface
    public void goto_sso(String url){
        if (mListenner != null) {
            // Unlike goto_next and goto_pay, the url is forwarded without a host prefix or
            // timestamp.
            mListenner.OnGotoSSO(url);
        }
    }

    @JavascriptInterface
    public void goto_pay(String url){
        // Always builds an app-host URL, with no "http" check as in goto_next, so url must be a
        // path relative to the host.
        String appURL = String.format("%s#/%s", DataManager.Ins().getHost(), AddT2Uri(url));
        if (mListenner != null) {
            mListenner.OnGotoPay(appURL);
        }
    }

    @JavascriptInterface
    public void goto_login(){
        if (mListenner != null) {
            mListenner.OnGotoLogin();
        }
    }

    @JavascriptInterface
    public void goto_share_wx(String[] images, String tjy, String pl){
        // A null or empty image list returns before the listener is called; ShareToWeChar reads
        // image[0] and needs at least one entry.
        if((images==null) ||(images.length<=0)){
            return;
        }
        if (mShareListenner != null) {
            mShareListenner.OnShareToWX(images, tjy, pl);
        }
    }

    @JavascriptInterface
    public void goto_save_image(String[] images){
        // Same empty check as goto_share_wx; SaveImages starts at images[0] and needs at least one
        // entry.
        if((images==null) ||(images.length<=0)){
            return;
        }
        if (mShareListenner != null) {
            mShareListenner.OnSaveToFile(images);
        }
    }

    @JavascriptInterface
    public void goto_share_pyq(String image, String tjy, String pl){
        // Unlike the array methods, there is no check on image here; the single URL goes straight
        // to OnShareToFriends.
        if (mShareListenner != null) {
            mShareListenner.OnShareToFriends(image, tjy, pl);
        }
    }


    @JavascriptInterface
    public void goto_share_link(String text, String url){
        // text becomes the title argument of OnShareToLink; ShareLinkToWeChar is the helper that
        // formats a title and url pair into one message.
        if (mShareListenner != null) {
            mShareListenner.OnShareToLink(text, url);
        }
    }



    //向后面打开一个新页面并隐藏当前页面
    public static void OpenNextPage(final Activity activity, final String appURL) {
        // NextPageActivity receives the URL as the "url" extra and is started for a result with
        // request code 102, so the opener's onActivityResult can tell this return apart from
        // OpenWebPage's code 109.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //隐藏当前页面,打开新的页面
                Intent intent = new Intent(activity, NextPageActivity.class);
                intent.putExtra("url", appURL);
                activity.startActivityForResult(intent, 102);
            }
        });
    }

    //向后面打开一个新页面并隐藏当前页面
    public static void OpenWebPage(final Activity activity, final String appURL) {
        // Same pattern as OpenNextPage, using WebActivity and request code 109.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //隐藏当前页面,打开新的页面
                Intent intent = new Intent(activity, WebActivity.class);
                intent.putExtra("url", appURL);
                activity.startActivityForResult(intent, 109);
            }
        });
    }

    //打开淘宝app
    public static void OpenTaobao(final Activity activity, final String appURL) {
        // The Taobao client package must be installed; otherwise only a warning prompt is shown
        // and appURL is not opened.
        if (DataManager.isApkAvilible(activity, "com.taobao.taobao")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlibcShowParams showParams = new AlibcShowParams();
                    // Native open type with client type "taobao" asks the trade SDK to open appURL
                    // in the installed Taobao client; the taoke parameters are empty strings and
                    // the tracking map is empty.
                    showParams.setOpenType(OpenType.Native);
                    showParams.setClientType("taobao");
                    showParams.setBackUrl("alisdk://");

                    AlibcTaokeParams taokeParams = new AlibcTaokeParams("", "", "");
                    HashMap<String, String> trackParams = new HashMap<>();

                    AlibcTrade.openByUrl(activity,
                            "",
                            appURL,
                            null,
                            new WebViewClient(),
                            new WebChromeClient(),
                            showParams,
                            taokeParams,
                            trackParams,
                            new AlibcTradeCallback() {
                                // Trade results are not acted on, and nothing is reported back to
                                // the caller.
                                @Override
                                public void onTradeSuccess(AlibcTradeResult result) {

                                }

                                @Override
                                public void onFailure(int code, String msg) {

                                }
                            }
                    );
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PromptDialog dialog = new PromptDialog(activity);
                    dialog.showWarn("请先安装淘宝APP！");
                }
            });
        }
    }

    //淘宝授权
    public static void OpenSSO(final Activity activity, final ISSOListenner listenner, final String auth_url) {
        // Same install check and warning as OpenTaobao; without the client, auth_url is never
        // loaded.
        if (DataManager.isApkAvilible(activity, "com.taobao.taobao")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The WebView is created for this call and is not added to any layout; it only
                    // loads auth_url and follows its navigation until an authorization URL
                    // appears.
                    WebView webView = new WebView(activity);
                    webView.loadUrl(auth_url);
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            String tbURL = request.getUrl().toString();
                            // Navigation to the Taobao OAuth authorize endpoint goes to the trade
                            // SDK instead; the return true below stops the WebView from loading
                            // it, and all other URLs fall through to the default handling.
                            if (tbURL.startsWith("https://oauth.taobao.com/authorize?")) {
                                AlibcShowParams showParams = new AlibcShowParams();
                                showParams.setOpenType(OpenType.Native);
                                showParams.setBackUrl("alisdk://");
                                showParams.setNativeOpenFailedMode(AlibcFailModeType.AlibcNativeFailModeJumpDOWNLOAD);

                                AlibcTaokeParams taokeParams = new AlibcTaokeParams("", "", "");
                                HashMap<String, String> trackParams = new HashMap<>();

                                AlibcTrade.openByUrl(activity,
                                        "",
                                        tbURL,
                                        null,
                                        new WebViewClient(),
                                        new WebChromeClient(),
                                        showParams,
                                        taokeParams,
                                        trackParams,
                                        new AlibcTradeCallback() {
                                            @Override
                                            public void onTradeSuccess(AlibcTradeResult result) {
                                                // The SDK's success and failure callbacks are the
                                                // only outcomes passed to the ISSOListenner; a null
                                                // listener receives nothing.
                                                if (listenner != null) {
                                                    listenner.OnSuccess();
                                                }
                                            }

                                            @Override
                                            public void onFailure(int code, String msg) {
                                                if (listenner != null) {
                                                    listenner.OnFailure();
                                                }
                                            }
                                        }
                                );
                                return true;
                            }
                            return super.shouldOverrideUrlLoading(view, request);
                        }
                    });
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PromptDialog dialog = new PromptDialog(activity);
                    dialog.showWarn("请先安装淘宝APP！");
                }
            });
        }
    }

    //启动第三方app
    public static void OpenOtherApp(final Activity activity, final String appURL) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The intent is checked with queryIntentActivities before startActivity, because
                // starting an ACTION_VIEW intent that no installed activity handles throws
                // ActivityNotFoundException. An empty list shows an install warning instead.
                Uri uri = Uri.parse(appURL);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // FLAG_ACTIVITY_NEW_TASK starts the target in its own task rather than on this
                // app's back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PackageManager packageManager = activity.getPackageManager();
                List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
                if (!list.isEmpty()) {
                    activity.startActivity(intent);
                } else {
                    PromptDialog dialog = new PromptDialog(activity);
                    dialog.showWarn("请先安装相应的APP！");
                }
            }
        });
    }

    //打开登陆页面
    public static void OpenLoginPage(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, LoginActivity.class);
                // LoginActivity learns where it was opened from through the "come_from" extra; the
                // current activity finishes right after, so it leaves the back stack.
                intent.putExtra("come_from", 101);
                activity.startActivity(intent);
                activity.finish();
            }
        });
    }

    //打开支付页面
    public static void OpenPay(final Activity activity, final String appURL) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // WXPayEntryActivity gets the pay URL as the "url" extra; it is started without a
                // request code, so no result comes back here.
                Intent intent = new Intent(activity, WXPayEntryActivity.class);
                intent.putExtra("url", appURL);
                activity.startActivity(intent);
            }
        });
    }

    //保存图片到文件夹
    public static void SaveImages(final Activity activity, final String[] images) {
        activity.runOnUiThread(new Runnable() {
            // Shared by onComplete and the save chain; it is created when the permission request
            // completes and dismissed after the last image or the first error.
            private ProgressDialog psDlg;
            @Override
            public void run() {
                RxPermissions rxPermissions = new RxPermissions(activity);
                // Asks for INTERNET and WRITE_EXTERNAL_STORAGE before any download; saving starts
                // when the request stream reaches onComplete.
                rxPermissions.request(Manifest.permission.INTERNET,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onSubscribe(Disposable d) {
                            }

                            @Override
                            public void onNext(Boolean granted) {
                            }

                            @Override
                            public void onComplete() {
                                //显示进度
                                psDlg = new ProgressDialog(activity);
                                psDlg.setTitle("保存图片");
                                psDlg.setCanceledOnTouchOutside(false);
                                psDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                psDlg.setMessage("正在保存图片");
                                psDlg.show();

                                // Downloads start at index 0 and proceed one at a time.
                                save(images, 0);
                            }

                            // Builds a path in the public DCIM directory named after the current
                            // millisecond, e.g. "<DCIM>/123.png" at time 123.
                            private String geFileName(){
                                //存放地址
                                return String.format("%s/%d.png",
                                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(),
                                        System.currentTimeMillis());
                            }
                            //递归保存文件
                            private void save(final String[] imageUrls, final int index) {
                                // Each call downloads imageUrls[index] straight to a new file
                                // through xUtils' saveFilePath; setAutoResume lets xUtils continue
                                // a partial download to that path.
                                String filePath = geFileName();
                                final String imageUrl = imageUrls[index];

                                RequestParams params = new RequestParams(imageUrl);
                                params.setAutoResume(true);
                                params.setSaveFilePath(filePath);
                                //获取
                                x.http().get(params, new Callback.CommonCallback<File>() {
                                    @Override
                                    public void onSuccess(File result) {
                                        // Progress is the share of finished images: with 3 images,
                                        // index 0 gives (1/3)*100 = 33.33, truncated to 33, and
                                        // index 2 gives 100.
                                        int value = (int)(((index + 1) * 1.0f / imageUrls.length) * 100);
                                        //显示进度条
                                        psDlg.setProgress(value);
                                        // The next download starts only from this success
                                        // callback, so images are fetched strictly in order.
                                        if(imageUrls.length > (index + 1))
                                            save(imageUrls, index + 1);
                                        else {
                                            psDlg.dismiss();
                                            Toast.makeText(activity, "图片保存完成！", Toast.LENGTH_SHORT).show();
                                        }
                                        //广播
                                        try {
                                            // Each saved file is announced with
                                            // ACTION_MEDIA_SCANNER_SCAN_FILE so the media scanner
                                            // indexes it; any exception from this broadcast is
                                            // caught and ignored.
                                            Uri uri = Uri.fromFile(result);
                                            activity.sendBroadcast(
                                                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                                        }
                                        catch (Exception ex) {

                                        }

                                    }

                                    @Override
                                    public void onError(Throwable ex, boolean isOnCallback) {
                                        // The first failed download ends the chain: the dialog
                                        // closes, the error message is shown in a toast, and later
                                        // images are not attempted.
                                        psDlg.dismiss();
                                        Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onCancelled(Callback.CancelledException cex) {

                                    }

                                    @Override
                                    public void onFinished() {

                                    }
                                });
                            }
                        });
            }
        });
    }

    public static void ShareToWeChar(final Activity activity, final String[] image, final String tjy, final String pl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnekeyShare oks = new OnekeyShare();
                oks.setPlatform(Wechat.NAME);
                oks.disableSSOWhenAuthorize();

                // Joins tjy and then pl with no separator, skipping null or empty parts: "A" and
                // "B" give "AB", and "A" with null gives "A". Non-empty text is copied to the
                // clipboard, stored in VipCardActivity.mLastKeyword and announced with a toast.
                String txt = "";
                if (tjy != null && tjy.length() > 0) {
                    txt += tjy;
                }
                if (pl != null && pl.length() > 0) {
                    txt += pl;
                }
                if (txt != null && txt.length() > 0) {
                    ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText("Label", txt);
                    VipCardActivity.mLastKeyword = txt;

                    cm.setPrimaryClip(mClipData);
                    Toast.makeText(activity, "已将推荐语和评论复制到剪切板中", Toast.LENGTH_SHORT).show();
                }
                // Only the first image in the array is shared, so the array must not be empty.
                oks.setImageUrl(image[0]);
                oks.setSite(activity.getResources().getString(R.string.app_name));
                oks.setSiteUrl(DataManager.Ins().getHost());
                oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
                    @Override
                    public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                        platform.getName();
                    }
                });
                oks.show(activity);
            }
        });
    }

    public static void ShareToFriend(final Activity activity, final String image, final String tjy, final String pl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Same clipboard step as ShareToWeChar, done before the share sheet is built.
                String txt = "";
                if (tjy != null && tjy.length() > 0) {
                    txt += tjy;
                }
                if (pl != null && pl.length() > 0) {
                    txt += pl;
                }
                if (txt != null && txt.length() > 0) {
                    ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText("Label", txt);
                    VipCardActivity.mLastKeyword = txt;

                    cm.setPrimaryClip(mClipData);
                    Toast.makeText(activity, "已将推荐语和评论复制到剪切板中", Toast.LENGTH_SHORT).show();
                }

                // 初始化微信分享参数
                OnekeyShare oks = new OnekeyShare();
                // Targets WechatMoments, unlike the Wechat platform used by ShareToWeChar and
                // ShareLinkToWeChar.
                oks.setPlatform(WechatMoments.NAME);
                oks.disableSSOWhenAuthorize();
                oks.setImageUrl(image);
                oks.setSite(activity.getResources().getString(R.string.app_name));
                oks.setSiteUrl(DataManager.Ins().getHost());
                // 启动微信分享
                oks.show(activity);
            }
        });
    }

    //分享平台信息链接
    public static void ShareLinkToWeChar(final Activity activity, final String title, final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnekeyShare oks = new OnekeyShare();
                oks.setPlatform(Wechat.NAME);
                oks.disableSSOWhenAuthorize();

                // Puts the title in corner brackets, then a CRLF line break, then the url: title
                // "Card" with url "u" gives "【Card】\r\nu". Only text is shared; no image is set.
                String txt = String.format("【%s】\r\n%s", title, url);
                oks.setText(txt);
                oks.setSite(activity.getResources().getString(R.string.app_name));
                oks.setSiteUrl(DataManager.Ins().getHost());
                oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
                    @Override
                    public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                        platform.getName();
                    }
                });
                oks.show(activity);
            }
        });
    }
}
