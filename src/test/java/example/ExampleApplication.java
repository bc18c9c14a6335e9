/*
 * Starts both echo servers, then the Spring context whose clients call them. It prints one
 * greeting, one short sleep and four balanced calls before closing the context and stopping the
 * servers.
 */
package example;

import com.torrorex.web.client.annotation.EnableFeignApi;

import java.util.Collections;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * A Spring application that calls the {@link EchoServer}s through its two FeignApi clients.
 */
@Configuration
@EnableFeignApi
@PropertySource("classpath:example.properties")
public class ExampleApplication {

    public static void main(String[] args) throws Exception {
        EchoServer first = EchoServer.start(18081);
        EchoServer second = EchoServer.start(18082);
        // The servers stop in finally, so they shut down even when a call fails.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleApplication.class)) {
            GreetingApi greetingApi = context.getBean(GreetingApi.class);
            System.out.println(greetingApi.greet(Collections.singletonMap("name", "world")));
            System.out.println(greetingApi.sleep(100));
            BalancedApi balancedApi = context.getBean(BalancedApi.class);
            // Four calls give Ribbon room to spread requests over both listed servers.
            for (int call = 1; call <= 4; call++) {
                System.out.println(balancedApi.where(call));
            }
        } finally {
            first.stop();
            second.stop();
        }
    }
}
