/*
 * Bridges Dubbo 2.7's RpcContext and the agent model. It builds a DubboRpcInfo for the current
 * call, reports which side is running, and carries a Trace across the call as a JSON attachment.
 * The consumer writes the attachment before invoking, and the provider reads it back into a new
 * Trace with its own Gson. RpcContext is per thread, so each method must run on the thread making
 * or serving the call.
 */
package com.galrolin.apm.common.dubbo;

import com.galrolin.apm.common.model.DubboRpcInfo;
import com.galrolin.apm.common.model.Trace;
import com.galrolin.apm.common.utils.ApmAgentUtil;
import com.google.gson.Gson;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.RpcContext;

/**
 * dubbo 2.7 的调用信息与 trace 传递；由 DubboRpcCollect 通过 invocation 的类加载器反射调用，
 * dubbo 由被监控应用提供
 */
public class DubboUtil {

    /**
     * 保存 trace json 的 attachment
     */
    private static final String APM_TRACE_ATTACHMENT = "galrolinApmTrace";

    private static final Gson GSON = new Gson();

    /**
     * 服务名与协议服务键取自当前调用的 url：提供者端的 invocation 不带这两项
     */
    public static DubboRpcInfo getDubboInfo(Object oinvocation) {
        // The parameter is typed Object so reflective callers need not see Dubbo's Invocation
        // type. Any other type throws ClassCastException.
        Invocation invocation = (Invocation) oinvocation;
        URL url = RpcContext.getContext().getUrl();
        DubboRpcInfo dubboRpcInfo = new DubboRpcInfo();
        dubboRpcInfo.setServiceName(url.getServiceInterface());
        dubboRpcInfo.setMethodName(invocation.getMethodName());
        // For Greeter.greet this gives com.galrolin.example.Greeter.greet.
        dubboRpcInfo.setGenerateOperationName(url.getServiceInterface() + "." + invocation.getMethodName());
        dubboRpcInfo.setProtocolServiceKey(url.getProtocolServiceKey());
        dubboRpcInfo.setTargetServiceUniqueName(invocation.getTargetServiceUniqueName());
        return dubboRpcInfo;
    }

    public static boolean isConsumerSide() {
        return RpcContext.getContext().isConsumerSide();
    }

    /**
     * 消费者端：trace 以 json 放入 rpc 上下文，随调用传给提供者
     */
    public static boolean setApmRpcContext(Trace trace) {
        // Writing again under the same key replaces any earlier trace on this thread's context.
        RpcContext.getContext().setAttachment(APM_TRACE_ATTACHMENT, ApmAgentUtil.objectToJson(trace));
        return true;
    }

    /**
     * 提供者端：读出上游传来的 trace，没有时返回 null
     */
    public static Trace getApmRpcContext() {
        String json = RpcContext.getContext().getAttachment(APM_TRACE_ATTACHMENT);
        // A missing attachment gives null, so the provider must handle calls that carry no
        // upstream trace.
        return json == null ? null : GSON.fromJson(json, Trace.class);
    }
}
