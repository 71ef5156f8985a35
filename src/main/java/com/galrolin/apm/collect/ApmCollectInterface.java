package com.galrolin.apm.collect;

import com.galrolin.apm.boot.AgentBootLoader;

/**
 * 采集插件
 */
public interface ApmCollectInterface {

    /**
     * 是否由本插件插桩
     */
    boolean isApmTarget(AgentBootLoader agentLoader);

    /**
     * 插桩并返回新的字节码
     */
    byte[] transform(AgentBootLoader agentLoader) throws Exception;
}
