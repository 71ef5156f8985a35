/*
 * One eagerly created instance shares the agent's Properties and Instrumentation. premain sets
 * both fields before starting services, and readers such as AbstractApmCollects.execute fetch them
 * through getInstance.
 */
package com.galrolin.apm.boot;

import java.lang.instrument.Instrumentation;
import java.util.Properties;

/**
 * agent 运行时的共享状态，由 premain 填充
 */
public class ApmAgentManager {

    private static final ApmAgentManager INSTANCE = new ApmAgentManager();

    /**
     * 配置文件，已合并 -D 参数
     */
    public Properties properties;

    /**
     * 插桩接口
     */
    public Instrumentation instrumentation;

    public static ApmAgentManager getInstance() {
        return INSTANCE;
    }
}
