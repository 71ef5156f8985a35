/*
 * Standalone demo that builds a Kafka producer from fixed settings, sends nine CollectInfo records
 * asynchronously, and prints each send's metadata or stack trace from its callback. The broker
 * list comes from -DpushClientUrl when it is given. Closing the producer at the end waits for the
 * outstanding sends.
 */
package com.galrolin.apm.kafka;

import com.galrolin.apm.common.config.ApmConfig;
import com.galrolin.apm.common.model.CollectInfo;

import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.StringSerializer;

public class KafkaProducerDemoMain {

    public static void main(String[] args) {

        Properties properties = new Properties();

        // Sends nine test records with fixed producer settings to the broker named by -DpushClientUrl.
        properties.put("bootstrap.servers", System.getProperty(ApmConfig.PUSH_CLIENT_URL, "203.0.113.10:31092"));
        // acks=1 waits only for the partition leader, and a failed send is retried up to three
        // times with a 300 ms backoff before the callback sees the exception.
        properties.put("acks", "1");
        properties.put("retries", 3);
        properties.put("retry.backoff.ms", 300);
        // A 33554432-byte (32 MB) buffer, 16384-byte batches and a 10 ms linger let these small
        // records be grouped into few requests.
        properties.put("buffer.memory", 33554432);
        properties.put("batch.size", 16384);
        properties.put("linger.ms", 10);
        properties.put("key.serializer",StringSerializer.class.getName());
        properties.put("value.serializer",StringSerializer.class.getName());

        // Producer初始化
        Producer<String,String> producer = new KafkaProducer<>(properties);

        int times = 9;
        // The latch starts at nine and is counted down once per completed send inside the
        // callback.
        final CountDownLatch countDownLatch = new CountDownLatch(times);
        // The counter is a long starting at 1, so bak1 runs from "1:测试序号" to "9:测试序号".
        for (long i =1;i<=times;i++) {
            CollectInfo collectInfo = CollectInfo.build();
            // costTime holds the current epoch time in milliseconds at the moment the record is
            // built.
            collectInfo.setCostTime(System.currentTimeMillis());
            collectInfo.setAppName("cludtapp");
            collectInfo.setSystemName("cloudtsysname");
            collectInfo.setSystemEnv("test");
            collectInfo.setMsg("sssss");
            collectInfo.setHostIp("1.1.1.1");
            collectInfo.setBak1(i+":测试序号");
            System.out.println(i+"同步方式发送消息start ："
            );
            // Every record goes to partition 0 of galrolinApmMainTopic, keyed by app name, with
            // CollectInfo's toString() as value.
            final ProducerRecord<String, String> producerRecord = new ProducerRecord<String, String>("galrolinApmMainTopic",0, collectInfo.getAppName(),collectInfo.toString());
            //        异步方式
            producer.send(producerRecord, new Callback() {
                @Override
                public void onCompletion(RecordMetadata metadata, Exception exception) {
                    // Both branches may run for one send; a failure prints only the stack frames,
                    // not the exception message.
                    if(exception!=null){
                        System.err.println("发送消息失败："+ Arrays.toString(exception.getStackTrace()));
                    }
                    if(metadata!=null){
                        System.out.println("异步方式发送消息结果："+metadata);
                    }
                    countDownLatch.countDown();
                }
            });
        }
        // KafkaProducer.close() blocks until previously sent records complete, so all callbacks
        // run before main returns.
        producer.close();

    }

}
