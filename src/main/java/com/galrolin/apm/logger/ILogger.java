/*
 * Logging contract that takes a printf-style format with arguments for info messages and for
 * errors.
 */
package com.galrolin.apm.logger;

public interface ILogger {

    void info(String format, Object... arguments);

    void error(Throwable e, String format, Object... arguments);


}
