package com.torrorex.web.client.annotation;

import com.torrorex.web.client.config.FeignApiAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 启用 FeignApi\n
 * <br/>必须的, 在spring启动类上添加该注解
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(FeignApiAutoConfiguration.class)
public @interface EnableFeignApi {
}
