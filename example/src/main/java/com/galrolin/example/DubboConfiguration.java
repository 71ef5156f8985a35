package com.galrolin.example;

import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Exports GreeterImpl over the dubbo protocol on 127.0.0.1 and refers to it by direct URL, with no
 * registry.
 */
@Configuration
public class DubboConfiguration {

    /**
     * The same port is used for the export and for the direct reference URL.
     */
    @Value("${demo.dubbo.port}")
    private int port;

    @Bean
    public ApplicationConfig dubboApplication(@Value("${spring.application.name}") String name) {
        ApplicationConfig application = new ApplicationConfig(name);
        application.setQosEnable(false);
        return application;
    }

    /**
     * Export happens while the bean is built, and Spring calls unexport when the context closes.
     */
    @Bean(destroyMethod = "unexport")
    public ServiceConfig<Greeter> greeterService(ApplicationConfig application) {
        ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
        protocol.setHost("127.0.0.1");
        ServiceConfig<Greeter> service = new ServiceConfig<>();
        service.setApplication(application);
        // NO_AVAILABLE exports the service without registering it anywhere.
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(protocol);
        service.setInterface(Greeter.class);
        service.setRef(new GreeterImpl());
        service.export();
        return service;
    }

    @Bean
    public Greeter greeter(ApplicationConfig application, ServiceConfig<Greeter> greeterService) {
        ReferenceConfig<Greeter> reference = new ReferenceConfig<>();
        reference.setApplication(application);
        reference.setInterface(Greeter.class);
        reference.setUrl("dubbo://127.0.0.1:" + port);
        // each traced call reports its spans to Kafka before it returns
        reference.setTimeout(10000);
        return reference.get();
    }
}
