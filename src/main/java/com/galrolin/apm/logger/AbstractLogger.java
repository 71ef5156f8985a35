/*
 * Formats a log line from a timestamp, the level, the thread id and name, a class name supplied by
 * the subclass, and the message. ERROR lines go to standard error and all other lines to standard
 * output.
 */
package com.galrolin.apm.logger;

import com.galrolin.apm.ApmAgentBootStrap;
import com.galrolin.apm.common.config.ApmConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractLogger {

    private static final String PATTERN = "%s  %s  %s --- [%s] %s  : %s";

    /**
     * 打印日志的方法
     */
    void printLog(LogLevel logLevel, String msg, Throwable throwable) {

        // Output is suppressed only when debugInform is exactly "false"; the property must be
        // present, because a null value throws at the equals call.
        String debug_inform = ApmAgentBootStrap.properties.getProperty(ApmConfig.DEBUG_INFORM);
        if(!debug_inform.equals("false")){
            // A new SimpleDateFormat is built on each call because that formatter is not
            // thread-safe and must not be shared.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String date = dateFormat.format(new Date());
            String info = String.format(PATTERN, date, logLevel.name(), Thread.currentThread().getId(),Thread.currentThread().getName(),
                    getClassName(), msg);
            // The ERROR path appends throwable.getMessage(), so error calls need a non-null
            // throwable.
            if (logLevel.name().equals(LogLevel.ERROR.name())) {
                System.err.println(info +"-"+throwable.getMessage());
            } else {
                System.out.println(info);
            }
        }
    }

    protected abstract String getClassName();

}
