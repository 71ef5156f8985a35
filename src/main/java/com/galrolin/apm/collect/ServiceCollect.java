/*
 * Instruments the public instance methods of Spring @Service classes, skipping classes also marked
 * @DubboService, so that each call produces a "Service" span. Injected start code calls
 * start(className, methodName) through the static INSTANCE and keeps the span in a local named
 * span. The end and error snippets pass that same local to end or error. start makes the
 * new span the trace's spanId and stores the trace in BeeTraceContext. end clears the context when
 * the trace is the root, so a root service call brackets everything collected beneath it.
 */
package com.galrolin.apm.collect;

import com.galrolin.apm.boot.AgentBootLoader;
import com.galrolin.apm.boot.ApmAgentManager;
import com.galrolin.apm.boot.spi.CollectSPI;
import com.galrolin.apm.common.model.Span;
import com.galrolin.apm.common.model.Trace;
import com.galrolin.apm.common.utils.BeeTraceContext;
import com.galrolin.apm.logger.ILogger;
import com.galrolin.apm.logger.LoggerManager;
import com.galrolin.apm.common.utils.ApmAgentUtil;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Properties;

import javassist.CannotCompileException;
import javassist.CtMethod;

/**
 * 对 spring @Service 类的公共方法插桩，采集服务调用信息
 */

@CollectSPI
public class ServiceCollect extends AbstractApmCollects implements ApmCollectInterface {

    /**
     * 当前类的静态实例
     */
    public static ServiceCollect INSTANCE;

    /**
     * 日志
     */
    private static final ILogger logger = LoggerManager.getLogger(ServiceCollect.class);

    // 方法开始编写方法
    private static final String startSrc;
    // 方法结束编写方法
    private static final String endSrc;
    // 异常编写方法
    private static final String errorSrc;

    //源代码编写
    static {
        //初始化一个String 的字符串对象构造器 持域 字节码方法
        StringBuilder sbuilder = new StringBuilder();
        //[ClassName]ServiceCollect instance=
        //[ClassName]ServiceCollect.INSTANCE;\r\n
        sbuilder.append(ServiceCollect.class.getName());
        // The start snippet is a format template; setBuild later fills its two %s with the class
        // and method name.
        sbuilder.append(" instance= ");
        sbuilder.append(ServiceCollect.class.getName()).append(".INSTANCE;\r\n");
        //切面编写的对象代理方法
        sbuilder.append(
                Span.class.getName()
                        + " span=instance.start(\"%s\",\"%s\");");
        //以上为持域编写方法
        startSrc = sbuilder.toString();
        // A new builder is used for each snippet. The end and error snippets use the span
        // local declared by the start snippet, so all three must share one scope in the woven
        // method.
        sbuilder = new StringBuilder();
        //返回对象代理方法
        sbuilder.append("instance.end(span,this);");
        endSrc = sbuilder.toString();

        sbuilder = new StringBuilder();
        sbuilder.append("instance.error(span,e);");
        errorSrc = sbuilder.toString();
    }

    /**
     * 构造方法 定义它为当前类型的对象实例 这个方法为嵌入方法的执行对象
     * 所以单例
     */
    public ServiceCollect() {
        // The last instance constructed wins; injected code reaches it only through INSTANCE.
        INSTANCE = this;
    }

    /**
     * @param className className
     * @param name      name
     * @return Span 信息
     * @Title: start
     * @Description:   start 方法集成
     */
    public Span start(String className, String name) {
        logger.info("start -service.start className:%s- methodName:%s  ：", className, name);

        // The trace identity comes from the agent properties appName, systemName and systemEnv.
        Properties properties = ApmAgentManager.getInstance().properties;
        Trace trace =
                BeeTraceContext.getOrNew(
                        properties.getProperty("appName"),
                        properties.getProperty("systemName"),
                        properties.getProperty("systemEnv"));
        if (trace.isRootLocalTrace()) {
            logger.info("start service——start trace==null  new ：trace:%s", trace);
        } else {
            logger.info("start service——start trace!=null    ：trace:%s", trace);
        }
        Span span = new Span("Service", trace);
        //设置类 方法名
        span.setClassName(className);

        span.setMethodName(name);
        //将当前span记为trace的spanId
        trace.setSpanId(span.getSpanId());
        BeeTraceContext.set(trace);

        logger.info("end -service.start className:%s- methodName:%s  ：", className, name);
        return span;
    }

    /**
     * @param span        span
     * @param e           e
     * @Title：error
     * @Description: 插桩方法异常时收集
     */
    public void error(Span span, Throwable e) {
        // The thread context is not cleared here; that is left to end().
        logger.info("start -service.error CollectInfo:%s  ：", span.toString(), e);
        // 编写错误栈
        StackTraceElement[] stackTraceElements = e.getStackTrace();
        StringBuilder stringBuilder = new StringBuilder();
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            stringBuilder.append(stackTraceElement.toString());
            stringBuilder.append(";");
        }
        span.setStackTrace(stringBuilder.toString());
        // Status 0 marks failure; the message text is filled in by ApmAgentUtil.exceptionMessage.
        span.setStatus(0);
        ApmAgentUtil.exceptionMessage(span, e);
        logger.info("end -service.error CollectInfo:%s  ：", span.toString());
    }

    /**
     * @param span        span
     * @param target      target
     * @Title：end
     * @Description: javassist onExit 方法监控结束调用
     */
    public void end(Span span, Object target) {
        logger.info("start -service.end CollectInfo:%s  ：", span.toString());
        //设置结束时间
        span.setEndTime(System.currentTimeMillis());
        //设置执行时长
        span.setCostTime(span.getEndTime() - span.getStartTime());
        //调用正常执行方法
        super.execute(span, target);
        logger.info("end -service.end CollectInfo:%s  ：", span.toString());
        //判断是否为根 trace 清理traceContext
        if (span.getTrace().isRootLocalTrace()) {
            // Only the call whose trace is the local root clears the context, so nested service
            // calls on the same thread leave it intact for the outer call.
            BeeTraceContext.clearAll();
            logger.info("end service——end ：清理traceContext");
        }
    }

    /**
     * 只拦截带 spring @Service 且不带 @DubboService 的类
     *
     * @param agentLoader classloader对象
     * @return boolean 是否拦截
     * @Title：isApmTarget
     * @Description: 是否为目标服务
     */
    @Override
    public boolean isApmTarget(AgentBootLoader agentLoader) {
        try {
            // Annotations are matched by the text prefix of their toString, so attribute values do
            // not affect the match. Loading the annotations can throw ClassNotFoundException,
            // which is handled below.
            if (null != agentLoader.getCtClass() && agentLoader.getCtClass().getAnnotations().length > 0) {
                boolean isAnnotationService = false;
                boolean isAnnotationDubboService = false;
                //判断自定义切片@Service
                for (Object o : agentLoader.getCtClass().getAnnotations()) {
                    if (o.toString().startsWith("@org.springframework.stereotype.Service")) {
                        logger.info("start Service-isApmTarge if-yes extcute write：" + o);
                        isAnnotationService = true;
                    } else if (o.toString().startsWith("@org.apache.dubbo.config.annotation.DubboService")) {
                        logger.info("start Service-isApmTarge if-yes extcute write：" + o);
                        isAnnotationDubboService = true;
                    }
                }
                // A class carrying both annotations is never instrumented by this collector.
                if (isAnnotationService
                        && isAnnotationDubboService) {
                    logger.info("spring@Service和@DubboService 同时存在，跳过插桩 " + agentLoader.getCtClass());
                    return false;
                }
                if (isAnnotationService) {
                    return true;
                }
            }
            // Classes with no annotations, or with only other annotations, are left untouched.
            return false;
        } catch (ClassNotFoundException e) {
            logger.error(e, e.getMessage());
            return false;
        }

    }

    /**
     * javassist plugin agentLoader 代理类
     *
     * @param agentLoader classloader对象
     * @return 字节码方法
     * @Title：transform(AgentBootLoader agentLoader)
     * @Description: 字节码方法加工 代理方法 并且返回字节码
     */
    @Override
    public byte[] transform(AgentBootLoader agentLoader) throws IOException, CannotCompileException {
        logger.info("start service transform 插桩   ：" + agentLoader.getLoader());

        // getDeclaredMethods excludes inherited methods, so only methods declared in the service
        // class itself are woven.
        CtMethod[] methods = agentLoader.getCtClass().getDeclaredMethods();
        for (CtMethod m : methods) {
            // Each method has its own try block, so one method that fails to compile is logged and
            // skipped while the rest are still instrumented.
            try {
                //公共public 方法 排除private 非静态static 方法 native方法
                if (Modifier.isPublic(m.getModifiers())
                        && !Modifier.isStatic(m.getModifiers())
                        && !Modifier.isNative(m.getModifiers())) {

                    //是否有 Spring Autowired 注解标记
                    boolean autowired = false;
                    // Public methods annotated @Autowired, such as injection setters, are skipped,
                    // so dependency wiring produces no spans.
                    for (Object o : m.getAnnotations()) {
                        if (o.toString().startsWith("@org.springframework.beans.factory.annotation.Autowired")) {
                            autowired = true;
                            break;
                        }
                    }
                    //没有才执行
                    if (!autowired) {
                        logger.info("执行 service_transform插桩 %S  %S  ：", agentLoader.getClassName(), m.getLongName());
                        agentLoader.agentMethod(m, setBuild(agentLoader.getClassName(), m, agentLoader));
                    }
                }
            } catch (Exception e) {
                logger.info("方法插桩异常 %s", m.getLongName());
                logger.error(e, "方法插桩异常 %s", m.getLongName());
            }
        }
        logger.info("end service transform 插桩   ：");
        //最后将字节码返回给agentLoader
        return agentLoader.getCtClass().toBytecode();
    }

    /**
     * @param className   类名
     * @param method      方法
     * @param agentLoader agentLoader
     * @return 方法源码构建
     * @Title：setBuild(String className, CtMethod method)
     * @Description: 设置方法源码
     */
    @Override
    protected AgentBootLoader.MethodSourceBuild setBuild(String className, CtMethod method, AgentBootLoader agentLoader) {
        AgentBootLoader.MethodSourceBuild build = new AgentBootLoader.MethodSourceBuild();
        // Fills the template for each method. Class "demo.OrderService" and method "save" yield
        // instance.start("demo.OrderService","save") assigned to the local span.
        build.setStartSrc(String.format(startSrc, className, method.getName()));
        build.setErrorSrc(errorSrc);
        build.setEndSrc(endSrc);
        return build;
    }
}
