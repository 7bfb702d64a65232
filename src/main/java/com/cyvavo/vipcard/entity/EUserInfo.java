package com.cyvavo.vipcard.entity;

import com.google.gson.annotations.SerializedName;

public class EUserInfo {
    @SerializedName("card")
    private String card;

    /**
     * Boxed, so a key the server leaves out stays null and PersonFragment keeps the last value.
     */
    @SerializedName("score")
    private Integer score;

    @SerializedName("amount")
    private Double amount;

    @SerializedName("coin")
    private Integer coin;

    public String getCard() {
        return card;
    }

    public Integer getScore() {
        return score;
    }

    public Double getAmount() {
        return amount;
    }

    public Integer getCoin() {
        return coin;
    }
}
