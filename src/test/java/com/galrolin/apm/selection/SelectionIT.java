/*
 * Checks which Spring services the agent in this JVM rewrites: a service in the base package gets
 * a trace for the length of its call, while an excluded service and a service outside the base
 * package run without one.
 */
package com.galrolin.apm.selection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrolin.apm.AgentIT;
import com.galrolin.apm.common.utils.BeeTraceContext;

import org.junit.jupiter.api.Test;
import org.springframework.stereotype.Service;

/**
 * This JVM's agent has scanBasePackage com.galrolin.apm.selection and scanExclude
 * com.galrolin.apm.selection.Excluded.
 */
class SelectionIT {

    @Service
    public static class Traced {
        public boolean traced() {
            return BeeTraceContext.getTrace() != null;
        }
    }

    @Test
    void onlyServicesInBasePackagesAndNotExcludedAreRewritten() {
        // Traced has a trace while it runs, which only holds if the agent rewrote it.
        assertTrue(new Traced().traced());
        // the root call's end cleared the thread's trace
        assertNull(BeeTraceContext.getTrace());
        // Neither the excluded service nor a service outside the base package sees a trace.
        assertFalse(new ExcludedService().traced());
        assertFalse(new AgentIT.Outside().traced());
    }
}
