/*
 * Holds the current Trace in an InheritableThreadLocal, so threads started while a trace is set
 * begin with the same Trace object as their parent.
 */
package com.galrolin.apm.common.utils;

import com.galrolin.apm.common.model.Trace;

public class BeeTraceContext {

    private static final InheritableThreadLocal<Trace> traceContext = new InheritableThreadLocal<>();

    public static void set(Trace model) {
        traceContext.set(model);
    }

    public static void clearAll(){
        traceContext.remove();
    }

    public static Trace getTrace() {
        return traceContext.get();
    }

    /**
     * A new Trace built here is not stored, so callers must pass it to set for later calls to find
     * it; the root flag is true only when this call created the trace.
     */
    public static Trace getOrNew(String app_name,String system_name,String system_env) {
        Trace model = traceContext.get();
        if(model == null) {
            model = new Trace();
            model.setAppName(app_name);
            model.setSystemName(system_name);
            model.setSystemEnv(system_env);
            model.setTraceId(ApmAgentUtil.generateId());
            model.setRootLocalTrace(true);
        }else {
            model.setRootLocalTrace(false);
        }
        return model;
    }

}
