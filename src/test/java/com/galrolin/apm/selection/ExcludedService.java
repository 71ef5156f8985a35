/*
 * A Spring service in the excluded part of the scanned package, whose traced reports whether the
 * current thread held a trace while the method ran.
 */
package com.galrolin.apm.selection;

import com.galrolin.apm.common.utils.BeeTraceContext;

import org.springframework.stereotype.Service;

/**
 * A service under scanExclude.
 */
@Service
public class ExcludedService {
    public boolean traced() {
        return BeeTraceContext.getTrace() != null;
    }
}
