/*
 * Implements ILogger by expanding the printf-style format with String.format, adding a fixed
 * marker prefix for the level, and passing the result to printLog under the wrapped class's name.
 */
package com.galrolin.apm.logger;

public class DefaultLoggerImpl extends AbstractLogger implements ILogger {

    private Class<?> clazz;

    DefaultLoggerImpl(Class<?> clazz) {
        this.clazz = clazz;
    }


    @Override
    public void info(String format, Object... arguments) {
        printLog(LogLevel.INFO, "***********-gent_debug:" + String.format(format, arguments), null);
    }

    @Override
    public void error(Throwable e, String format, Object... arguments) {
        // The throwable is passed through so that the ERROR path can append its message.
        printLog(LogLevel.ERROR, "!!!!!!!!!!!!!! -agent_debug:" + String.format(format, arguments), e);
    }

    @Override
    protected String getClassName() {
        return clazz.getName();
    }
}
