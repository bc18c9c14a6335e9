/*
 * Registers a Feign client bean for each @FeignApi interface found in the package named by the
 * base-package property. During bean factory post-processing it optionally loads Ribbon settings,
 * scans the package, and builds each proxy with one of two shared Hystrix-wrapped builders: a
 * plain HTTP client for interfaces with serviceUrl, a Ribbon client for those with serviceName.
 * Both builders wrap their client so per-method @FeignApiMethod timeouts replace the interface's.
 */
package com.torrorex.web.client.config;

import com.netflix.config.ConfigurationManager;
import com.netflix.hystrix.YvanSetterFactory;
import com.torrorex.web.client.annotation.FeignApi;
import com.torrorex.web.client.annotation.FeignApiMethod;

import feign.Client;
import feign.Feign;
import feign.Request;
import feign.hystrix.HystrixFeign;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;
import feign.ribbon.RibbonClient;

import io.github.lukehutch.fastclasspathscanner.FastClasspathScanner;
import io.github.lukehutch.fastclasspathscanner.scanner.ScanResult;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

/**
 * FeignApi 注册
 */
public class FeignClientRegister implements BeanFactoryPostProcessor, EnvironmentAware{

    private static final String PROPERTIES_RESOURCE = "yvan.feign-api.properties";
    private static final String SCAN_PACKAGE = "yvan.feign-api.base-package";
    private static final String SERVICE_NAME_PREFIX = "yvan.feign-api.services.";
    private Environment environment;


    /**
     * Spring calls this before postProcessBeanFactory, so environment is set by the time the scan
     * properties are read.
     */
    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    /**
     * Runs before ordinary beans are created, so the proxies registered here can be injected into
     * them.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        try {
            // 加载ribbon的配置
            if (environment.containsProperty(PROPERTIES_RESOURCE)) {
                ConfigurationManager.loadPropertiesFromResources(environment.getProperty(PROPERTIES_RESOURCE));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        //需配置 feign api包目录
        if (!environment.containsProperty(SCAN_PACKAGE)){
            return;
        }
        //扫描对应带有 Feign 注解的接口类
        List<String> feignApiClassList = scan(environment.getProperty(SCAN_PACKAGE));
        // No package property or no interfaces found means no client beans are registered.
        if (feignApiClassList == null || feignApiClassList.size() == 0){
            return;
        }
        //注册
        registerFeignApiBean(feignApiClassList, beanFactory);
    }

    private void registerFeignApiBean(List<String> feignApiClassList, ConfigurableListableBeanFactory beanFactory){

        // Both builders are created once and shared; each interface sets its options on the shared
        // builder right before calling target.
        Feign.Builder commonBuilder = getFeignBuilder(false);
        Feign.Builder ribbonBuilder = getFeignBuilder(true);

        for (String feignApiClass : feignApiClassList){
            try{
                Class<?> targetClass = Class.forName(feignApiClass);
                FeignApi feignApi = targetClass.getAnnotation(FeignApi.class);
                // the scan lists every interface of the package, not only annotated ones
                if (feignApi == null) {
                    continue;
                }
                Object target = createTarget(feignApi, targetClass, commonBuilder, ribbonBuilder);
                if (target != null) {
                    // The bean is registered under the interface's fully qualified name;
                    // interfaces with neither address yield null and get no bean.
                    beanFactory.registerSingleton(targetClass.getName(), target);
                }
            }catch (Exception e) {
                // Any failure, such as a class that cannot load, stops the loop with only the
                // message kept, so later interfaces are not registered.
                throw new RuntimeException(e.getMessage());
            }
        }

    }

    private Object createTarget(FeignApi feignApi, Class<?> targetClass, Feign.Builder commonBuilder,  Feign.Builder ribbonBuilder){
        String serviceUrl = feignApi.serviceUrl();
        String serviceName = feignApi.serviceName();
        // Seconds become milliseconds, e.g. connectTimeoutSeconds 10 and readTimeoutSeconds 60
        // give 10000 and 60000 ms.
        Request.Options options = new Request.Options((int)feignApi.connectTimeoutSeconds()*1000, (int)feignApi.readTimeoutSeconds()*1000);
        // A serviceUrl takes precedence and uses the plain HTTP client against that fixed address.
        if (StringUtils.isNotBlank(serviceUrl)){
            return commonBuilder.options(options).target(targetClass, serviceUrl);
        }
        if (StringUtils.isNotBlank(serviceName) && serviceName.indexOf("http://") != 0) {
            serviceUrl = "http://"+serviceName;
            return ribbonBuilder.options(options).target(targetClass, serviceUrl);
        }
        return null;
    }

    private String getServiceUrlStr(FeignApi feignApi){
        String serviceUrl = feignApi.serviceUrl();
        String serviceName = feignApi.serviceName();
        if (StringUtils.isNotBlank(serviceUrl)){
            return serviceUrl;
        }
        String serviceNameUrlKey = SERVICE_NAME_PREFIX+serviceName;
        if (environment.containsProperty(serviceNameUrlKey)){
            return environment.getProperty(serviceNameUrlKey);
        }
        return null;
    }


    /**
     *
     * @param ribbon 是否负载均衡
     * @return  Feign.Builder
     */
    private Feign.Builder getFeignBuilder(boolean ribbon){
        // 自定义hystrix key
        Feign.Builder builder = HystrixFeign.builder()
                .setterFactory(YvanSetterFactory.create())
                .encoder(new JacksonEncoder())
                .decoder(new JacksonDecoder());
        Client delegate = ribbon ? RibbonClient.create() : new Client.Default(null, null);
        // A method's @FeignApiMethod timeouts replace those of its interface for the HTTP call too.
        return builder.client((request, options) -> {
            FeignApiMethod feignApiMethod = request.requestTemplate().methodMetadata().method().getAnnotation(FeignApiMethod.class);
            if (feignApiMethod != null) {
                // Example: @FeignApiMethod(readTimeoutSeconds = 5) gives 10000 ms connect and 5000
                // ms read, matching the 15 s Hystrix timeout the setter factory derives from the
                // same annotation.
                options = new Request.Options((int)feignApiMethod.connectTimeoutSeconds()*1000, (int)feignApiMethod.readTimeoutSeconds()*1000);
            }
            return delegate.execute(request, options);
        });
    }

    private List<String> scan(String path){
        ScanResult result = new FastClasspathScanner(path).matchClassesWithAnnotation(FeignApi.class, aClass -> {}).scan();
        // Returns null only when the scan result is null; the caller treats that like an empty
        // list.
        if (result != null){
            return result.getNamesOfAllInterfaceClasses();
        }
        return null;
    }

}
