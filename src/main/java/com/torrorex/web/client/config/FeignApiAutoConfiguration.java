/*
 * Spring configuration imported by @EnableFeignApi that registers the post-processor which creates
 * the Feign client beans.
 */
package com.torrorex.web.client.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 加载spring 自动配置
 */
@Configuration
public class FeignApiAutoConfiguration {

    @Bean
    public FeignClientRegister feignClientRegister(){
        return new FeignClientRegister();
    }


}
