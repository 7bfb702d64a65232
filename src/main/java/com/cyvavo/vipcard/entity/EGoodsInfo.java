/*
 * Holds one goods item parsed from a JSON response: xUtils hands the body to JsonResponseParser,
 * whose Gson maps each key named in a SerializedName annotation onto the matching field, and the
 * getters and setters only read and write those fields. Money amounts and rates are kept as
 * strings as received, so callers must parse them before doing arithmetic or comparing them.
 */
package com.cyvavo.vipcard.entity;

import com.google.gson.annotations.SerializedName;

import org.xutils.http.annotation.HttpResponse;

@HttpResponse(parser = JsonResponseParser.class)
public class EGoodsInfo {
    /**
     * A long rather than an int, so ids above 2147483647 still fit.
     */
    @SerializedName("item_id")
    private long itemId;

    @SerializedName("title")
    private String title;

    /**
     * The amount and its display text come from separate keys; nothing here derives one from the
     * other, so they can disagree if the server sends mismatched values.
     */
    @SerializedName("coupon_money")
    private String couponMoney;

    @SerializedName("coupon_money_text")
    private String couponMoneyText;

    @SerializedName("activity_id")
    private String activityId;

    @SerializedName("cover_image")
    private String coverImage;

    /**
     * Gson leaves a primitive field at its default when the key is missing, so an absent
     * month_sales reads as 0, indistinguishable from a real zero.
     */
    @SerializedName("month_sales")
    private int monthSales;

    /**
     * Stored as text, so compare price and discountPrice only after parsing them; as strings
     * "10.0" sorts before "9.9".
     */
    @SerializedName("price")
    private String price;

    @SerializedName("discount_price")
    private String discountPrice;

    @SerializedName("tk_rate")
    private String tkRate;

    @SerializedName("fl_commission")
    private String flCommission;

    @SerializedName("shop_name")
    private String shopName;

    /**
     * Like monthSales and type, an int, so a missing key gives 0 rather than null.
     */
    @SerializedName("mall_id")
    private int mallId;

    @SerializedName("mall_icon")
    private String mallIcon;

    @SerializedName("type")
    private int type;

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCouponMoney() {
        return couponMoney;
    }

    public void setCouponMoney(String couponMoney) {
        this.couponMoney = couponMoney;
    }

    public String getCouponMoneyText() {
        return couponMoneyText;
    }

    public void setCouponMoneyText(String couponMoneyText) {
        this.couponMoneyText = couponMoneyText;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public int getMonthSales() {
        return monthSales;
    }

    public void setMonthSales(int monthSales) {
        this.monthSales = monthSales;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDiscountPrice() {
        return discountPrice;
    }

    public void setDiscountPrice(String discountPrice) {
        this.discountPrice = discountPrice;
    }

    public String getTkRate() {
        return tkRate;
    }

    public void setTkRate(String tkRate) {
        this.tkRate = tkRate;
    }

    public String getFlCommission() {
        return flCommission;
    }

    public void setFlCommission(String flCommission) {
        this.flCommission = flCommission;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public int getMallId() {
        return mallId;
    }

    public void setMallId(int mallId) {
        this.mallId = mallId;
    }

    public String getMallIcon() {
        return mallIcon;
    }

    public void setMallIcon(String mallIcon) {
        this.mallIcon = mallIcon;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
