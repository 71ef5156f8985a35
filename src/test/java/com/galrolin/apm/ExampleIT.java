/*
 * Runs the example application as a child JVM with the agent attached, sends it HTTP requests, and
 * checks the spans the agent publishes for each request to the agent topic on the test broker.
 * startExample launches the process once and waits for port 8080 before any test runs, and
 * stopExample ends it after all tests. Each test calls trace, which marks the topic's end offset,
 * makes the request, reads records from that offset until a Controller span appears, and keeps
 * only the spans sharing that Controller span's traceId. The spans and one helpers pick spans by
 * their type member, and text reads string members, returning null when a member is absent.
 */
package com.galrolin.apm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The example application started as the README starts it, with the built agent attached; the
 * spans of each request are read back from the agent's topic.
 */
class ExampleIT {

    /**
     * The one example process shared by every test, started in startExample and destroyed in
     * stopExample.
     */
    private static Process example;

    @BeforeAll
    static void startExample() throws Exception {
        // The example's compiled classes come first, followed by the dependency classpath read
        // from classpath.txt; trim drops the trailing newline so the last entry stays a valid
        // path.
        String classpath = "example/target/classes" + File.pathSeparator
                + new String(Files.readAllBytes(Paths.get("example/target/classpath.txt")), StandardCharsets.UTF_8).trim();
        // The agent jar comes from the agent.jar system property, and pushClientUrl points the
        // agent at the same broker that Spans reads. The process's stdout and stderr are merged
        // into target/example.log, which the failure message names.
        example = new ProcessBuilder("java", "-javaagent:" + System.getProperty("agent.jar"),
                "-DscanBasePackage=com.galrolin.example", "-DappName=galrolin-example", "-DpushClientUrl=" + Spans.BOOTSTRAP,
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", classpath, "com.galrolin.example.DemoApplication")
                .redirectErrorStream(true).redirectOutput(new File("target/example.log")).start();
        // Startup gets two minutes, and port 8080 is probed every 500 ms; a failed probe that
        // finds the process already dead fails at once instead of waiting out the deadline.
        long deadline = System.currentTimeMillis() + 120000;
        while (true) {
            // A successful connection only shows the port is open; the socket is closed right away
            // and startup counts as done.
            try (Socket ignored = new Socket("127.0.0.1", 8080)) {
                return;
            } catch (IOException e) {
                if (!example.isAlive() || System.currentTimeMillis() > deadline) {
                    fail("the example did not start, see target/example.log");
                }
                Thread.sleep(500);
            }
        }
    }

    @AfterAll
    static void stopExample() throws InterruptedException {
        // waitFor blocks until the process has really exited, so port 8080 is freed before the
        // next test JVM runs.
        example.destroy();
        example.waitFor();
    }

    /**
     * GETs the path, checks the status and returns the spans of the request's trace.
     */
    private static List<JsonObject> trace(String path, int status) throws IOException {
        // The end offset is taken before the request, so records from earlier requests are
        // skipped.
        long offset = Spans.end(Spans.AGENT_TOPIC);
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        assertEquals(status, connection.getResponseCode());
        // Polling stops as soon as any Controller span has arrived, so a span published after that
        // poll is not returned.
        List<JsonObject> records = Spans.read(Spans.AGENT_TOPIC, offset, r -> !spans(r, "Controller").isEmpty());
        // one asserts there is exactly one Controller span since the offset; any other request
        // hitting the example meanwhile would fail it.
        String traceId = one(records, "Controller").get("traceId").getAsString();
        // Spans of other traces that landed in the same range of offsets are dropped.
        return records.stream().filter(s -> traceId.equals(s.get("traceId").getAsString())).collect(Collectors.toList());
    }

    /**
     * A span without a type member would throw a NullPointerException here.
     */
    private static List<JsonObject> spans(List<JsonObject> spans, String type) {
        return spans.stream().filter(s -> type.equals(s.get("type").getAsString())).collect(Collectors.toList());
    }

    private static JsonObject one(List<JsonObject> spans, String type) {
        List<JsonObject> found = spans(spans, type);
        assertEquals(1, found.size(), type + " spans in " + spans);
        return found.get(0);
    }

    /**
     * Returning null for an absent member lets tests assert absence, as with a root span's
     * parentSpanId.
     */
    private static String text(JsonObject object, String member) {
        JsonElement element = object.get(member);
        return element == null ? null : element.getAsString();
    }

    @Test
    void controllerSpanHasClassMethodSwaggerNamesAndRequest() throws IOException {
        JsonObject controller = one(trace("/notes?text=j3", 200), "Controller");
        assertEquals("com.galrolin.example.DemoController", text(controller, "className"));
        assertEquals("notes", text(controller, "methodName"));
        // The tests expect status 1 on a request that succeeded and 0 on one that failed.
        assertEquals(1, controller.get("status").getAsInt());
        assertTrue(controller.get("costTime").getAsLong() >= 0);
        JsonObject tags = controller.getAsJsonObject("tags");
        assertEquals("笔记 演示", text(tags, "classSwaggerName"));
        // The expected method Swagger name ends with a space, so the test compares it character
        // for character.
        assertEquals("保存笔记 并问候 ", text(tags, "methodSwaggerName"));
        JsonObject request = tags.getAsJsonObject("httpRequestParam");
        assertEquals("http://127.0.0.1:8080/notes", text(request, "url"));
        assertEquals("GET", text(request, "method"));
        assertEquals("text=j3", text(request, "queryString"));
        assertEquals("127.0.0.1", text(request, "remoteAddr"));
    }

    @Test
    void failingStatementFailsItsSpanAndTheControllerSpan() throws IOException {
        // The /fail endpoint runs a query the database rejects, and the request must answer 500.
        List<JsonObject> spans = trace("/fail", 500);
        JsonObject jdbc = one(spans, "JdbcMysql");
        assertEquals(0, jdbc.get("status").getAsInt());
        assertTrue(text(jdbc, "msg").contains("missing_note"), text(jdbc, "msg"));
        assertEquals("executeQuery", text(jdbc.getAsJsonObject("tags").getAsJsonObject("jdbcInfo"), "sqlExecuteType"));
        JsonObject controller = one(spans, "Controller");
        assertEquals(0, controller.get("status").getAsInt());
        // the application got the driver's own exception
        assertTrue(text(controller, "msg").startsWith("java.sql.SQLSyntaxErrorException"), text(controller, "msg"));
        assertTrue(text(controller, "msg").contains("missing_note"));
        assertTrue(text(controller, "stackTrace").contains("com.galrolin.example.NoteService.findMissing"));
        // The Service span between the controller and the JDBC call is failed as well.
        assertEquals(0, one(spans, "Service").get("status").getAsInt());
    }

    @Test
    void serviceSpanIsTheControllerSpansChildAndNextRequestGetsNewTrace() throws IOException {
        List<JsonObject> spans = trace("/notes?text=j4", 200);
        JsonObject controller = one(spans, "Controller");
        JsonObject service = one(spans, "Service");
        assertEquals("com.galrolin.example.NoteService", text(service, "className"));
        assertEquals("addNote", text(service, "methodName"));
        // The Service span is a child of the Controller span, and the Controller span, being the
        // root, has no parentSpanId member.
        assertEquals(text(controller, "spanId"), text(service, "parentSpanId"));
        assertEquals(null, text(controller, "parentSpanId"));
        // A second request to the same path must start a fresh trace rather than reuse the
        // previous request's traceId.
        JsonObject next = one(trace("/notes?text=j4", 200), "Controller");
        assertNotEquals(text(controller, "traceId"), text(next, "traceId"));
        assertEquals(null, text(next, "parentSpanId"));
    }

    @Test
    void jdbcSpansHaveSqlUrlExecuteMethodAndResult() throws IOException {
        List<JsonObject> jdbc = spans(trace("/notes?text=j5", 200), "JdbcMysql");
        assertEquals(2, jdbc.size());
        // Spans are taken in topic order: the insert at index 0, then the query at index 1.
        JsonObject insert = jdbc.get(0).getAsJsonObject("tags").getAsJsonObject("jdbcInfo");
        assertEquals("INSERT INTO note (text) VALUES (?)", text(insert, "sql"));
        assertEquals("jdbc:mysql://127.0.0.1:3306/apmdemo", text(insert, "jdbcUrl"));
        assertEquals("executeUpdate", text(insert, "sqlExecuteType"));
        assertEquals("1", text(insert, "sqlExecuteResult"));
        JsonObject query = jdbc.get(1).getAsJsonObject("tags").getAsJsonObject("jdbcInfo");
        assertEquals("executeQuery", text(query, "sqlExecuteType"));
        // Only the update carries a sqlExecuteResult (the affected row count, "1"); the query has
        // no such member.
        assertFalse(query.has("sqlExecuteResult"));
        assertEquals(1, jdbc.get(0).get("status").getAsInt());
    }

    @Test
    void dubboConsumerAndProviderSpansShareTheTrace() throws IOException {
        List<JsonObject> spans = trace("/notes?text=j6", 200);
        List<JsonObject> dubbo = spans(spans, "Dubbo");
        assertEquals(2, dubbo.size());
        String serviceSpanId = text(one(spans, "Service"), "spanId");
        // The consumer span is the Dubbo span whose parent is the Service span, and the provider
        // span is the consumer's child; get throws NoSuchElementException if either link is
        // missing.
        JsonObject consumer = dubbo.stream().filter(s -> serviceSpanId.equals(text(s, "parentSpanId"))).findFirst().get();
        JsonObject provider = dubbo.stream().filter(s -> text(consumer, "spanId").equals(text(s, "parentSpanId"))).findFirst().get();
        assertEquals("com.galrolin.example.Greeter", text(provider, "className"));
        assertEquals("greet", text(provider, "methodName"));
        assertEquals("galrolin-example", text(provider, "appName"));
        assertEquals("com.galrolin.example.Greeter:dubbo", text(provider.getAsJsonObject("tags"), "protocolServiceKey"));
        assertEquals(1, provider.get("status").getAsInt());

        // a provider method that throws fails both spans, and the consumer gets the exception
        List<JsonObject> failed = trace("/notes?text=%20", 500);
        assertEquals(2, spans(failed, "Dubbo").size());
        for (JsonObject span : spans(failed, "Dubbo")) {
            assertEquals(0, span.get("status").getAsInt());
            assertTrue(text(span, "msg").contains("name is blank"));
        }
        // The controller's message begins with the provider's exception class and text, so the
        // consumer received that exception.
        assertTrue(text(one(failed, "Controller"), "msg").startsWith("java.lang.IllegalArgumentException: name is blank"));
    }
}
