// Stand-in for ShareSDK (a sign-in and share service that can't be had here): see README.md.
package cn.sharesdk.wechat.moments;

public class WechatMoments {
    public static final String NAME = "WechatMoments";
}
