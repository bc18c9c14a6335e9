package example;

import com.torrorex.web.client.annotation.FeignApi;

import feign.Param;
import feign.RequestLine;

import java.util.Map;

/**
 * A client over Ribbon: example-ribbon.properties lists the servers of provide-service.
 */
@FeignApi(serviceName = "provide-service")
public interface BalancedApi {

    @RequestLine("GET /where/{call}")
    Map<String, Object> where(@Param("call") int call);
}
