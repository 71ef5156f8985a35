/*
 * Defines the property key names the agent reads and lets JVM system properties (-D options)
 * override or extend an already loaded Properties object. Single-value keys are replaced outright
 * when the matching system property is set and non-empty. The two package lists are merged
 * instead, with the system value placed in front and joined by a comma. KafkaConfig only groups
 * further key names and holds no logic.
 */
package com.galrolin.apm.common.config;

import java.util.Properties;

public class ApmConfig {

    public static final String SYSTEM_NAME = "systemName";
    public static final String SYSTEM_ENV = "systemEnv";
    public static final String APP_NAME = "appName";
    public static final String PUSH_CLIENT_URL = "pushClientUrl";
    public static final String PUSH_SECRET_KEY = "pushSecretKey";
    public static final String SCAN_BASE_PACKAGE = "scanBasePackage";
    public static final String SCAN_EXCLUDE = "scanExclude";
    public static final String SAMPLING_FLAG = "samplingFlag";
    public static final String SAMPLING_RATE = "samplingRate";
    public static final String GALROLIN_AGENT_TOPIC = "galrolinAgentTopic";
    public static final String GET_USER_ID_TARGET = "getUserIdTarget";
    public static final String DEBUG_INFORM = "debugInform";
    /**
     * KafkaConfig is a non-static inner class that only holds string constants, each equal to its
     * own name.
     */
    public class KafkaConfig {
        public static final String KAFKA_MAX_BLOCK_MS_CONFIG = "KAFKA_MAX_BLOCK_MS_CONFIG";
        public static final String KAFKA_BOOTSTRAP_SERVERS_CONFIG = "KAFKA_BOOTSTRAP_SERVERS_CONFIG";
        public static final String KAFKA_ACKS_CONFIG = "KAFKA_ACKS_CONFIG";
        public static final String KAFKA_LINGER_MS_CONFIG = "KAFKA_LINGER_MS_CONFIG";
        public static final String KAFKA_RETRIES_CONFIG = "KAFKA_RETRIES_CONFIG";
    }

    /**
     * 系统环境变量优先
     */
    public static void setEvnProperties(Properties properties){
        // Each block applies only when the system property is present and non-empty, so an empty
        // -D value leaves the existing entry untouched.
        String system_name = System.getProperty(SYSTEM_NAME);
        if(system_name != null && 0 < system_name.length()){
            properties.setProperty(SYSTEM_NAME,system_name);
        }
        String system_env = System.getProperty(SYSTEM_ENV);
        if(system_env != null && 0 < system_env.length()){
            properties.setProperty(SYSTEM_ENV,system_env);
        }
        String app_name = System.getProperty(APP_NAME);
        if(app_name != null && 0 < app_name.length()){
            properties.setProperty(APP_NAME,app_name);
        }
        String debug_inform = System.getProperty(DEBUG_INFORM);
        if(debug_inform != null && 0 < debug_inform.length()){
            properties.setProperty(DEBUG_INFORM,debug_inform);
        }
        // For the base package list the system value goes first: -DscanBasePackage=com.a with a
        // loaded value com.b yields "com.a,com.b", and with no loaded value the result is just
        // "com.a".
        String scan_base_package = System.getProperty(SCAN_BASE_PACKAGE);
        if(scan_base_package != null && 0 < scan_base_package.length()){
            String packageProperty = properties.getProperty(SCAN_BASE_PACKAGE);
            if(packageProperty != null && packageProperty.length() > 0){
                scan_base_package = scan_base_package + "," + packageProperty;
            }
            properties.setProperty(SCAN_BASE_PACKAGE,scan_base_package);
        }
        // The exclude list is merged the same way, so a system value adds prefixes to skip rather
        // than replacing the loaded ones.
        String scan_exclude = System.getProperty(SCAN_EXCLUDE);
        if(scan_exclude != null && 0 < scan_exclude.length()){
            String packageProperty = properties.getProperty(SCAN_EXCLUDE);
            if(packageProperty != null && packageProperty.length() > 0){
                scan_exclude = scan_exclude + "," + packageProperty;
            }
            properties.setProperty(SCAN_EXCLUDE,scan_exclude);
        }
        // pushClientUrl and galrolinAgentTopic are replaced outright; keys not handled in this
        // method, such as pushSecretKey or the sampling keys, cannot be overridden here.
        String push_client_url = System.getProperty(PUSH_CLIENT_URL);
        if(push_client_url != null && 0 < push_client_url.length()){
            properties.setProperty(PUSH_CLIENT_URL,push_client_url);
        }
        String galrolin_agent_topic = System.getProperty(GALROLIN_AGENT_TOPIC);
        if(galrolin_agent_topic != null && 0 < galrolin_agent_topic.length()){
            properties.setProperty(GALROLIN_AGENT_TOPIC,galrolin_agent_topic);
        }
    }
}
