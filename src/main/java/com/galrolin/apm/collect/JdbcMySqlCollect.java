/*
 * Instruments the connect(String, Properties) method of the two MySQL NonRegisteringDriver classes
 * so that every Connection it returns is wrapped in a JDK dynamic proxy. When prepareStatement is
 * called, the Connection proxy's handler starts a "JdbcMysql" span that holds the SQL and database
 * URL in a JdbcInfo tag. It then wraps the returned PreparedStatement in a second proxy. That
 * statement proxy finishes the span after execute, executeUpdate or executeQuery, adding the
 * method name and, except for queries, the result. Injected bytecode reaches this class only
 * through the static INSTANCE, so an instance must be constructed before any instrumented driver
 * connects.
 */
package com.galrolin.apm.collect;

import com.galrolin.apm.boot.AgentBootLoader;
import com.galrolin.apm.boot.ApmAgentManager;
import com.galrolin.apm.boot.spi.CollectSPI;
import com.galrolin.apm.common.model.JdbcInfo;
import com.galrolin.apm.common.model.Span;
import com.galrolin.apm.common.model.Trace;
import com.galrolin.apm.common.utils.BeeTraceContext;
import com.galrolin.apm.logger.ILogger;
import com.galrolin.apm.logger.LoggerManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import javassist.CtMethod;

/**
 * MySQL 驱动 connect 方法插桩，代理 Connection 与 PreparedStatement 采集 sql 执行信息
 */
@CollectSPI
public class JdbcMySqlCollect extends AbstractApmCollects implements ApmCollectInterface {

    /**
     * 日志
     */
    private static final ILogger logger = LoggerManager.getLogger(JdbcMySqlCollect.class);

    /**
     * 当前类的静态实例
     */
    public static JdbcMySqlCollect INSTANCE;

    /**
     * Only Connection methods with these names open a span; every other Connection method is
     * forwarded to the real connection unchanged.
     */
    public final String[] connection_agent_methods = {"prepareStatement"};
    /**
     * Only these statement methods close the span; setter calls such as setString pass straight
     * through, so parameter values are never recorded.
     */
    public final String[] prepared_statement_methods = {"execute", "executeUpdate", "executeQuery"};

    // 方法开始编写方法
    private static final String startSrc;
    // 方法结束编写方法
    private static final String endSrc;
    // 异常编写方法
    private static final String errorSrc;
    //sql信息持域对象
    private static final String JDBCINFO = "jdbcInfo";

    static {
        //初始化一个String 的字符串对象构造器 持域 类全名
        StringBuilder sbuilder = new StringBuilder();
        //[ClassName]JdbcMySqlCollect instance=
        //[ClassName]JdbcMySqlCollect.INSTANCE;\r\n
        sbuilder.append(JdbcMySqlCollect.class.getName());
        sbuilder.append(" instance= ");
        // The connect start snippet only binds the local "instance" and creates no span, because
        // spans begin later, at prepareStatement. errorSrc passes null, which error() ignores.
        // endSrc swaps the driver's returned Connection for the proxy and passes the driver object
        // as "this". All three snippets assume the variables result and e exist where they are
        // inserted.
        sbuilder.append(JdbcMySqlCollect.class.getName()).append(".INSTANCE;\r\n");
        //初始化持域
        startSrc = sbuilder.toString();
        //初始化持域
        errorSrc = "instance.error(null,e);";
        //初始化持域 代理 METHOD connection
        endSrc = "result=instance.proxyConnection(result,this);";

    }

    /**
     * 构造方法
     */
    public JdbcMySqlCollect() {
        // Each construction overwrites the static INSTANCE, so injected code calls whichever
        // collector was created last.
        INSTANCE = this;
    }

    /**
     * @param connection connection
     * @param method     method
     * @param args       args
     * @return Jdbcstat
     * @Title：start
     * @Description: start 创建监控信息
     */
    public Span start(Connection connection, Method method, Object[] args) throws SQLException {
        //从缓存拿到配置文件 Properties对象
        Properties properties = ApmAgentManager.getInstance().properties;
        //拿到目标函数 执行sql
        String sql = (String) args[0];
        //创建链路 跨域域信息 appname service name env
        Trace trace =
                BeeTraceContext.getOrNew(
                        properties.getProperty("appName"),
                        properties.getProperty("systemName"),
                        properties.getProperty("systemEnv"));
        // This branch only chooses the log message; the span below is built the same way for a new
        // or an existing trace.
        if (trace.isRootLocalTrace()) {
            logger.info("start jdbc——start trace==null  new ：trace:%s", trace);
        } else {
            logger.info("start jdbc——start trace!=null    ：trace:%s", trace);
        }

        // Unlike ServiceCollect.start, this span is not made the trace's spanId, and the context
        // is not stored again.
        Span span = new Span("JdbcMysql", trace);
        //设置类 方法名
        span.setClassName(method.getDeclaringClass().getName());
        span.setMethodName(method.getName());
        //封装到tag中
        JdbcInfo jdbcInfo = new JdbcInfo();
        // The SQL is taken from args[0] because every prepareStatement overload takes the SQL text
        // as its first parameter.
        jdbcInfo.setSql(sql);
        //数据库url  host:port
        jdbcInfo.setJdbcUrl(connection.getMetaData().getURL());
        // This JdbcInfo instance stays in the span and is later fetched by the key "jdbcInfo" in
        // PreparedStatementHandler and changed in place.
        span.addTag(JDBCINFO, jdbcInfo);

        return span;
    }

    /**
     * @param connection
     * @param driver
     * @return Connection
     * @Title：proxyConnection
     * @Description: 创建 java 动态代理拿到代理对象
     */
    public Connection proxyConnection(Connection connection, Object driver) throws SQLException {
        // connect returns null for a url of another driver, and result is null after a failed connect.
        if (connection == null) {
            return null;
        }
        // Invoked by the snippet injected after connect returns; the URL is read here only for the
        // log line.
        logger.info("start jdbc proxy proxyConnection：%s", connection.getMetaData().getURL());
        // The proxy exposes only the java.sql.Connection interface and is defined in this
        // collector's class loader; every call on it lands in ConnectionHandler.invoke.
        Object c =
                Proxy.newProxyInstance(
                        JdbcMySqlCollect.class.getClassLoader(),
                        new Class<?>[]{Connection.class},
                        new ConnectionHandler(connection, driver));
        logger.info("end jdbc proxy proxyConnection：");
        return (Connection) c;
    }

    /**
     * A non-static inner class, so it can read the enclosing instance's method-name arrays and
     * call start, error and end. It keeps the real connection and the driver object that is later
     * handed to end().
     */
    public class ConnectionHandler implements InvocationHandler {

        private final Connection connection;
        private final Object driver;

        /**
         * @param connection connection
         * @param driver     driver
         */
        private ConnectionHandler(Connection connection, Object driver) {
            this.connection = connection;
            this.driver = driver;
        }

        /**
         * 提供给代理对象 方法实现执行的方法
         *
         * @param proxy  proxy
         * @param method method
         * @param args   args
         * @return object
         * @throws Throwable throwable
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {

            // 判断method
            boolean isTargetMethod = false;
            // Only the method name is compared, so all prepareStatement overloads match.
            for (String methodName : connection_agent_methods) {
                if (methodName.equals(method.getName())) {
                    isTargetMethod = true;
                    break;
                }
            }
            Object result = null;
            Span jdbcStat = null;

            try {
                //方法开始 拦截器
                if (isTargetMethod) {
                    // If start itself throws, for example while reading metadata, jdbcStat stays
                    // null and the catch block builds a fallback span.
                    jdbcStat = start(connection, method, args);
                }
                //执行代理类方法
                result = method.invoke(connection, args);
                //java 代理
                if (isTargetMethod && result instanceof PreparedStatement) {
                    //使用方法代理 返回 java 代理对象 PreparedStatement
                    //创建代理覆盖了原有方法，但是在方法结果上生成代理对象
                    result = proxyPrepareStatement((PreparedStatement) result, jdbcStat, driver);
                }
                // Non-target methods such as createStatement or commit return the real, unproxied
                // result.
                return result;
                //异常时触发
            } catch (Exception ex) {
                // The caller sees the driver's own exception, not the reflective wrapper.
                Throwable e = ex instanceof InvocationTargetException ? ex.getCause() : ex;
                // No span exists when the failure came before or inside start, so one is built
                // from the thread's trace, or a new trace, only to report the error.
                if (jdbcStat == null) {
                    //从缓存拿到配置文件 Properties对象
                    Properties properties = ApmAgentManager.getInstance().properties;
                    Trace trace = BeeTraceContext.getTrace();
                    if (trace == null) {
                        //从context 上下文获得traceId
                        trace =
                                BeeTraceContext.getOrNew(
                                        properties.getProperty("appName"),
                                        properties.getProperty("systemName"),
                                        properties.getProperty("systemEnv"));
                    }
                    jdbcStat = new Span("JdbcMysql", trace);
                }
                // error() marks the span failed and end() then times and reports it, so failed
                // preparations are still sent.
                error(jdbcStat, e);
                end(jdbcStat, driver);
                // Rethrown so the caller still sees the failure after it has been recorded.
                throw e;
            }
        }

        /**
         * PreparedStatement 的 java 动态代理处理器，采集 sql 执行信息
         */
        public class PreparedStatementHandler implements InvocationHandler {
            //java 代理的被代理的 PreparedStatement
            private final PreparedStatement statement;

            /**
             * The span started by prepareStatement, ended by the first target execution; each
             * later execution gets a new span with the same tags.
             */
            private Span jdbcStat;

            /**
             * The driver object, passed unchanged to end() and on to execute in the superclass.
             */
            private Object driver;

            /**
             * @param statement statement
             * @param jdbcStat  jdbcStat
             * @param driver    driver
             */
            public PreparedStatementHandler(
                    PreparedStatement statement, Span jdbcStat, Object driver) {
                this.statement = statement;
                this.jdbcStat = jdbcStat;
                this.driver = driver;
            }

            /**
             * java 动态代理类的方法
             *
             * @param proxy
             * @param method
             * @param args
             * @return Object
             * @Title：invoke
             * @Description: 动态代理Java的PreparedStatement的代理类、与下面的ProxyPrepareStatement函数搭配
             */
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

                boolean isTargetMethod = false;
                Object result = null;
                //判断方法 执行sql
                for (String methodName : prepared_statement_methods) {
                    if (methodName.equals(method.getName())) {
                        isTargetMethod = true;
                        break;
                    }
                }
                if (isTargetMethod && jdbcStat.getEndTime() != 0) {
                    // The statement runs again, so this run is reported as its own span, timed
                    // from now.
                    Span next = new Span("JdbcMysql", jdbcStat.getTrace());
                    next.setClassName(jdbcStat.getClassName());
                    next.setMethodName(jdbcStat.getMethodName());
                    next.addTag(JDBCINFO, jdbcStat.getTag(JDBCINFO));
                    jdbcStat = next;
                }
                // On failure both catch and finally run. The catch records the error, and finally
                // then sets the method name again, stores the result (still null) and calls end().
                // Each execute-style call therefore reaches end() exactly once.
                try {
                    //执行被代理方法
                    result = method.invoke(statement, args);
                } catch (Throwable ex) {
                    // The caller sees the driver's own exception, not the reflective wrapper.
                    Throwable e = ex instanceof InvocationTargetException ? ex.getCause() : ex;

                    //编写错误信息SQL
                    if (isTargetMethod) {
                        // Relies on start() having stored a JdbcInfo under this key; the cast
                        // fails if another type is stored there.
                        JdbcInfo jdbcInfo = (JdbcInfo) jdbcStat.getTag(JDBCINFO);
                        //sql语句类
                        jdbcInfo.setSqlExecuteType(method.getName());
                        jdbcStat.addTag(JDBCINFO, jdbcInfo);
                        //编写错误信息到持域上
                        error(jdbcStat, e);
                    }
                    throw e;

                } finally {
                    //编写正常SQL
                    if (isTargetMethod) {
                        //获取 jdbcinfo 持域
                        JdbcInfo jdbcInfo = (JdbcInfo) jdbcStat.getTag(JDBCINFO);
                        //设置sqlexecttype执行方法名
                        jdbcInfo.setSqlExecuteType(method.getName());
                        jdbcStat.addTag(JDBCINFO, jdbcInfo);
                        // executeQuery's ResultSet is not turned into a string. For execute the
                        // Boolean is recorded, and for executeUpdate the row count, so updating
                        // three rows records "3".
                        if (!method.getName().equals("executeQuery")) {
                            //设置sql执行结果的信息
                            jdbcInfo.setSqlExecuteResult(result == null ? null : result.toString());
                            jdbcStat.addTag(JDBCINFO, jdbcInfo);
                        }
                        // end() runs only for the three execute methods, so calls such as close or
                        // parameter setters never report the span.
                        end(jdbcStat, driver);
                    }
                }
                // Non-target calls return the real statement's result unchanged; getResultSet, for
                // example, returns the unproxied ResultSet.
                return result;
            }
        }

        /**
         * @param statement
         * @param jdbcStat
         * @param driver
         * @return PreparedStatement
         * @Title：ProxyPrepareStatement
         * @Description: 定义新的PreparedStatement代理类
         */
        private PreparedStatement proxyPrepareStatement(
                PreparedStatement statement, Span jdbcStat, Object driver) {
            // Same pattern as proxyConnection: a proxy exposing only PreparedStatement and backed
            // by PreparedStatementHandler.
            return (PreparedStatement)
                    Proxy.newProxyInstance(
                            JdbcMySqlCollect.class.getClassLoader(),
                            new Class[]{PreparedStatement.class},
                            new PreparedStatementHandler(statement, jdbcStat, driver));
        }
    }

    /**
     * @param span        span
     * @param e           e
     * @Title：error
     * @Description: mysql5-mysql8统一异常处理
     */
    public void error(Span span, Throwable e) {
        // 驱动 connect 织入的异常代码不持有 span，传入 null
        if (span == null) {
            // Failures inside the driver's connect therefore add nothing to any span.
            return;
        }
        logger.info("start jdbc——error ：%s", span.toString());
        // Status 0 marks a failed span. The stack is then joined with semicolons, for example
        // "A.b(A.java:10);C.d(C.java:5);".
        span.setStatus(0);
        span.setMsg(e.getMessage());
        // 编写错误栈
        StackTraceElement[] stackTraceElements = e.getStackTrace();
        StringBuilder stringBuilder = new StringBuilder();
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            stringBuilder.append(stackTraceElement.toString());
            stringBuilder.append(";");
        }
        span.setStackTrace(stringBuilder.toString());
        //判断是否为根 trace 清理traceContext
        if (span.getTrace().isRootLocalTrace()) {
            // Runs only for a trace created at this level, so an outer span that owns the trace
            // keeps its context.
            BeeTraceContext.clearAll();
            logger.info("end jdbc——end ：清理traceContext");
        }

        logger.info("end jdbc——error ：%s", span.toString());
    }

    /**
     * @param span        span
     * @param target      target
     * @Title：end
     * @Description: end 方法收集
     */
    public void end(Span span, Object target) {
        // Cost is end minus start in milliseconds; a start of 1000 and an end of 1250 give 250.
        logger.info("start jdbc——end ：%s", span.toString());
        //设置结束时间
        span.setEndTime(System.currentTimeMillis());
        //设置执行时长
        span.setCostTime(span.getEndTime() - span.getStartTime());
        //调用正常执行方法
        super.execute(span, target);
        logger.info("end jdbc——end ：%s", span.toString());

    }

    /**
     * <pre>
     *     判断是否为 mysql 驱动类 mysql5+ mysql8+
     *     if mysql5： com.mysql.jdbc.NonRegisteringDriver
     *     if mysql8： com.mysql.cj.jdbc.NonRegisteringDriver
     * </pre>
     *
     * @param agentLoader agentLoader
     * @return boolean
     * @Title：isApmTarget
     * @Description: agentLoader
     */
    @Override
    public boolean isApmTarget(AgentBootLoader agentLoader) {

        // Exact class-name match on the two NonRegisteringDriver packages; transform instruments
        // the same connect signature in both.
        if (agentLoader.getClassName().equals("com.mysql.jdbc.NonRegisteringDriver")) {
            logger.info("start mysql5+ -isApmTarge if-yes extcute write：com.mysql.jdbc.NonRegisteringDriver");
            return true;
        } else if (agentLoader.getClassName().equals("com.mysql.cj.jdbc.NonRegisteringDriver")) {
            logger.info("start mysql8+ -isApmTarge if-yes extcute write：com.mysql.cj.jdbc.NonRegisteringDriver");
            return true;
        } else {
            return false;
        }

    }

    /**
     * 对驱动的 connect 方法插桩
     *
     * @param agentLoader agentLoader
     * @return 字节码
     * @throws Exception exception
     * @Title：transform
     * @Description: 类切面
     */
    @Override
    public byte[] transform(AgentBootLoader agentLoader) throws Exception {

        logger.info("start jdbc——transform ：" + agentLoader.getClassName());
        // The JVM descriptor selects exactly connect(String, Properties) returning Connection;
        // javassist's getMethod throws NotFoundException if the class has no such method, and that
        // exception leaves transform.
        CtMethod connectMethod =
                agentLoader
                        .getCtClass()
                        .getMethod(
                                "connect", "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;");
        agentLoader.agentMethod(connectMethod, setBuild(agentLoader.getClassName(), connectMethod, agentLoader));
        logger.info("end jdbc——transform ：" + agentLoader.getClassName());
        // toBytecode returns the class bytes with the woven connect method.
        return agentLoader.getCtClass().toBytecode();
    }

    /**
     * 设置agent方法
     *
     * @return 方法
     */
    @Override
    protected AgentBootLoader.MethodSourceBuild setBuild(String className, CtMethod method, AgentBootLoader agentLoader) {
        // The same three fixed snippets are used whatever className or method is passed, since
        // only connect is instrumented.
        AgentBootLoader.MethodSourceBuild build = new AgentBootLoader.MethodSourceBuild();
        build.setStartSrc(startSrc);
        build.setErrorSrc(errorSrc);
        build.setEndSrc(endSrc);
        return build;
    }

}
