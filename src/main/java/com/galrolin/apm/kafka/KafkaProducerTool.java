/*
 * Sends one CollectInfo record to Kafka as JSON. Each call builds producer settings from the agent
 * properties, using fallbacks and fixed tuning values. It then opens a new producer, sends one
 * record asynchronously and closes the producer, so no producer state is shared between calls.
 * Delivery results reach only the log, through the send callback.
 */
package com.galrolin.apm.kafka;

import com.galrolin.apm.common.model.CollectInfo;
import com.galrolin.apm.common.utils.ApmAgentUtil;
import com.galrolin.apm.logger.ILogger;
import com.galrolin.apm.logger.LoggerManager;

import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.StringSerializer;

public class KafkaProducerTool {
    private static final ILogger logger = LoggerManager.getLogger(KafkaProducerTool.class);


    /**
     * Returns false only when an exception is thrown while configuring, serializing, sending or
     * closing. A true result means close() returned, not that the broker stored the record.
     */
    public static boolean sendCollectInfoMessage(final CollectInfo collectInfo,Properties apmProperties) {
        try {
            //准备配置属性
            Properties properties = new Properties();
            // KAFKA_BOOTSTRAP_SERVERS_CONFIG takes precedence over pushClientUrl. If both are null
            // or empty, the RuntimeException below is caught by this method's own handler and the
            // call returns false.
            String kafkaBootstrapServersConfig = apmProperties.getProperty("KAFKA_BOOTSTRAP_SERVERS_CONFIG");
            if(kafkaBootstrapServersConfig!=null&&kafkaBootstrapServersConfig.length()!=0){
                properties.put("bootstrap.servers", kafkaBootstrapServersConfig);
            }else{
                if(apmProperties.getProperty("pushClientUrl")!=null&&apmProperties.getProperty("pushClientUrl").length()!=0){
                    properties.put("bootstrap.servers", apmProperties.getProperty("pushClientUrl"));
                }else{
                    throw new RuntimeException("err:kafka_service_url is null");
                }
            }
            String kafkaAcksConfig = apmProperties.getProperty("KAFKA_ACKS_CONFIG");
            if(kafkaAcksConfig!=null&&kafkaAcksConfig.length()!=0){
                properties.put("acks", kafkaAcksConfig);
            }else{
                // The default acks of 1 waits only for the partition leader's acknowledgement.
                properties.put("acks", "1");
            }

            String kafkaRetriesConfig = apmProperties.getProperty("KAFKA_RETRIES_CONFIG");
            if(kafkaRetriesConfig!=null&&kafkaRetriesConfig.length()!=0){
                properties.put("retries", kafkaRetriesConfig);
            }else{
                // Configured values arrive as strings while defaults are Integers; Kafka's config
                // parsing accepts either form.
                properties.put("retries", 0);
            }

            // When this key is absent, Kafka's own max.block.ms default applies.
            String maxBlockMs = apmProperties.getProperty("KAFKA_MAX_BLOCK_MS_CONFIG");
            if(maxBlockMs!=null&&maxBlockMs.length()!=0){
                properties.put("max.block.ms", maxBlockMs);
            }

            properties.put("retry.backoff.ms",100);
            // 33554432 bytes is a 32 MiB send buffer, and batch.size 16384 allows batches of up to
            // 16 KiB.
            properties.put("buffer.memory", 33554432);
            properties.put("batch.size", 16384);
            String kafkaLingerMsConfig = apmProperties.getProperty("KAFKA_LINGER_MS_CONFIG");
            if(kafkaLingerMsConfig!=null&&kafkaLingerMsConfig.length()!=0){
                properties.put("linger.ms", kafkaLingerMsConfig);
            }else{
                properties.put("linger.ms", 10);
            }
            properties.put("key.serializer", StringSerializer.class.getName());
            properties.put("value.serializer", StringSerializer.class.getName());
            // 创建KafkaProducer对象
            final Producer<String, String> producer = new KafkaProducer<String,String>(properties);
            // Mutates the caller's CollectInfo before mapping, so bak1 appears in the JSON and
            // keeps this value after the call.
            collectInfo.setBak1("测试序号:"+collectInfo.getTraceId());
            Map<String,Object> map = ApmAgentUtil.apmDataModelToMap(collectInfo);
            String objjson = ApmAgentUtil.objectToJson(map);
            // Every record goes to partition 0 of GalrolinAgentTopic with one fixed key, so
            // records keep send order within that single partition.
            ProducerRecord<String, String> producerRecord = new ProducerRecord<String, String>("GalrolinAgentTopic", 0, "ControllerTopicKey", objjson);
            producer.send(producerRecord, new Callback(){
                @Override
                public void onCompletion(RecordMetadata metadata, Exception exception) {
                    // Runs on the producer's I/O thread once the broker responds or the send
                    // fails.
                    if (exception != null) {
                        logger.error(exception,"异步方式发送消息失败：%s",exception.getMessage());
                    } else {
                        if (metadata != null) {  //相关元数据信息
                            logger.info("异步方式发送消息结果："+collectInfo.getTraceId() + "-" + metadata.topic() + "-" + metadata.offset() + "-" + metadata.hasOffset() + "-" + metadata.partition());
                        }
                    }
                }
            });
            //关闭KafkaProducer
            producer.close();
            // The no-argument close() above waits for the pending send to complete, so the
            // callback has normally logged before this return.
            return true;
        }catch(Exception e){
            logger.error(e,"kafka消息异常：%s",e.getMessage());
            return false;
        }
    }



}
