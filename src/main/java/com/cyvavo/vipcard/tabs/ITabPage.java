/*
 * Contract letting a tab page take back presses and expose its WebView.
 */
package com.cyvavo.vipcard.tabs;

import com.tencent.smtt.sdk.WebView;

public interface ITabPage {
    boolean CanAtivityGoBack();
    WebView GetWebView();
}
