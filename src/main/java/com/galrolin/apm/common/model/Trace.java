/*
 * Request-wide identity shared by the spans of one call chain: trace id, current parent span id,
 * application, system and environment names, host address and name, and whether this trace is the
 * local root. The host address and name are looked up once when the class loads and become the
 * defaults of every new instance. The copy constructor takes each field, so a Span can freeze the
 * state at its creation. toString renders the Gson JSON form that DubboUtil sends across a call.
 */
package com.galrolin.apm.common.model;

import com.galrolin.apm.common.utils.ApmAgentUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 一次请求的链路信息，本地线程内由 BeeTraceContext 持有，跨进程由 dubbo 传递
 */
public class Trace {

    private static final String LOCAL_HOST_IP;
    private static final String LOCAL_HOST_NAME;

    static {
        String hostIp = null;
        String hostName = null;
        // If getLocalHost fails, both values stay null and every trace starts with null host
        // fields.
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            hostIp = localHost.getHostAddress();
            hostName = localHost.getHostName();
        } catch (UnknownHostException e) {
            // 取不到本机信息时留空
        }
        LOCAL_HOST_IP = hostIp;
        LOCAL_HOST_NAME = hostName;
    }

    private String traceId;
    /**
     * 当前最近一个 span 的 id，新建的 span 以它为父 span
     */
    private String spanId;
    private String appName;
    private String systemName;
    private String systemEnv;
    /**
     * Gson builds a trace through the no-argument constructor. Received JSON that has host fields
     * replaces these defaults, and JSON without them keeps the local values.
     */
    private String hostIp = LOCAL_HOST_IP;
    private String hostName = LOCAL_HOST_NAME;
    /**
     * Stays false unless it is set; the copy constructor carries it over.
     */
    private boolean rootLocalTrace;

    public Trace() {
    }

    /**
     * 复制一份 trace，span 创建时保留当时的链路信息
     */
    public Trace(Trace trace) {
        this.traceId = trace.traceId;
        this.spanId = trace.spanId;
        this.appName = trace.appName;
        this.systemName = trace.systemName;
        this.systemEnv = trace.systemEnv;
        this.hostIp = trace.hostIp;
        this.hostName = trace.hostName;
        this.rootLocalTrace = trace.rootLocalTrace;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public String getSystemEnv() {
        return systemEnv;
    }

    public void setSystemEnv(String systemEnv) {
        this.systemEnv = systemEnv;
    }

    public String getHostIp() {
        return hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public boolean isRootLocalTrace() {
        return rootLocalTrace;
    }

    public void setRootLocalTrace(boolean rootLocalTrace) {
        this.rootLocalTrace = rootLocalTrace;
    }

    @Override
    public String toString() {
        return ApmAgentUtil.objectToJson(this);
    }
}
