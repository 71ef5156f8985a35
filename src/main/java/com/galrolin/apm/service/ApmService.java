/*
 * Lifecycle contract for agent services with prepare, startup, onComplete and shutdown steps; of
 * these, only startup may throw IOException.
 */
package com.galrolin.apm.service;

import java.io.IOException;

public interface ApmService {
    /**
     * 准备
     */
    public void prepare();

    /**
     * 开启
     */
    public void startup() throws IOException;

    /**
     * 开启完成
     */
    public void onComplete();

    /**
     * 关闭
     */
    public void shutdown();

}
