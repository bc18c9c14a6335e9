package com.torrorex.web.client.scan;

import com.torrorex.web.client.annotation.FeignApi;
import com.torrorex.web.client.annotation.FeignApiMethod;

import feign.Param;
import feign.RequestLine;

import java.util.Map;

@FeignApi(serviceUrl = "http://127.0.0.1:18081", readTimeoutSeconds = 1)
public interface ScannedApi {

    @RequestLine("GET /scanned")
    String scanned();

    /** Not GreetingApi's request line: Hystrix keeps one timeout per command key. */
    @FeignApiMethod(readTimeoutSeconds = 2)
    @RequestLine("GET /sleep/{pause}")
    Map<String, Object> sleep(@Param("pause") long pause);
}
