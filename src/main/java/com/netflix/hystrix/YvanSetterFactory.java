/*
 * Supplies the Hystrix setter factory used by the Feign builders: each Feign method becomes a
 * Hystrix command grouped by its target's name and keyed by its request line, with a timeout
 * computed from the method's or interface's annotation timeouts.
 */
package com.netflix.hystrix;

import com.torrorex.web.client.annotation.FeignApi;
import com.torrorex.web.client.annotation.FeignApiMethod;

import feign.RequestLine;
import feign.Target;
import feign.hystrix.SetterFactory;

import java.lang.reflect.Method;

/**
 * Builds Hystrix setters that use the target name as group key, the request line as
 * command key and the timeouts of {@link FeignApiMethod} or {@link FeignApi} as execution timeout.
 */
public class YvanSetterFactory{

  public static SetterFactory create() {
    return  (Target<?> target, Method method) -> {
      String groupKey = target.name();
      // Every client method must carry @RequestLine, since its value becomes the command key.
      String commandKey = method.getAnnotation(RequestLine.class).value();
      int executionTimeout = getExecutionTimeoutInMilliseconds(target, method);
      HystrixCommandProperties.Setter setter = new HystrixCommandProperties.Setter();
      setter.withExecutionTimeoutEnabled(true);
      setter.withExecutionTimeoutInMilliseconds(executionTimeout);
      return HystrixCommand.Setter.withGroupKey(
                HystrixCommandGroupKey.Factory.asKey(groupKey))
                .andCommandKey(HystrixCommandKey.Factory.asKey(commandKey))
                .andCommandPropertiesDefaults(setter);
    };
  }


  private static int getExecutionTimeoutInMilliseconds(Target<?> target, Method method) {
    FeignApiMethod feignApiMethod = method.getAnnotation(FeignApiMethod.class);
    long connectTimeoutSeconds;
    long readTimeoutSeconds;
    if (feignApiMethod == null){
      // Without a method-level annotation the interface's @FeignApi is read; interfaces registered
      // by FeignClientRegister carry it because that class skips the others.
      FeignApi feignApi = target.type().getAnnotation(FeignApi.class);
      connectTimeoutSeconds = feignApi.connectTimeoutSeconds();
      readTimeoutSeconds = feignApi.readTimeoutSeconds();
    }else{
      connectTimeoutSeconds = feignApiMethod.connectTimeoutSeconds();
      readTimeoutSeconds = feignApiMethod.readTimeoutSeconds();
    }
    // Connect and read timeouts are summed so the command lasts through both HTTP phases, e.g. the
    // defaults 10 + 60 seconds give 70000 ms.
    return (int)(connectTimeoutSeconds + readTimeoutSeconds) * 1000;
  }
}
