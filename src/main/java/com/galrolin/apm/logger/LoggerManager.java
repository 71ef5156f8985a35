/*
 * Returns a new DefaultLoggerImpl on every call, tagged with the given class.
 */
package com.galrolin.apm.logger;

/**
 * 统一的日志管理器
 */
public class LoggerManager {

    public static ILogger getLogger(Class<?> clazz) {
        return new DefaultLoggerImpl(clazz);
    }
}
