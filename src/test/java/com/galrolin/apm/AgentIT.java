package com.galrolin.apm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrolin.apm.boot.ApmAgentManager;
import com.galrolin.apm.collect.ControllerCollect;
import com.galrolin.apm.collect.DubboRpcCollect;
import com.galrolin.apm.collect.JdbcMySqlCollect;
import com.galrolin.apm.collect.ServiceCollect;
import com.galrolin.apm.common.utils.BeeTraceContext;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.stereotype.Service;

/**
 * This JVM runs with the built agent attached (see the failsafe argLine in pom.xml).
 */
public class AgentIT {

    private static final String JDBC_URL = "jdbc:mysql://127.0.0.1:3306/apmdemo";

    /**
     * A service outside scanBasePackage.
     */
    @Service
    public static class Outside {
        /**
         * Returns true only when BeeTraceContext holds a trace at the moment this method runs.
         */
        public boolean traced() {
            return BeeTraceContext.getTrace() != null;
        }
    }

    @Test
    void premainLoadsConfigWithOverridesAndStartsCollectors() {
        ApmAgentManager manager = ApmAgentManager.getInstance();
        assertNotNull(manager.instrumentation);
        Properties properties = manager.properties;
        // premain stores one Properties object in both places, so the test checks identity and not
        // just equal content.
        assertSame(properties, ApmAgentBootStrap.properties);
        assertEquals("galrolin-it", properties.getProperty("appName"));
        assertEquals("galrolin", properties.getProperty("systemName"));
        assertEquals("com.galrolin.apm.selection,org.apache.dubbo.monitor.support.MonitorFilter,"
                + "com.mysql.cj.jdbc.NonRegisteringDriver,com.mysql.jdbc.NonRegisteringDriver",
                properties.getProperty("scanBasePackage"));
        assertNotNull(ControllerCollect.INSTANCE);
        assertNotNull(ServiceCollect.INSTANCE);
        assertNotNull(JdbcMySqlCollect.INSTANCE);
        assertNotNull(DubboRpcCollect.INSTANCE);
    }

    @Test
    void debugInformFalseSilencesTheAgent() throws Exception {
        String jar = System.getProperty("agent.jar");
        // The child runs the agent jar both as javaagent and as classpath, with debugInform=false
        // and the push address from Spans.BOOTSTRAP.
        Process process = new ProcessBuilder("java", "-javaagent:" + jar, "-DdebugInform=false",
                "-DpushClientUrl=" + Spans.BOOTSTRAP, "-cp", jar, "com.galrolin.apm.kafka.KafkaProducerDemoMain")
                .redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            // read blocks until data arrives and returns -1 at the end of the stream, so the loop
            // stops only when the child closes its output.
            for (int n; (n = in.read(buffer)) > 0; ) {
                output.write(buffer, 0, n);
            }
        }
        String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
        // The captured output is the assertion message, so a failing run shows what the child
        // printed.
        assertEquals(0, process.waitFor(), text);
        assertTrue(text.contains("galrolinApmMainTopic-0@"), text);
        // The output must name galrolinApmMainTopic-0@ yet contain no gent_debug text.
        assertFalse(text.contains("gent_debug"), text);
    }

    @Test
    void driverConnectionsAreProxiedAndAFailedConnectThrowsTheDriversException() throws SQLException {
        try (Connection connection = DriverManager.getConnection(JDBC_URL, "apm", "apm")) {
            // A proxy class here shows that the agent wrapped the driver's connection.
            assertTrue(Proxy.isProxyClass(connection.getClass()));
        }
        // With a bad password, the driver's own SQLException, carrying its Access denied message,
        // reaches the caller.
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(JDBC_URL, "apm", "wrong"));
        assertTrue(e.getMessage().startsWith("Access denied"), e.getMessage());
        // prepared on the server, so prepareStatement itself meets the database's error
        try (Connection connection = DriverManager.getConnection(
                JDBC_URL + "?useServerPrepStmts=true&emulateUnsupportedPstmts=false", "apm", "apm")) {
            assertThrows(SQLSyntaxErrorException.class, () -> connection.prepareStatement("SELECT text FROM missing_note"));
        }
    }

    @Test
    void aStatementRunTwiceReportsASpanForEachRun() throws Exception {
        String sql = "SELECT COUNT(*) FROM note WHERE text LIKE 'twice%'";
        // The topic position is taken before the statements run, so the read starts after spans
        // from earlier tests.
        long offset = Spans.end(Spans.AGENT_TOPIC);
        try (Connection connection = DriverManager.getConnection(JDBC_URL, "apm", "apm");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.executeQuery().close();
            // The 300 ms pause gives the cost check its meaning: if a run were timed from prepare
            // or from the first run, its cost would be at least 300.
            Thread.sleep(300);
            statement.executeQuery().close();
        }
        // The condition waits until two spans for this SQL have been read.
        List<JsonObject> spans = Spans.read(Spans.AGENT_TOPIC, offset, r -> runsOf(r, sql).size() >= 2);
        List<JsonObject> runs = runsOf(spans, sql);
        assertEquals(2, runs.size(), spans.toString());
        // Two runs of one statement must report distinct span ids.
        assertNotEquals(runs.get(0).get("spanId"), runs.get(1).get("spanId"));
        assertTrue(runs.get(1).get("costTime").getAsLong() < 300, runs.toString());
    }

    private static List<JsonObject> runsOf(List<JsonObject> spans, String sql) {
        // A span counts as a run when its tags carry jdbcInfo whose sql equals the statement text
        // exactly.
        return spans.stream().filter(s -> s.getAsJsonObject("tags").has("jdbcInfo")
                && sql.equals(s.getAsJsonObject("tags").getAsJsonObject("jdbcInfo").get("sql").getAsString()))
                .collect(Collectors.toList());
    }
}
