/*
 * Describes one Dubbo call for a span: service interface, method, an operation name joined from
 * the two, the URL's protocol service key and the invocation's target service name.
 * DubboUtil.getDubboInfo fills every field, and toString gives the Gson JSON form.
 */
package com.galrolin.apm.common.model;

import com.galrolin.apm.common.utils.ApmAgentUtil;

/**
 * dubbo 调用信息
 */
public class DubboRpcInfo {

    private String serviceName;
    private String methodName;
    /**
     * The service interface and method joined by a dot, for example
     * com.galrolin.example.Greeter.greet.
     */
    private String generateOperationName;
    /**
     * Taken from the current call's URL rather than from the invocation.
     */
    private String protocolServiceKey;
    private String targetServiceUniqueName;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getGenerateOperationName() {
        return generateOperationName;
    }

    public void setGenerateOperationName(String generateOperationName) {
        this.generateOperationName = generateOperationName;
    }

    public String getProtocolServiceKey() {
        return protocolServiceKey;
    }

    public void setProtocolServiceKey(String protocolServiceKey) {
        this.protocolServiceKey = protocolServiceKey;
    }

    public String getTargetServiceUniqueName() {
        return targetServiceUniqueName;
    }

    public void setTargetServiceUniqueName(String targetServiceUniqueName) {
        this.targetServiceUniqueName = targetServiceUniqueName;
    }

    @Override
    public String toString() {
        return ApmAgentUtil.objectToJson(this);
    }
}
