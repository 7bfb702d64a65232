/*
 * A login response that passes String as Entity's type argument and is parsed by
 * JsonResponseParser.
 */
package com.cyvavo.vipcard.entity;

import org.xutils.http.annotation.HttpResponse;

@HttpResponse(parser = JsonResponseParser.class)
public class ELogin extends Entity<String> {

}
