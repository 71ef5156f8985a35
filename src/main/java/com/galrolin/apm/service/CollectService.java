/*
 * Agent service that registers a class file transformer, which hands matching classes to
 * collection plugins. prepare must run before startup, because it takes the properties and
 * Instrumentation from ApmAgentManager and loads the plugins through ServiceLoader. Each class is
 * filtered by name, by exclude prefixes and by base-package prefixes. It is then parsed with a
 * Javassist ClassPool cached per class loader and offered to the plugins in load order. The first
 * plugin whose isApmTarget accepts the class returns its bytes; every other path returns an empty
 * array.
 */
package com.galrolin.apm.service;

import com.galrolin.apm.boot.AgentBootLoader;
import com.galrolin.apm.boot.ApmAgentManager;
import com.galrolin.apm.boot.spi.CollectSPI;
import com.galrolin.apm.boot.spi.ServiceSPI;
import com.galrolin.apm.collect.ApmCollectInterface;
import com.galrolin.apm.common.config.ApmConfig;
import com.galrolin.apm.logger.ILogger;
import com.galrolin.apm.logger.LoggerManager;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

/**
 * 数据收集服务
 *
 */
@ServiceSPI
public class CollectService implements ApmService {

    private static final ILogger logger = LoggerManager.getLogger(CollectService.class);

    /**
     * 分割符号,
     */
    private static final String SPLIT_COMMA = ",";

    /**
     * 配置文件
     */
    private Properties properties;

    /**
     * 插桩接口
     */
    private Instrumentation instrumentation;

    /**
     * classpool的映射
     */
    private Map<ClassLoader, ClassPool> classPoolMap = new ConcurrentHashMap<>();

    /**
     * 扩展插件容器
     */
    private Map<Class, ApmCollectInterface> collects = Collections.emptyMap();

    @Override
    public void prepare() {

        ApmAgentManager apmAgentManager = ApmAgentManager.getInstance();
        // Only the reference is stored, so later changes to the manager's Properties are seen by
        // the transformer on each class load.
        this.properties = apmAgentManager.properties;
        this.instrumentation = apmAgentManager.instrumentation;

        // 加载插桩
        collects = loadServices();
    }

    @Override
    public void startup() throws IOException {

        // 创建默认的类转换器
        DefineApmClassFileTransformer transformer = new DefineApmClassFileTransformer();

        // The transformer is registered without the retransform flag, so it sees classes defined
        // from now on, not ones already loaded.
        instrumentation.addTransformer(transformer);

    }

    @Override
    public void onComplete() {
    }

    @Override
    public void shutdown() {
    }

    /**
     * 加载所有的插件
     */
    private Map<Class, ApmCollectInterface> loadServices() {
        // A LinkedHashMap keeps ServiceLoader order, and that order decides which plugin wins when
        // several accept the same class.
        Map<Class, ApmCollectInterface> services = new LinkedHashMap<>(16);
        for (ApmCollectInterface service : ServiceLoader.load(ApmCollectInterface.class)) {
            Class<? extends ApmCollectInterface> serviceClass = service.getClass();

            /**
             * 只保留带有收集注解的插件
             */
            boolean isCollect = serviceClass.isAnnotationPresent(CollectSPI.class);
            // Plugins without @CollectSPI are dropped, and a repeat of an already seen class is
            // ignored, so the first instance stays.
            if (isCollect && !services.containsKey(serviceClass)) {
                services.put(serviceClass, service);
            }
        }
        return services;
    }

    /**
     * 实现自己的类转化器
     */
    class DefineApmClassFileTransformer implements ClassFileTransformer {

        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                ProtectionDomain protectionDomain, byte[] classFileBuffer) {

            // 判断加装器和类名不为空
            if (className == null || loader == null) {
                // Classes with no name, or with a null loader (the bootstrap loader), are never
                // instrumented.
                return new byte[0];
            }
            // 跳过动态生成的代理类
            if (className.contains("$$")) {
                return new byte[0];
            }

            // JVM internal names use slashes, and turning them into dots lets the prefix checks
            // and the ClassPool lookup work on names such as com.foo.Bar.
            className = className.replaceAll("/", ".");
            // Hibernate 特殊处理
            if(className.contains("$HibernateProxy")){
                return new byte[0];
            }

            // 判断是否是底层类
            String scanExclude = properties.getProperty(ApmConfig.SCAN_EXCLUDE);
            logger.info("collectService-跳过插桩配置  %s", scanExclude);
            // Exclusion is checked before inclusion, so with scanExclude "com.a.internal" and
            // scanBasePackage "com.a", com.a.internal.X is skipped while com.a.Y goes on.
            if (null != scanExclude) {
                if (!"".equals(scanExclude)) {
                    String[] scanExcludes = scanExclude.split(",");
                    for (String pkg : scanExcludes) {
                        // Matching is a plain string prefix after trimming, so "com.a" also
                        // matches com.abc.Foo.
                        if (className.trim().startsWith(pkg.trim())) {
                            logger.info("collectService-跳过插桩  %s", className);
                            return new byte[0];
                        }
                    }
                }
            }

            // 判断是否在扫描包内
            String scanBasePackage = properties.getProperty(ApmConfig.SCAN_BASE_PACKAGE);
            // A missing or empty scanBasePackage lets every class that was not excluded through to
            // the plugins.
            if (null != scanBasePackage) {
                if (!"".equals(scanBasePackage)) {
                    String[] scanBasePackages = scanBasePackage.split(",");
                    boolean inBasePackage = false;
                    for (String pkg : scanBasePackages) {
                        if (className.trim().startsWith(pkg.trim())) {
                            inBasePackage = true;
                            break;
                        }
                    }
                    // When a base package list is set, a class outside all listed prefixes is
                    // skipped.
                    if (!inBasePackage) {
                        return new byte[0];
                    }
                }
            }

            // 每个类加载器缓存一个 ClassPool
            if (!classPoolMap.containsKey(loader)) {
                // Each pool reads classes through its loader, and it is reused for every later
                // class from the same loader.
                ClassPool classPool = new ClassPool();
                classPool.insertClassPath(new LoaderClassPath(loader));
                classPoolMap.put(loader, classPool);
            }
            ClassPool cp = classPoolMap.get(loader);
            try {
                // cp.get resolves the class by name through the loader's class path rather than
                // from classFileBuffer; the buffer reaches the plugins inside AgentBootLoader.
                CtClass ctClass = cp.get(className);

                // 交给第一个匹配的插件处理
                for (ApmCollectInterface collect : collects.values()) {
                    // A fresh AgentBootLoader wraps the loader, the name, the original bytes and
                    // the CtClass for each plugin tried.
                    AgentBootLoader agentLoader = new AgentBootLoader(loader, className, classFileBuffer, ctClass);
                    if (collect.isApmTarget(agentLoader)) {
                        logger.info("collectService-插桩start  %s", className);
                        byte[] bytes = collect.transform(agentLoader);
                        logger.info("collectService-插桩end  %s", className);
                        // Only the first accepting plugin runs, and later plugins never see this
                        // class.
                        return bytes;
                    }
                }
            } catch (Exception e) {
                // Any exception from the lookup or from a plugin is logged on the ERROR path, and
                // the class falls through to the empty result.
                logger.error(e, "%s-CollectService 异常 %s", className, e.getMessage());
            }

            // Reached when no plugin accepts the class or when an exception was caught.
            return new byte[0];
        }

    }

}
