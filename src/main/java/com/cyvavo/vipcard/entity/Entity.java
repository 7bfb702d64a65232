package com.cyvavo.vipcard.entity;

import org.xutils.http.annotation.HttpResponse;

/**
 * An answer envelope with its payload under the "data" key.
 */
@HttpResponse(parser = JsonResponseParser.class)
public class Entity<T> extends BaseEntity {
    private T data;

    public T getData() {
        return data;
    }
}
