/*
 * The two levels: AbstractLogger prints ERROR to standard error and INFO to standard output.
 */
package com.galrolin.apm.logger;

public enum  LogLevel {
    INFO,
    ERROR;

}
