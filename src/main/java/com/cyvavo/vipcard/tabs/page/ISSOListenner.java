/*
 * Result callbacks for the Taobao authorization started by JsInterface.OpenSSO.
 */
package com.cyvavo.vipcard.tabs.page;

public interface ISSOListenner {
    void OnSuccess();

    void OnFailure();
}
