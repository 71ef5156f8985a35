/*
 * Reads back what the agent and the tests produce, always from partition 0 of a topic on the test
 * broker. end gives the offset at which the next record will land; a caller records it before
 * producing, then passes it to read, which seeks there and polls, parsing each value as a JSON
 * object, until the caller's predicate accepts the list or 30 seconds run out. Each call opens its
 * own consumer and closes it afterwards.
 */
package com.galrolin.apm;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * Reads records back from partition 0 of a topic on the test broker.
 */
public final class Spans {

    /**
     * The broker address can be overridden with the kafka.bootstrap system property.
     */
    public static final String BOOTSTRAP = System.getProperty("kafka.bootstrap", "127.0.0.1:9092");
    public static final String AGENT_TOPIC = "GalrolinAgentTopic";

    private Spans() {
    }

    /**
     * The partition is assigned manually rather than subscribed, so no group id or committed
     * offsets are involved and other partitions are never read.
     */
    private static KafkaConsumer<String, String> consumer(String topic) {
        Properties properties = new Properties();
        properties.put("bootstrap.servers", BOOTSTRAP);
        properties.put("key.deserializer", StringDeserializer.class.getName());
        properties.put("value.deserializer", StringDeserializer.class.getName());
        KafkaConsumer<String, String> consumer = new KafkaConsumer<>(properties);
        consumer.assign(Collections.singletonList(new TopicPartition(topic, 0)));
        return consumer;
    }

    /**
     * The offset the next record of the topic will get.
     */
    public static long end(String topic) {
        try (KafkaConsumer<String, String> consumer = consumer(topic)) {
            TopicPartition partition = new TopicPartition(topic, 0);
            // endOffsets returns, for partition 0, the offset one past its last record, which is 0
            // on an empty partition.
            return consumer.endOffsets(Collections.singletonList(partition)).get(partition);
        }
    }

    /**
     * The records from offset on, as JSON, read until done holds for them or 30 seconds pass.
     */
    public static List<JsonObject> read(String topic, long offset, Predicate<List<JsonObject>> done) {
        List<JsonObject> records = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = consumer(topic)) {
            consumer.seek(new TopicPartition(topic, 0), offset);
            long deadline = System.currentTimeMillis() + 30000;
            // The predicate is checked before each poll, so one that already holds for an empty
            // list returns at once; a poll can block for up to 500 ms, so the 30-second limit may
            // be overrun by that much. On timeout the partial list is returned without an error.
            while (!done.test(records) && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    // Each value must be a JSON object; any other value makes Gson throw and ends
                    // the read.
                    records.add(new Gson().fromJson(record.value(), JsonObject.class));
                }
            }
        }
        return records;
    }
}
