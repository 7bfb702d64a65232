/*
 * Callbacks through which JsInterface hands image and link sharing requests to the host.
 */
package com.cyvavo.vipcard.tabs.page;

public interface IShareListenner {

    void OnShareToWX(String[] images, String tjy, String pl);

    void OnShareToLink(String title, String url);

    void OnSaveToFile(String[] images);

    void OnShareToFriends(String image, String tjy, String pl);
}
