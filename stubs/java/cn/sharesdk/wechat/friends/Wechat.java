// Stand-in for ShareSDK (a sign-in and share service that can't be had here): see README.md.
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
