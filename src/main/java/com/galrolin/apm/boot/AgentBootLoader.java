/*
 * Holds what one class-load transform needs and rewrites a method with javassist so that start,
 * error and end snippets wrap its original body. agentMethod copies the method to a private twin
 * named with the $agent suffix, strips annotations from the twin, and replaces the original body
 * with a wrapper that calls the twin with the same arguments. MethodSourceBuild carries the three
 * snippets a collector supplies for one method.
 */
package com.galrolin.apm.boot;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.ParameterAnnotationsAttribute;

/**
 * 一次类加载的插桩上下文：类加载器、类名、原字节码与 javassist 类
 */
public class AgentBootLoader {

    /**
     * 原方法体移入的私有方法名后缀
     */
    private static final String AGENT_SUFFIX = "$agent";

    private final ClassLoader loader;
    private final String className;
    private final byte[] classFileBuffer;
    private final CtClass ctClass;

    public AgentBootLoader(ClassLoader loader, String className, byte[] classFileBuffer, CtClass ctClass) {
        this.loader = loader;
        this.className = className;
        this.classFileBuffer = classFileBuffer;
        this.ctClass = ctClass;
    }

    public ClassLoader getLoader() {
        return loader;
    }

    public String getClassName() {
        return className;
    }

    public CtClass getCtClass() {
        return ctClass;
    }

    /**
     * 原方法体移到一个不带注解的私有副本，原方法改为：开始源码；调用副本得到 result；
     * 异常时执行异常源码（异常为 e）与结束源码后重新抛出；正常时执行结束源码（可改写 result）后返回 result。
     * 注解只留在原方法上，spring 按注解映射的方法只有一个。
     */
    public void agentMethod(CtMethod method, MethodSourceBuild build) throws CannotCompileException, NotFoundException {
        String agentName = method.getName() + AGENT_SUFFIX;
        // The copy keeps the original body, parameters, return type and exceptions. A null
        // ClassMap leaves type references unchanged.
        CtMethod agentMethod = CtNewMethod.copy(method, agentName, ctClass, null);
        MethodInfo agentInfo = agentMethod.getMethodInfo();
        agentInfo.removeAttribute(AnnotationsAttribute.visibleTag);
        agentInfo.removeAttribute(AnnotationsAttribute.invisibleTag);
        agentInfo.removeAttribute(ParameterAnnotationsAttribute.visibleTag);
        agentInfo.removeAttribute(ParameterAnnotationsAttribute.invisibleTag);
        // setPrivate clears public and protected but keeps flags such as static, so a static
        // method gets a static twin.
        agentMethod.setModifiers(Modifier.setPrivate(method.getModifiers()));
        // The twin must be added before setBody, because the wrapper source calls it by name and
        // javassist compiles that call against the class.
        ctClass.addMethod(agentMethod);

        CtClass returnType = method.getReturnType();
        boolean isVoid = CtClass.voidType.equals(returnType);
        StringBuilder body = new StringBuilder("{");
        body.append(build.getStartSrc());
        if (isVoid) {
            body.append("try{");
        } else {
            // Non-void methods declare result up front with a default so the end snippet can read
            // or replace it. For example, int gives "int result=(int)0;", boolean gives "false",
            // and objects give "null".
            body.append(returnType.getName()).append(" result=").append(defaultValue(returnType)).append(";try{result=");
        }
        // $$ forwards all of the wrapper's arguments to the twin. The caught Throwable is named e
        // so the error snippet can use it.
        body.append(agentName).append("($$);}catch(java.lang.Throwable e){");
        // On failure the end snippet runs inside the catch before the rethrow. The copy after the
        // catch runs only on normal return, so the end snippet runs exactly once per call.
        body.append(build.getErrorSrc()).append(build.getEndSrc()).append("throw e;}");
        body.append(build.getEndSrc());
        body.append(isVoid ? "}" : "return result;}");
        // For String notes(String text), the new body reads {start String
        // result=null;try{result=notes$agent($$);}catch(java.lang.Throwable e){error end throw e;}
        // end return result;}.
        method.setBody(body.toString());
    }

    /**
     * Supplies the initial literal so result holds a value of its type on every path through the
     * try.
     */
    private static String defaultValue(CtClass type) {
        if (!type.isPrimitive()) {
            return "null";
        }
        return CtClass.booleanType.equals(type) ? "false" : "(" + type.getName() + ")0";
    }

    /**
     * 插桩源码：开始、结束、异常
     */
    public static class MethodSourceBuild {

        private String startSrc;
        private String endSrc;
        private String errorSrc;

        public String getStartSrc() {
            return startSrc;
        }

        public void setStartSrc(String startSrc) {
            this.startSrc = startSrc;
        }

        public String getEndSrc() {
            return endSrc;
        }

        public void setEndSrc(String endSrc) {
            this.endSrc = endSrc;
        }

        public String getErrorSrc() {
            return errorSrc;
        }

        public void setErrorSrc(String errorSrc) {
            this.errorSrc = errorSrc;
        }
    }
}
