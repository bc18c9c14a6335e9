/*
 * Integration tests for the FeignApi client setup. Two echo servers on fixed ports and the example
 * context start once for the whole class and are shared by every test. The start helper builds
 * short-lived contexts from the nested Caller configuration with chosen scan settings. The tests
 * check the register bean, the Ribbon server lists, the singleton beans, the calls that reach the
 * servers, the Hystrix settings and which interfaces the scan skips or rejects.
 */
package com.torrorex.web.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netflix.config.ConfigurationManager;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandMetrics;
import com.netflix.hystrix.exception.HystrixRuntimeException;
import com.torrorex.web.client.annotation.EnableFeignApi;
import com.torrorex.web.client.config.FeignClientRegister;
import com.torrorex.web.client.scan.HttpNamedApi;
import com.torrorex.web.client.scan.PlainApi;
import com.torrorex.web.client.scan.ScannedApi;

import example.BalancedApi;
import example.EchoServer;
import example.ExampleApplication;
import example.GreetingApi;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;

public class FeignApiTest {

    /**
     * Ports 18081 and 18082 must match the service URLs in the example interfaces and the Ribbon
     * server list that the tests read back.
     */
    private static EchoServer first;
    private static EchoServer second;
    private static AnnotationConfigApplicationContext example;

    /**
     * Minimal configuration for contexts built by start, so only the property-driven scan decides
     * which clients exist.
     */
    @Configuration
    @EnableFeignApi
    static class Caller {
    }

    @BeforeClass
    public static void startServersAndExample() throws Exception {
        first = EchoServer.start(18081);
        second = EchoServer.start(18082);
        example = new AnnotationConfigApplicationContext(ExampleApplication.class);
    }

    @AfterClass
    public static void stopExampleAndServers() {
        // Teardown runs in reverse order of setup: the context closes first, then the servers
        // stop.
        example.close();
        first.stop();
        second.stop();
    }

    /** Starts a context the way a caller does, with the given properties; a null one is left out. */
    private static AnnotationConfigApplicationContext start(String basePackage, String settings) {
        Map<String, Object> properties = new HashMap<>();
        // A null argument leaves the property unset, which the tests use to check behaviour
        // without a base package or a settings file.
        if (basePackage != null) {
            properties.put("yvan.feign-api.base-package", basePackage);
        }
        if (settings != null) {
            properties.put("yvan.feign-api.properties", settings);
        }
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // addFirst puts these properties ahead of every other source, so they win over any
        // same-named value elsewhere.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
        context.register(Caller.class);
        // refresh runs the scan; a rejected interface makes it throw here, before the context is
        // returned.
        context.refresh();
        return context;
    }

    @Test
    public void enableFeignApiRunsTheRegister() {
        assertNotNull(example.getBean(FeignClientRegister.class));
    }

    @Test
    public void ribbonSettingsAreLoadedIntoArchaius() {
        // The Ribbon list is read back from the Archaius configuration, where it must hold both
        // servers in this order.
        assertEquals("[127.0.0.1:18081, 127.0.0.1:18082]",
                ConfigurationManager.getConfigInstance().getList("provide-service.ribbon.listOfServers").toString());
    }

    @Test
    public void annotatedInterfacesBecomeSingletonsNamedByTheirClass() {
        assertTrue(example.isSingleton(GreetingApi.class.getName()));
        assertSame(example.getBean(GreetingApi.class), example.getBean(GreetingApi.class.getName()));
    }

    @Test
    public void directClientSendsAndReadsJson() {
        Map<String, Object> reply = example.getBean(GreetingApi.class).greet(Collections.singletonMap("name", "world"));
        assertEquals(18081, reply.get("port"));
        assertEquals("/greet", reply.get("path"));
        assertEquals(Collections.singletonMap("name", "world"), reply.get("body"));
    }

    @Test
    public void loadBalancedClientReachesEveryListedServer() {
        BalancedApi api = example.getBean(BalancedApi.class);
        Set<Object> ports = new HashSet<>();
        // Four calls are expected to reach both ports; the call number in the path ties each reply
        // to its request.
        for (int call = 0; call < 4; call++) {
            Map<String, Object> reply = api.where(call);
            assertEquals("/where/" + call, reply.get("path"));
            ports.add(reply.get("port"));
        }
        assertEquals(new HashSet<Object>(Arrays.asList(18081, 18082)), ports);
    }

    @Test
    public void hystrixKeysAndTimeoutsComeFromTheAnnotations() {
        GreetingApi api = example.getBean(GreetingApi.class);
        // This call runs the greet command first, so its metrics exist to be looked up by the key
        // built from the request line.
        api.greet(Collections.singletonMap("name", "keys"));
        HystrixCommandMetrics greet = HystrixCommandMetrics.getInstance(HystrixCommandKey.Factory.asKey("POST /greet"));
        assertEquals("http://127.0.0.1:18081", greet.getCommandGroup().name());
        // 5000 ms matches GreetingApi's 2-second connect plus 3-second read timeout.
        assertEquals(5000, (int) greet.getProperties().executionTimeoutInMilliseconds().get());
        try {
            // sleep's own annotation sets 0 connect and 1 read second, so under the same sum a
            // 1500 ms pause must exceed the limit.
            api.sleep(1500);
            fail("a call slower than @FeignApiMethod allows must time out");
        } catch (HystrixRuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("timed-out"));
        }
    }

    @Test
    public void methodReadTimeoutOutlastsTheInterfaceOne() {
        try (AnnotationConfigApplicationContext context = start("com.torrorex.web.client.scan", "example-ribbon.properties")) {
            // The server waits 1300 ms, past ScannedApi's one-second read timeout but within the
            // method's two, so the reply must arrive.
            assertEquals("/sleep/1300", context.getBean(ScannedApi.class).sleep(1300).get("path"));
        }
    }

    @Test
    public void rejectedInterfaceStopsTheStart() {
        try {
            start("com.torrorex.web.client.rejected", "example-ribbon.properties");
            fail("the context must not start");
        } catch (RuntimeException e) {
            // The exact class is checked, not just any RuntimeException subclass, and the message
            // must name the offending method.
            assertEquals(RuntimeException.class, e.getClass());
            assertTrue(e.getMessage(), e.getMessage().contains("RejectedApi#rejected()"));
        }
    }

    @Test
    public void scanSkipsUnannotatedAndHttpNamedInterfacesAndSurvivesMissingOrUnsetSettings() {
        // The first context gets a settings file name the scan must tolerate; the second leaves
        // the setting unset entirely.
        try (AnnotationConfigApplicationContext context = start("com.torrorex.web.client.scan", "missing-ribbon.properties")) {
            assertTrue(context.containsBean(ScannedApi.class.getName()));
            assertFalse(context.containsBean(PlainApi.class.getName()));
            assertFalse(context.containsBean(HttpNamedApi.class.getName()));
        }
        try (AnnotationConfigApplicationContext context = start("com.torrorex.web.client.scan", null)) {
            assertTrue(context.containsBean(ScannedApi.class.getName()));
        }
    }

    @Test
    public void withoutBasePackageNothingIsRegistered() {
        try (AnnotationConfigApplicationContext context = start(null, "example-ribbon.properties")) {
            // With no base package the scan registers no client, so not even GreetingApi is found.
            assertTrue(context.getBeansOfType(GreetingApi.class).isEmpty());
        }
    }
}
