/*
 * Exercises the agent's Kafka producer directly in this JVM: sendCollectInfoMessage with good and
 * bad settings, ServiceCollect.execute with spans marked in or out, and the demo main on its own
 * topic. Each test notes the topic's end offset before producing, then reads back through Spans
 * until the record it expects appears, matching on a freshly generated traceId or spanId so that
 * other records on the shared topic are not mistaken for its own.
 */
package com.galrolin.apm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrolin.apm.collect.ServiceCollect;
import com.galrolin.apm.common.model.CollectInfo;
import com.galrolin.apm.common.model.Span;
import com.galrolin.apm.common.model.Trace;
import com.galrolin.apm.common.utils.ApmAgentUtil;
import com.galrolin.apm.kafka.KafkaProducerDemoMain;
import com.galrolin.apm.kafka.KafkaProducerTool;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class KafkaIT {

    /**
     * True when any record has the member with exactly this string value; records lacking the
     * member are skipped rather than failing.
     */
    private static boolean has(List<JsonObject> records, String member, String value) {
        return records.stream().anyMatch(r -> r.has(member) && value.equals(r.get(member).getAsString()));
    }

    @Test
    void sendCollectInfoMessagePutsJsonOnTheAgentTopic() {
        // A new id lets this run's record be told apart from older ones on the same topic.
        String traceId = ApmAgentUtil.generateId();
        CollectInfo collectInfo = CollectInfo.build();
        collectInfo.setTraceId(traceId);
        Properties properties = new Properties();
        properties.setProperty("pushClientUrl", Spans.BOOTSTRAP);
        long offset = Spans.end(Spans.AGENT_TOPIC);

        // The broker address is passed only through pushClientUrl in these properties.
        assertTrue(KafkaProducerTool.sendCollectInfoMessage(collectInfo, properties));
        List<JsonObject> records = Spans.read(Spans.AGENT_TOPIC, offset, r -> has(r, "traceId", traceId));
        // bak1 is asserted to be the fixed prefix followed by the traceId.
        assertTrue(has(records, "bak1", "测试序号:" + traceId), records.toString());

        // neither KAFKA_BOOTSTRAP_SERVERS_CONFIG nor pushClientUrl
        assertFalse(KafkaProducerTool.sendCollectInfoMessage(collectInfo, new Properties()));
        // a setting the producer refuses, whose message has a percent sign
        properties.setProperty("KAFKA_LINGER_MS_CONFIG", "10%");
        assertFalse(KafkaProducerTool.sendCollectInfoMessage(collectInfo, properties));
    }

    @Test
    void executeSendsTheSpanWithItsTraceUnlessNotOut() {
        Trace trace = new Trace();
        trace.setTraceId(ApmAgentUtil.generateId());
        trace.setSpanId("parent");
        Span hidden = new Span("Service", trace);
        // A span with out set to false must not reach the topic.
        hidden.setOut(false);
        Span shown = new Span("Service", trace);
        long offset = Spans.end(Spans.AGENT_TOPIC);

        // The hidden span is sent first, so if it were published its record would come before the
        // shown span's record and be among the records read.
        ServiceCollect.INSTANCE.execute(hidden, null);
        ServiceCollect.INSTANCE.execute(shown, null);
        List<JsonObject> records = Spans.read(Spans.AGENT_TOPIC, offset, r -> has(r, "spanId", shown.getSpanId()));
        assertFalse(has(records, "spanId", hidden.getSpanId()));
        // The last record read is taken to be the shown span's record.
        JsonObject sent = records.get(records.size() - 1);
        assertEquals(trace.getTraceId(), sent.get("traceId").getAsString());
        // The span's parentSpanId is the spanId the trace held when the span was created.
        assertEquals("parent", sent.get("parentSpanId").getAsString());
    }

    @Test
    void demoMainSendsNineRecords() {
        String topic = "galrolinApmMainTopic";
        long offset = Spans.end(topic);
        // pushClientUrl is set for this JVM to the test broker
        KafkaProducerDemoMain.main(new String[0]);
        // Reading stops once at least nine records are in; the following assertion then requires
        // exactly nine, so a tenth record polled in the same batch fails the test.
        List<JsonObject> records = Spans.read(topic, offset, r -> r.size() >= 9);
        assertEquals(9, records.size());
        for (int i = 1; i <= 9; i++) {
            // Each of the nine records carries its sequence number 1 to 9 before the colon in
            // bak1.
            assertTrue(has(records, "bak1", i + ":测试序号"));
        }
    }
}
