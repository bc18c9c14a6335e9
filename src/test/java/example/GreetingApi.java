/*
 * A fixed-address client whose interface timeouts apply to greet, while sleep carries its own
 * per-method values.
 */
package example;

import com.torrorex.web.client.annotation.FeignApi;
import com.torrorex.web.client.annotation.FeignApiMethod;

import feign.Param;
import feign.RequestLine;

import java.util.Map;

/**
 * A client to one fixed address.
 */
@FeignApi(serviceUrl = "http://127.0.0.1:18081", connectTimeoutSeconds = 2, readTimeoutSeconds = 3)
public interface GreetingApi {

    @RequestLine("POST /greet")
    Map<String, Object> greet(Map<String, Object> greeting);

    /**
     * FeignApiTest expects a 1500 ms sleep through this method to time out.
     */
    @FeignApiMethod(connectTimeoutSeconds = 0, readTimeoutSeconds = 1)
    @RequestLine("GET /sleep/{millis}")
    Map<String, Object> sleep(@Param("millis") long millis);
}
