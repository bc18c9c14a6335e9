package com.torrorex.web.client.rejected;

import com.torrorex.web.client.annotation.FeignApi;

/** Feign rejects a method without @RequestLine. */
@FeignApi(serviceUrl = "http://127.0.0.1:18081")
public interface RejectedApi {

    String rejected();
}
