package com.torrorex.web.client.scan;

import feign.RequestLine;

/** Carries no @FeignApi, so it is not registered. */
public interface PlainApi {

    @RequestLine("GET /plain")
    String plain();
}
