/*
 * Small helpers used across the agent: random ids, exception text for spans, reflective field
 * maps, and JSON through one shared Gson instance.
 */
package com.galrolin.apm.common.utils;

import com.galrolin.apm.common.model.Span;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * agent 公共工具
 */
public class ApmAgentUtil {

    private static final Gson GSON = new Gson();

    /**
     * 32 位无横线的 uuid，用作 traceId 与 spanId
     */
    public static String generateId() {
        // A UUID string has 36 characters including four hyphens, so the id is 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 把异常类型与信息写入 span 的 msg
     */
    public static void exceptionMessage(Span span, Throwable e) {
        // Throwable.toString gives the class name, then ": " and the message when there is one,
        // for example java.lang.IllegalArgumentException: name is blank.
        span.setMsg(e.toString());
    }

    /**
     * 数据模型的非静态字段按声明顺序转成 map
     */
    public static Map<String, Object> apmDataModelToMap(Object model) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Only fields declared on the model's own class are read, not inherited ones, in the order
        // getDeclaredFields returns them.
        for (Field field : model.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            try {
                map.put(field.getName(), field.get(model));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    public static String objectToJson(Object object) {
        return GSON.toJson(object);
    }
}
