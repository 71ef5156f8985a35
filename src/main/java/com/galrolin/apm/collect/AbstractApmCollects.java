/*
 * Base class for collectors. Subclasses supply the snippets woven into each instrumented method.
 * The shared code turns a finished span into a CollectInfo and hands it to KafkaProducerTool with
 * the agent properties from ApmAgentManager. It also reads request details from a servlet request
 * object by reflection, so the agent need not link against the servlet classes the monitored
 * application loads.
 */
package com.galrolin.apm.collect;

import com.galrolin.apm.boot.AgentBootLoader;
import com.galrolin.apm.boot.ApmAgentManager;
import com.galrolin.apm.common.model.CollectInfo;
import com.galrolin.apm.common.model.HttpRequestInfo;
import com.galrolin.apm.common.model.Span;
import com.galrolin.apm.common.model.Trace;
import com.galrolin.apm.kafka.KafkaProducerTool;
import com.galrolin.apm.logger.ILogger;
import com.galrolin.apm.logger.LoggerManager;

import javassist.CtMethod;

/**
 * 采集插件的公共部分：上报 span，读取请求信息
 */
public abstract class AbstractApmCollects {

    private static final ILogger logger = LoggerManager.getLogger(AbstractApmCollects.class);

    /**
     * 插桩方法开始、结束、异常时的源码
     */
    protected abstract AgentBootLoader.MethodSourceBuild setBuild(String className, CtMethod method, AgentBootLoader agentBootLoader);

    /**
     * 把结束的 span 与其 trace 转成 CollectInfo 发送到 kafka，setOut(false) 的 span 不发送
     */
    public void execute(Span span, Object target) {
        // A span marked setOut(false) is only logged by its id, and nothing is sent.
        if (!span.isOut()) {
            logger.info("span 不上报 %s", span.getSpanId());
            return;
        }
        Trace trace = span.getTrace();
        CollectInfo collectInfo = CollectInfo.build();
        collectInfo.setTraceId(trace.getTraceId());
        collectInfo.setSpanId(span.getSpanId());
        // The parent id is the spanId of the trace copy the span took when it was created, not the
        // span's own id.
        collectInfo.setParentSpanId(trace.getSpanId());
        collectInfo.setType(span.getType());
        collectInfo.setClassName(span.getClassName());
        collectInfo.setMethodName(span.getMethodName());
        collectInfo.setStartTime(span.getStartTime());
        collectInfo.setEndTime(span.getEndTime());
        collectInfo.setCostTime(span.getCostTime());
        collectInfo.setStatus(span.getStatus());
        collectInfo.setMsg(span.getMsg());
        collectInfo.setStackTrace(span.getStackTrace());
        collectInfo.setTags(span.getTags());
        collectInfo.setAppName(trace.getAppName());
        collectInfo.setSystemName(trace.getSystemName());
        collectInfo.setSystemEnv(trace.getSystemEnv());
        collectInfo.setHostIp(trace.getHostIp());
        collectInfo.setHostName(trace.getHostName());
        // These are the same Properties premain stored, so send settings come from the agent
        // configuration.
        KafkaProducerTool.sendCollectInfoMessage(collectInfo, ApmAgentManager.getInstance().properties);
    }

    /**
     * 通过反射读取 HttpServletRequest，servlet 类由被监控应用的类加载器提供
     */
    public HttpRequestInfo localClassLodeHttpRequestInfo(Object httpRequest) {
        HttpRequestInfo httpRequestInfo = new HttpRequestInfo();
        try {
            // getRequestURL returns a StringBuffer, hence String.valueOf instead of a cast.
            // getQueryString yields null when the request has no query part.
            httpRequestInfo.setUrl(String.valueOf(invokeGetter(httpRequest, "getRequestURL")));
            httpRequestInfo.setMethod((String) invokeGetter(httpRequest, "getMethod"));
            httpRequestInfo.setQueryString((String) invokeGetter(httpRequest, "getQueryString"));
            httpRequestInfo.setRemoteAddr((String) invokeGetter(httpRequest, "getRemoteAddr"));
        } catch (Exception e) {
            logger.error(e, "读取请求信息异常 %s", e.getMessage());
        }
        return httpRequestInfo;
    }

    private static Object invokeGetter(Object target, String name) throws Exception {
        // getMethod looks up a public no-argument method on the runtime class, including inherited
        // ones.
        return target.getClass().getMethod(name).invoke(target);
    }
}
