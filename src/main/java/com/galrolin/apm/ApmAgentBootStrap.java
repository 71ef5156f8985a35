/*
 * At agent startup, premain loads the properties bundled in the agent jar and passes them to
 * ApmConfig. It then publishes the same Properties object here and on the ApmAgentManager
 * singleton, together with the JVM's Instrumentation. Only after that does it start the services
 * ServiceLoader finds, so each service can read the shared state.
 */
package com.galrolin.apm;

import com.galrolin.apm.boot.ApmAgentManager;
import com.galrolin.apm.boot.spi.ServiceSPI;
import com.galrolin.apm.common.config.ApmConfig;
import com.galrolin.apm.logger.ILogger;
import com.galrolin.apm.logger.LoggerManager;
import com.galrolin.apm.service.ApmService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.ServiceLoader;

/**
 * agent 入口：-javaagent 启动时由 JVM 调用 premain
 */
public class ApmAgentBootStrap {

    /**
     * jar 内的默认配置
     */
    private static final String CONFIG_FILE = "/apm-agent.properties";

    private static final ILogger logger = LoggerManager.getLogger(ApmAgentBootStrap.class);

    /**
     * agent 配置，-D 参数优先
     */
    public static Properties properties;

    public static void premain(String agentArgs, Instrumentation instrumentation) throws IOException {
        Properties config = new Properties();
        // The resource must be in the jar: a missing file gives a null stream, and premain fails
        // before any service starts.
        try (InputStream in = ApmAgentBootStrap.class.getResourceAsStream(CONFIG_FILE)) {
            config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        ApmConfig.setEvnProperties(config);
        properties = config;

        ApmAgentManager apmAgentManager = ApmAgentManager.getInstance();
        apmAgentManager.properties = config;
        apmAgentManager.instrumentation = instrumentation;
        logger.info("agent 启动 配置:%s", config);

        // 只启动带有 @ServiceSPI 注解的服务
        for (ApmService service : ServiceLoader.load(ApmService.class)) {
            if (service.getClass().isAnnotationPresent(ServiceSPI.class)) {
                logger.info("启动服务 %s", service.getClass().getName());
                service.prepare();
                service.startup();
                service.onComplete();
            }
        }
        logger.info("agent 启动完成");
    }
}
