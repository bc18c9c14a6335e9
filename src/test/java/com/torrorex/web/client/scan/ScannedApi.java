package com.torrorex.web.client.scan;

import com.torrorex.web.client.annotation.FeignApi;

import feign.RequestLine;

@FeignApi(serviceUrl = "http://127.0.0.1:18081")
public interface ScannedApi {

    @RequestLine("GET /scanned")
    String scanned();
}
