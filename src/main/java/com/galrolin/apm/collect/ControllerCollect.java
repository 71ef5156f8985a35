/*
 * Instruments Spring controller classes with Javassist so that every public, non-static,
 * non-native request-mapped method records a "Controller" span. isApmTarget picks classes
 * annotated with RestController or Controller. transform walks their declared methods, filters
 * them with decideAnnotation, and passes the fragments built by setBuild to agentMethod. At
 * runtime the injected code fetches the current servlet request and calls start through the shared
 * static INSTANCE, then calls end or error with the returned span. start stores the trace in
 * BeeTraceContext and end clears it, so the two must run in that order on the same thread.
 */
package com.galrolin.apm.collect;

import com.galrolin.apm.boot.AgentBootLoader;
import com.galrolin.apm.boot.ApmAgentManager;
import com.galrolin.apm.boot.spi.CollectSPI;
import com.galrolin.apm.common.model.HttpRequestInfo;
import com.galrolin.apm.common.model.Span;
import com.galrolin.apm.common.model.Trace;
import com.galrolin.apm.common.utils.BeeTraceContext;
import com.galrolin.apm.logger.ILogger;
import com.galrolin.apm.logger.LoggerManager;
import com.galrolin.apm.common.utils.ApmAgentUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.LocalVariableAttribute;
import javassist.bytecode.MethodInfo;

@CollectSPI
public class ControllerCollect extends AbstractApmCollects implements ApmCollectInterface {
    /**
     * Injected code reaches this field by its fully qualified name, so callbacks go to the most
     * recently constructed instance. It stays null until the constructor has run once.
     */
    public static ControllerCollect INSTANCE;
    /**
     * Format template with four %s slots that setBuild fills, in this order: class name, method
     * name, class swagger name and method swagger name.
     */
    private static final String startSrc;
    private static final String endSrc;
    /**
     * The end and error fragments use the local names span and instance that startSrc declares,
     * and e for the caught throwable. They only make sense inside the same instrumented method
     * body as startSrc.
     */
    private static final String errorSrc;
    private static final ILogger logger = LoggerManager.getLogger(ControllerCollect.class);

    public ControllerCollect() {
        INSTANCE = this;
    }

    // Javassist source fragments injected at the start, end and error paths of controller methods
    static {
        StringBuilder sbuilder = new StringBuilder();
        // Spring's RequestContextHolder.currentRequestAttributes throws IllegalStateException when
        // no request is bound to the thread. The injected start code therefore assumes it runs on
        // a request-handling thread.
        sbuilder.append("javax.servlet.http.HttpServletRequest httpServletRequest =  ((org.springframework.web.context.request.ServletRequestAttributes) org.springframework.web.context.request.RequestContextHolder.currentRequestAttributes()).getRequest();");
        sbuilder.append("com.galrolin.apm.collect.ControllerCollect instance= ");
        sbuilder.append("com.galrolin.apm.collect.ControllerCollect.INSTANCE;\r\n");
        // Each %s sits between escaped quotes, so each filled value becomes a Java string literal
        // in the injected code.
        sbuilder.append(
                "com.galrolin.apm.common.model.Span span=instance.start(\"%s\",\"%s\",\"%s\",\"%s\",httpServletRequest);");
        startSrc = sbuilder.toString();

        sbuilder = new StringBuilder();
        sbuilder.append("instance.end(span,this);");
        endSrc = sbuilder.toString();

        sbuilder = new StringBuilder();
        sbuilder.append("instance.error(span,e);");
        errorSrc = sbuilder.toString();

    }

    /**
     * Converts the raw request into an HttpRequestInfo and reuses or creates the thread's trace,
     * keyed by the agent's appName, systemName and systemEnv properties. It opens a Controller
     * span tagged with the swagger names and request data, then writes the trace back to the
     * context. The returned span is the handle that the injected code later passes to end or
     * error.
     */
    public Span start(String className, String methodName, String classSwaggerName, String methodSwaggerName,
                      Object httpRequest) {

        logger.info("start controller——start ：className:%s  methodName:%s", className, methodName);

        HttpRequestInfo httpRequestInfo = localClassLodeHttpRequestInfo(httpRequest);

        Properties properties = ApmAgentManager.getInstance().properties;

        Trace trace = BeeTraceContext.getOrNew(properties.getProperty("appName"),
                properties.getProperty("systemName"), properties.getProperty("systemEnv"));

        if (trace.isRootLocalTrace()) {
            logger.info("start controller——start trace==null  new ：trace:%s", trace);
        } else {
            logger.info("start controller——start trace!=null   ：trace:%s", trace);
        }

        Span span = new Span("Controller", trace);
        span.setClassName(className);
        span.setMethodName(methodName);
        span.addTag("classSwaggerName", classSwaggerName);
        span.addTag("methodSwaggerName", methodSwaggerName);

        span.addTag("httpRequestParam", httpRequestInfo);

        // Records this span's id on the trace before the trace is stored back into the context.
        trace.setSpanId(span.getSpanId());

        BeeTraceContext.set(trace);

        logger.info("end controller——start ：className:%s  methodName:%s  trace:%s", className, methodName, trace);
        return span;
    }

    /**
     * Marks the span failed (status 0), adds the exception details and flattens the stack into one
     * string, with every frame followed by ";" (two frames a and b give "a;b;"). It neither ends
     * the span nor clears the context.
     */
    public Span error(Span span, Throwable e) {
        logger.info("start controller——error ：%s , collectInfo:%s", e.getMessage(), span.toString());
        span.setStatus(0);
        ApmAgentUtil.exceptionMessage(span, e);
        StackTraceElement[] stackTraceElements = e.getStackTrace();
        StringBuilder stringBuilder = new StringBuilder();
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            stringBuilder.append(stackTraceElement.toString());
            stringBuilder.append(";");
        }
        span.setStackTrace(stringBuilder.toString());
        logger.info("end controller——error ：collectInfo:%s  ", span.toString());
        return span;
    }

    /**
     * Stamps the end time and stores the elapsed milliseconds, for example start 1000 and end 1250
     * give a cost of 250. It then hands the span and the controller object (this in endSrc) to
     * execute.
     */
    public Span end(Span span, Object o) {

        logger.info("start controller——end ：：collectInfo:%s", span.toString());
        span.setEndTime(System.currentTimeMillis());
        span.setCostTime(span.getEndTime() - span.getStartTime());

        execute(span, o);
        logger.info("end controller——end ：：collectInfo:%s", span.toString());


        // Only the call whose trace is the root local trace clears the context, so a nested
        // controller call on the same thread leaves the outer trace in place.
        if (span.getTrace().isRootLocalTrace()) {

            BeeTraceContext.clearAll();
            logger.info("end controller——end ：清理traceContext");
        }
        return span;
    }

    /**
     * Matches on the annotation's toString prefix rather than its type. When an annotation class
     * cannot be loaded, getAnnotations throws ClassNotFoundException and the class is skipped.
     */
    @Override
    public boolean isApmTarget(AgentBootLoader agentLoader) {
        try {
            if (null != agentLoader.getCtClass() && agentLoader.getCtClass().getAnnotations().length > 0) {
                for (Object o : agentLoader.getCtClass().getAnnotations()) {
                    if (o.toString().startsWith("@org.springframework.web.bind.annotation.RestController")
                            || o.toString().startsWith("@org.springframework.stereotype.Controller")) {
                        logger.info("start controller-isApmTarge if-yes extcute write：" + String.valueOf(o));
                        return true;
                    }
                }
            }
            return false;
        } catch (ClassNotFoundException e) {
            System.err.println(e.getMessage());
            return false;
        }
    }

    /**
     * Rewrites each qualifying method in place on the shared CtClass. The class bytecode is
     * returned even when no method matched.
     */
    @Override
    public byte[] transform(AgentBootLoader agentLoader) throws Exception {
        CtMethod[] methods = agentLoader.getCtClass().getDeclaredMethods();
        for (CtMethod m : methods) {
            if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers()) && !Modifier.isNative(m.getModifiers())
                    && decideAnnotation(m)
            ) {

                logger.info("start contr——transform-method ：%s", m.getLongName());
                AgentBootLoader.MethodSourceBuild sb = setBuild(agentLoader.getClassName(), m, agentLoader);
                agentLoader.agentMethod(m, sb);
                logger.info("end contr——transform-method ：%s", m.getLongName());
            }
        }
        return agentLoader.getCtClass().toBytecode();
    }

    /**
     * Both swagger names start as "". Any lookup failure is logged and leaves the name empty, so
     * the start fragment is still built.
     */
    @Override
    protected AgentBootLoader.MethodSourceBuild setBuild(String className, CtMethod method, AgentBootLoader agentBootLoader) {

        String methodSwaggerName = "";
        String classSwaggerName = "";

        try {
            logger.info("start -collect  swagger ：%s  %s", className, method);
            CtClass ctClass = agentBootLoader.getCtClass();

            if (ctClass != null) {

                for (Object annotation : ctClass.getAnnotations()) {
                    if (annotation.toString().startsWith("@io.swagger.annotations.Api")) {

                        try {
                            // The annotation type is loaded through the target's class loader so
                            // that its value() method can be invoked reflectively on the
                            // annotation object Javassist returned.
                            Class<?> c = Class.forName("io.swagger.annotations.Api",
                                    true, agentBootLoader.getLoader());
                            Method m = c.getDeclaredMethod("value");
                            classSwaggerName = (String) m.invoke(annotation);
                            logger.info(" io.swagger.annotations.Api: %s", classSwaggerName);
                            classSwaggerName = swaggerNameReplace(classSwaggerName);
                            logger.info(" io.swagger.annotations.Api swaggerNameReplace: %s", classSwaggerName);
                        } catch (Exception e) {
                            logger.error(e, "io.swagger.annotations.Api 提前参数异常 ==>" + e.getMessage());
                        }
                    }
                }
            }

            Object[] annotations = method.getAnnotations();
            for (Object annotation : annotations) {
                // Only the first ApiOperation annotation is read; the break stops the scan after
                // it, even if reading its value failed.
                if (annotation.toString().startsWith("@io.swagger.annotations.ApiOperation")) {
                    try {
                        Class<?> c = Class.forName(
                                "io.swagger.annotations.ApiOperation", true, agentBootLoader.getLoader());
                        Method valueMethod = c.getDeclaredMethod("value");
                        methodSwaggerName = (String) valueMethod.invoke(annotation);
                        logger.info(" swagger.annotations.ApiOperation: %s", methodSwaggerName);
                        methodSwaggerName = swaggerNameReplace(methodSwaggerName);
                        logger.info(" swagger.annotations.ApiOperation swaggerNameReplace: %s", methodSwaggerName);
                    } catch (Exception e) {
                        logger.error(e, "swagger.annotations.ApiOperation 提前参数异常 ==>" + e.getMessage());
                    }
                    break;
                }
            }
            logger.info("end -collect swagger ：%s  %s", className, method);
        } catch (Exception e) {
            logger.error(e, "io.swagger.annotations err");
        }

        AgentBootLoader.MethodSourceBuild build = new AgentBootLoader.MethodSourceBuild();
        // For example, class "a.B", method "list" and no swagger annotations produce a call to
        // start("a.B","list","","",httpServletRequest).
        build.setStartSrc(String.format(startSrc, className, method.getName(), classSwaggerName, methodSwaggerName));
        build.setErrorSrc(errorSrc);
        build.setEndSrc(endSrc);
        return build;
    }

    /**
     * Replaces each character in the listed ASCII and full-width punctuation set with one space,
     * so the length is unchanged; for example "get/user(all)" becomes "get user all ".
     */
    private String swaggerNameReplace(String swaggerName) {
        String regExp = "[\n`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~\"\\\\！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        String replace = " ";
        swaggerName = swaggerName.replaceAll(regExp, replace);
        return swaggerName;
    }

    /**
     * Returns true on the first of the six Spring request-mapping annotations, matched by the
     * fully qualified prefix of its toString.
     */
    private Boolean decideAnnotation(CtMethod m) throws ClassNotFoundException {
        for (Object o : m.getAnnotations()) {
            if (
                    o.toString().startsWith("@org.springframework.web.bind.annotation.RequestMapping")
                            || o.toString().startsWith("@org.springframework.web.bind.annotation.GetMapping")
                            || o.toString().startsWith("@org.springframework.web.bind.annotation.PostMapping")
                            || o.toString().startsWith("@org.springframework.web.bind.annotation.PutMapping")
                            || o.toString().startsWith("@org.springframework.web.bind.annotation.DeleteMapping")
                            || o.toString().startsWith("@org.springframework.web.bind.annotation.PatchMapping")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The regex always looks for value={"..."}; key only sets how many leading characters are cut.
     * With key "value", the match value={"/a"} has length 12 and substring(8, 10) yields "/a".
     * Returns null when nothing matches.
     */
    public static String getAnnotationValue(String key, String annotationDesc) {

        String regex = "value=\\{\".*\"\\}";
        Pattern r = Pattern.compile(regex);
        Matcher matcher = r.matcher(annotationDesc);
        if (matcher.find()) {
            return matcher.group().substring(key.length() + 3, matcher.group().length() - 2);
        }
        return null;
    }

    /**
     * Resolves the class through the default ClassPool and reads the local variable table. For
     * instance methods pos is 1 because entry 0 holds this. Returns an empty list when the method
     * has no local variable table and null when the class or method cannot be found.
     */
    private List<String> getParamNames(String className, String methodName) {
        List<String> paramNames = new ArrayList<>();
        ClassPool pool = ClassPool.getDefault();
        try {
            CtClass ctClass = pool.getCtClass(className);
            CtMethod ctMethod = ctClass.getDeclaredMethod(methodName);
            MethodInfo methodInfo = ctMethod.getMethodInfo();
            CodeAttribute codeAttribute = methodInfo.getCodeAttribute();
            LocalVariableAttribute attr = (LocalVariableAttribute) codeAttribute
                    .getAttribute(LocalVariableAttribute.tag);
            if (attr != null) {
                int len = ctMethod.getParameterTypes().length;
                int pos = javassist.Modifier.isStatic(ctMethod.getModifiers()) ? 0 : 1;
                for (int i = 0; i < len; i++) {
                    paramNames.add(attr.variableName(i + pos));
                }
            }
            return paramNames;
        } catch (NotFoundException e) {
            logger.error(e, "getParamNames");
            return null;
        }
    }

    /**
     * Same lookup as the name-based overload but on an already resolved CtMethod. It also prints
     * each name to standard output.
     */
    private List<String> getParamNames(CtMethod ctMethod) {
        List<String> paramNames = new ArrayList<>();
        try {
            MethodInfo methodInfo = ctMethod.getMethodInfo();
            CodeAttribute codeAttribute = methodInfo.getCodeAttribute();
            LocalVariableAttribute attr = (LocalVariableAttribute) codeAttribute
                    .getAttribute(LocalVariableAttribute.tag);
            if (attr != null) {
                int len = ctMethod.getParameterTypes().length;
                int pos = javassist.Modifier.isStatic(ctMethod.getModifiers()) ? 0 : 1;
                for (int i = 0; i < len; i++) {
                    paramNames.add(attr.variableName(i + pos));
                    System.out.println(attr.variableName(i + pos));
                }
            }
            return paramNames;
        } catch (NotFoundException e) {
            logger.error(e, "getParamNames");
            return null;
        }
    }

}
