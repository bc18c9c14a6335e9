package com.torrorex.web.client.scan;

import com.torrorex.web.client.annotation.FeignApi;

import feign.RequestLine;

/** A serviceName that starts with http:// gives no client. */
@FeignApi(serviceName = "http://provide-service")
public interface HttpNamedApi {

    @RequestLine("GET /named")
    String named();
}
