package com.cyvavo.vipcard.entity;

import com.google.gson.annotations.SerializedName;

public class EAuthCode {
    /**
     * Names the code the server sent; the login sends it back with that code.
     */
    @SerializedName("batch_id")
    private String batchId;

    public String getBatchId() {
        return batchId;
    }
}
