package com.torrorex.web.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is required because the annotation is read by reflection during registration.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface FeignApi {

    /**
     * api 接口本地远程地址
     *
     * @return String
     */
    String serviceUrl() default "";

    /**
     * api 接口远程地址
     * <br/>提供微服务名称
     * <br/> 如: eureka 地址为 http://127.0.0.1:25012/eureka/ 提供了服务A
     * 可以填入服务A的名称,如 provide-service
     *
     * @return String
     */
    String serviceName() default "";

    // Both values are in seconds. They are turned into milliseconds as an int.
    long connectTimeoutSeconds() default 10;

    long readTimeoutSeconds() default 60;
}
