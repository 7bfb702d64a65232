/*
 * Callbacks through which JsInterface hands navigation requests from page scripts to the hosting
 * screen.
 */
package com.cyvavo.vipcard.tabs.page;

public interface IJsInterfaceListenner {
    void onGotoWeb(String url);

    void onGotoNext(String url);

    void OnGotoTaobao(String appURL);

    void OnGtotoAPP(String appURL);

    void OnGotoSSO(String url);

    void OnGotoPay(String appURL);

    void onGotoBack(boolean result);

    void OnGotoLogin();
}
