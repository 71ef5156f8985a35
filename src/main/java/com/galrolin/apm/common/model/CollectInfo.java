/*
 * One span report as sent to Kafka. execute in AbstractApmCollects copies the span's ids, timing,
 * status, message, stack trace and tags into a fresh instance, together with the trace's
 * application, system and host fields. toString renders the object as JSON with Gson, which by
 * default leaves out null fields, so a span without msg or stackTrace produces no such keys. Most
 * fields have only setters; traceId and appName also have getters.
 */
package com.galrolin.apm.common.model;

import com.galrolin.apm.common.utils.ApmAgentUtil;

import java.util.Map;

/**
 * 上报到 kafka 的一条采集信息：span 与其 trace 的内容
 */
public class CollectInfo {

    private String traceId;
    private String spanId;
    /**
     * Holds the spanId of the span's trace copy, which is the span's parent.
     */
    private String parentSpanId;
    private String type;
    private String className;
    private String methodName;
    private long startTime;
    private long endTime;
    private long costTime;
    /**
     * Copied from Span: 1 for success, 0 for failure.
     */
    private int status;
    private String msg;
    private String stackTrace;
    /**
     * setTags assigns the span's own map rather than a copy, so tag changes on the span made
     * before the send show in this report.
     */
    private Map<String, Object> tags;
    private String appName;
    private String systemName;
    private String systemEnv;
    private String hostIp;
    private String hostName;
    /**
     * Filled only through setBak1; execute leaves it null.
     */
    private String bak1;

    /**
     * Static factory; each call yields a new empty instance.
     */
    public static CollectInfo build() {
        return new CollectInfo();
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    public void setParentSpanId(String parentSpanId) {
        this.parentSpanId = parentSpanId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public void setTags(Map<String, Object> tags) {
        this.tags = tags;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public void setSystemEnv(String systemEnv) {
        this.systemEnv = systemEnv;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setBak1(String bak1) {
        this.bak1 = bak1;
    }

    @Override
    public String toString() {
        return ApmAgentUtil.objectToJson(this);
    }
}
