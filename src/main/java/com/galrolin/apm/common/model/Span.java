/*
 * One timed call, prepared for reporting. A span gets a fresh random id and its start time when
 * constructed, and keeps its own copy of the trace passed in. Later changes to the caller's trace,
 * such as moving its spanId on, therefore leave this span's parent unchanged. Status starts at 1
 * and out at true. The end time, cost, status, message and stack trace are set before
 * AbstractApmCollects.execute turns the span into a CollectInfo.
 */
package com.galrolin.apm.common.model;

import com.galrolin.apm.common.utils.ApmAgentUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一次方法调用的采集单元
 */
public class Span {

    private final String spanId = ApmAgentUtil.generateId();
    /**
     * Controller、Service、JdbcMysql、Dubbo
     */
    private final String type;
    /**
     * 创建时 trace 的副本：其 spanId 是本 span 的父 span
     */
    private final Trace trace;
    /**
     * Insertion order is kept, and adding a key again replaces its value.
     */
    private final Map<String, Object> tags = new LinkedHashMap<>();
    private String className;
    private String methodName;
    /**
     * Milliseconds since the epoch at construction; endTime and costTime stay 0 until set.
     */
    private long startTime = System.currentTimeMillis();
    private long endTime;
    private long costTime;
    /**
     * 1 成功，0 失败
     */
    private int status = 1;
    private String msg;
    private String stackTrace;
    /**
     * false 时不上报
     */
    private boolean out = true;

    public Span(String type) {
        // Without a trace, a new empty Trace is copied, so traceId and the parent spanId stay
        // null.
        this(type, new Trace());
    }

    public Span(String type, Trace trace) {
        this.type = type;
        // Only the trace's fields are copied; a null trace throws NullPointerException here.
        this.trace = new Trace(trace);
    }

    public String getSpanId() {
        return spanId;
    }

    public String getType() {
        return type;
    }

    public Trace getTrace() {
        return trace;
    }

    public void addTag(String key, Object value) {
        tags.put(key, value);
    }

    public Object getTag(String key) {
        return tags.get(key);
    }

    public Map<String, Object> getTags() {
        return tags;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public boolean isOut() {
        return out;
    }

    public void setOut(boolean out) {
        this.out = out;
    }

    @Override
    public String toString() {
        return ApmAgentUtil.objectToJson(this);
    }
}
