package com.galrolin.apm.boot.spi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记 ServiceLoader 加载的采集插件，只有带此注解的 ApmCollectInterface 会被使用
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CollectSPI {
}
