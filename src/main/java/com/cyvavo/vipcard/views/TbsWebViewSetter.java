/*
 * Static helpers that configure an X5 WebView. setAll applies the layout and encoding settings and
 * the storage settings. It then appends DataManager's client agent to the user agent, enables
 * JavaScript and registers a bridge object under DataManager's android client name.
 * setLocalStorage writes one key/value pair into the page's localStorage by running script.
 */
package com.cyvavo.vipcard.views;

import android.content.Context;
import android.os.Build;

import com.cyvavo.vipcard.DataManager;
import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

public class TbsWebViewSetter {

    public static void setAll(Context context, WebView webView, Object jsInterface) {
        setCommon(webView);
        setCache(context, webView);
        setClientAgentString(webView, DataManager.Ins().getClientAgent());
        setClientJavascript(webView, jsInterface, DataManager.Ins().getAndroidClient());
    }

    public static void setCommon(WebView webView) {
        WebSettings settings = webView.getSettings();
        // The page is laid out at its own viewport width and zoomed out to fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultTextEncodingName("utf-8");

        IX5WebViewExtension ext = webView.getX5WebViewExtension();
        // Scroll bar fading is changed only when the X5 extension object is available.
        if (ext != null) {
            ext.setScrollBarFadingEnabled(false);
        }
    }

    public static void setCache(Context context, WebView webView) {
        WebSettings settings = webView.getSettings();
        // DOM storage is enabled, which setLocalStorage depends on; file access and the app cache
        // are off.
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAppCacheEnabled(false);
    }

    public static void setClientAgentString(WebView webView, String agent) {
        WebSettings settings = webView.getSettings();
        // The existing user agent is kept, and the agent is added after "; ".
        settings.setUserAgentString(settings.getUserAgentString() + "; " + agent);
    }

    public static void setClientJavascript(WebView webView, Object object, String androidClient) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // A null object skips the bridge registration, but JavaScript stays enabled.
        if (object != null) {
            webView.addJavascriptInterface(object, androidClient);
        }
    }

    public static void setLocalStorage(WebView webView, String key, String jsonValue) {
        String safeKey = escapeJs(key);
        String safeValue = escapeJs(jsonValue);

        // evaluateJavascript is used from KitKat (API 19) up; older versions run the same
        // statement as a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            webView.evaluateJavascript("window.localStorage.setItem('" + safeKey + "','" + safeValue + "');", null);

        } else {

            webView.loadUrl("javascript:localStorage.setItem('" + safeKey + "','" + safeValue + "');");
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJs(String value) {
        // String.valueOf turns null into the text "null". Backslashes are escaped first so the
        // escapes added later are not doubled; for example, it's becomes it\'s. U+2028 and U+2029
        // act as line terminators inside older JavaScript string literals.
        return String.valueOf(value)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }
}
