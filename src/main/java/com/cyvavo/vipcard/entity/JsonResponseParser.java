/*
 * Turns an xUtils response body into an object of the requested type using Gson. A null or empty
 * body and any parse failure all yield null, so callers must null-check the result instead of
 * catching an exception.
 */
package com.cyvavo.vipcard.entity;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import org.xutils.http.app.ResponseParser;
import org.xutils.http.request.UriRequest;

public class JsonResponseParser implements ResponseParser {
    @Override
    public void checkResponse(UriRequest request) throws Throwable {

    }

    @Override
    public Object parse(Type resultType, Class<?> resultClass, String result) throws Throwable {
        try {
            if(null==result||result.isEmpty())
                return null;

            Gson gson = new Gson();
            return gson.fromJson(result, resultType);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
