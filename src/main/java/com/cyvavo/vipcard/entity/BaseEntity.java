package com.cyvavo.vipcard.entity;

import org.xutils.http.annotation.HttpResponse;

/**
 * The server's answer envelope: code 0 means success, msg says why otherwise.
 */
@HttpResponse(parser = JsonResponseParser.class)
public class BaseEntity {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
