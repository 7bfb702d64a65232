/*
 * Carries a third-party login's identity and link details between Android components as a
 * Parcelable. writeToParcel writes the nine fields in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order, so adding or moving a field means
 * changing both places together. clienttype starts at 1 and has no setter, so only a parcel can
 * change it.
 */
package com.cyvavo.vipcard.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ThirdLoginInfo implements Parcelable {

    private String thirdId ;
    private String name ;
    private String faceurl ;
    private int logintype ;
    private String linkname ;
    private String linkpwd ;
    private String bindaccount ;
    /**
     * Objects made with the no-arg constructor keep 1; the constructor that reads a parcel
     * overwrites it with whatever value was written.
     */
    private int clienttype = 1;
    private String unionid;

    public ThirdLoginInfo() {
    }

    /**
     * Must read in exactly the order writeToParcel writes, because Parcel fields are positional.
     */
    protected ThirdLoginInfo(Parcel in) {
        thirdId = in.readString();
        name = in.readString();
        faceurl = in.readString();
        logintype = in.readInt();
        linkname = in.readString();
        linkpwd = in.readString();
        bindaccount = in.readString();
        clienttype = in.readInt();
        unionid = in.readString();
    }

    /**
     * Android looks up this public static field, which must be named CREATOR, to rebuild instances
     * from a parcel and to allocate typed arrays of them.
     */
    public static final Creator<ThirdLoginInfo> CREATOR = new Creator<ThirdLoginInfo>() {
        @Override
        public ThirdLoginInfo createFromParcel(Parcel in) {
            return new ThirdLoginInfo(in);
        }

        @Override
        public ThirdLoginInfo[] newArray(int size) {
            return new ThirdLoginInfo[size];
        }
    };

    public String getThirdId() {
        return thirdId;
    }

    public void setThirdId(String thirdId) {
        this.thirdId = thirdId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFaceurl() {
        return faceurl;
    }

    public void setFaceurl(String faceurl) {
        this.faceurl = faceurl;
    }

    public int getLogintype() {
        return logintype;
    }

    public void setLogintype(int logintype) {
        this.logintype = logintype;
    }

    public String getLinkname() {
        return linkname;
    }

    public void setLinkname(String linkname) {
        this.linkname = linkname;
    }

    public String getLinkpwd() {
        return linkpwd;
    }

    public void setLinkpwd(String linkpwd) {
        this.linkpwd = linkpwd;
    }

    public String getBindaccount() {
        return bindaccount;
    }

    public void setBindaccount(String bindaccount) {
        this.bindaccount = bindaccount;
    }

    public int getClienttype() {
        return clienttype;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    /**
     * Returns 0 because none of the fields holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is ignored; null strings are allowed, since writeString and readString carry null
     * through unchanged.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(thirdId);
        dest.writeString(name);
        dest.writeString(faceurl);
        dest.writeInt(logintype);
        dest.writeString(linkname);
        dest.writeString(linkpwd);
        dest.writeString(bindaccount);
        dest.writeInt(clienttype);
        dest.writeString(unionid);
    }

}
