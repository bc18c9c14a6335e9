/*
 * Gives one client method its own connect and read timeouts in seconds, overriding the interface's
 * @FeignApi values for both the HTTP call and the Hystrix timeout.
 */
package com.torrorex.web.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 单个接口的超时时间\n<br/>
 * 默认连接超时时间为 10s, 读取超时时间为 60s
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FeignApiMethod {
    long connectTimeoutSeconds() default 10;

    long readTimeoutSeconds() default 60;
}
