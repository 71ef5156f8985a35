/*
 * Instruments Dubbo's MonitorFilter so each RPC passing through its invoke method is recorded as a
 * Span, using Javassist source snippets that call back into this class. On entry, start decides
 * whether the call is on the consumer or the provider side. The consumer side takes or creates the
 * thread's Trace and pushes it into the Dubbo RPC context. The provider side adopts the trace that
 * arrived from upstream. Exit and failure snippets call end and error, which set timing and
 * failure details, may clear the thread's trace context, and pass the span to the inherited
 * execute. Dubbo access goes through a DubboUtil class loaded reflectively via the invocation's
 * class loader.
 */
package com.galrolin.apm.collect;

import com.galrolin.apm.boot.AgentBootLoader;
import com.galrolin.apm.boot.ApmAgentManager;
import com.galrolin.apm.boot.spi.CollectSPI;
import com.galrolin.apm.common.model.DubboRpcInfo;
import com.galrolin.apm.common.model.Span;
import com.galrolin.apm.common.model.Trace;
import com.galrolin.apm.common.utils.BeeTraceContext;
import com.galrolin.apm.logger.ILogger;
import com.galrolin.apm.logger.LoggerManager;
import com.galrolin.apm.common.utils.ApmAgentUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.LocalVariableAttribute;
import javassist.bytecode.MethodInfo;

/**
 * rpc之间通过trace传递信息
 * 
 *
 */
@CollectSPI
public class DubboRpcCollect extends AbstractApmCollects implements ApmCollectInterface {

	/**
	 * Injected bytecode reaches this collector only through this static field, so an instance must
	 * be constructed before any transformed MonitorFilter runs; each new instance replaces the
	 * previous one.
	 */
	public static DubboRpcCollect INSTANCE;

	private static final ILogger logger =  LoggerManager.getLogger(DubboRpcCollect.class);

	/**
	 * Format template with two %s slots for class and method name; $1 and $2 are Javassist
	 * placeholders for the instrumented method's first two arguments, e.g.
	 * start("org.apache.dubbo.monitor.support.MonitorFilter","invoke",$1,$2).
	 */
	private static final String startSrc;

	/**
	 * Refers to the span local declared by the start snippet, so both snippets must end up in one
	 * scope of the generated method.
	 */
	private static final String endSrc;

	private static final String errorSrc;

	static {
		StringBuilder sbuilder = new StringBuilder();
		// The generated source uses fully qualified names because the target class has no imports
		// for agent types.
		sbuilder.append("com.galrolin.apm.collect.DubboRpcCollect instance= ");
		sbuilder.append(DubboRpcCollect.class.getName());
		sbuilder.append(".INSTANCE;\r\n");
		sbuilder.append("com.galrolin.apm.common.model.Span span=instance.start(\"%s\",\"%s\",$1,$2);");
		startSrc = sbuilder.toString();

		sbuilder = new StringBuilder();
		sbuilder.append("instance.end(span,this,result);");
		endSrc = sbuilder.toString();

		sbuilder = new StringBuilder();
		sbuilder.append("instance.error(span,e);");
		errorSrc = sbuilder.toString();
	}

	public DubboRpcCollect() {
		INSTANCE = this;
	}

	/**
	 * 入口:
	 *  判断是 消费者还是 提供者
	 *  消费者：获取或新建trace，放入traceContext中，并通过rpc上下文传递给下一个系统
	 *  提供者：从rpc上下文获取上游的trace，新建span，并设置到本地traceContext中；
	 *    获取不到时使用本地trace
	 */
	public Span start(String className, String methodName, Object target, Object invocation) {

		// Any failure below yields a detached span instead of propagating, so the Dubbo call
		// itself is never aborted by tracing.
		try {
			logger.info("start DubboRpcCollect——start1 ： %s %s %s ：%s", className, methodName,
					target.getClass().getName(), invocation.getClass().getName());
			
			//消费者----提供者  有的属性
			DubboRpcInfo dubboRpcInfo =classLodeGetDubboInfo(invocation);
			Properties  properties=ApmAgentManager.getInstance().properties;
			Trace trace;
			
			// The side is read from DubboUtil's own static call with no arguments, not from the
			// invocation object.
			boolean isConsumer=classLodeIsConsumerSide(invocation);
			if(isConsumer){//消费者端
				trace = BeeTraceContext.getOrNew(properties.getProperty("appName"),properties.getProperty("systemName"),properties.getProperty("systemEnv"));
				// Both branches only log; the consumer proceeds identically whether the trace was
				// found or newly made.
				if(trace.isRootLocalTrace()){
					logger.info("start dubbo——start trace==null  存在逻辑错误 new ：trace:%s",trace);
				}else{
					logger.info("start dubbo——start trace!=null    ：trace:%s",trace);
				}
				Span span =spanNewSetDubboInfo(trace,dubboRpcInfo);
				// The trace carries the new span's id before it is stored in the thread context
				// and the RPC context, so what is sent downstream names this call's span.
				trace.setSpanId(span.getSpanId());
				//rpc消费者端 设置trace 传给下一个系统
				BeeTraceContext.set(trace);//rpc的连接用完之后需要清除
				logger.info("dubbo 消费者 设置trace:");
				// The returned flag is only logged; a false result still returns the span
				// normally.
				boolean traceSet = classLodeSetApmRpcContext(trace,invocation);
				logger.info("dubbo 消费者 设置trace: %s  %s",traceSet, trace.toString());
				return span;
				
			}else{//提供者
				logger.info("dubbo 提供者");
				// Null here means the upstream side did not attach a trace, per
				// classLodeGetApmRpcContext's contract.
				Trace rpcTrace=classLodeGetApmRpcContext(invocation);
				trace = BeeTraceContext.getOrNew(properties.getProperty("appName"),properties.getProperty("systemName"),properties.getProperty("systemEnv"));
				// A provider is expected to be the entry point of its thread; a non-root local
				// trace is logged and forced to root so error will clear the context.
				if(!trace.isRootLocalTrace()){
					logger.error(new RuntimeException("逻辑错误"),"dubbo 提供者是入口，不应该持有本地上下文："+trace);
					trace.setRootLocalTrace(true);
				}
				// The span is attached to the upstream trace, then that trace is given this host's
				// app, system, env, IP and host name. The local trace takes the upstream traceId
				// and the new spanId before becoming the thread's context.
				if(rpcTrace!=null){
					rpcTrace.setRootLocalTrace(true);
					Span span = spanNewSetDubboInfo(rpcTrace,dubboRpcInfo);
					
					span.getTrace().setAppName(trace.getAppName());
					span.getTrace().setSystemName(trace.getSystemName());
					span.getTrace().setSystemEnv(trace.getSystemEnv());
					span.getTrace().setHostIp(trace.getHostIp());
					span.getTrace().setHostName(trace.getHostName());
					
					trace.setTraceId(rpcTrace.getTraceId());
					trace.setSpanId(span.getSpanId());
					BeeTraceContext.set(trace);
					logger.info("dubbo 提供者 rpcTrace："+rpcTrace);
					return span;
				}else{
					// Without an upstream trace, the span hangs off the local trace, so this call
					// starts a fresh chain.
					Span span = spanNewSetDubboInfo(trace,dubboRpcInfo);
					BeeTraceContext.set(trace);
					logger.error(new RuntimeException("逻辑错误"),"dubbo 提供者 rpcTrace == null     逻辑错误  确认是否提供者使用了angent");
					return span;
				}
			}
			
		} catch (Exception e) {
			logger.error(e,"dubboRpc异常----严重----，请关注");
			// A span built without a trace and with out cleared, so the injected end and error
			// calls still receive a non-null span.
			Span span =new Span("Dubbo");
			span.setOut(false);
			return span;
		}
	}
	
	/**
	 * Builds a Dubbo span from the RPC info and clears out for class names containing
	 * DubboMetadataService, GenericService or org.apache.dubbo.rpc; a null class name skips that
	 * check.
	 */
	private Span  spanNewSetDubboInfo(Trace trace,DubboRpcInfo dubboRpcInfo){
		Span span = new Span("Dubbo", trace);
		span.setClassName(dubboRpcInfo.getServiceName());
		span.setMethodName(dubboRpcInfo.getMethodName());
		span.addTag("generateOperationName",dubboRpcInfo.getGenerateOperationName());
		span.addTag("protocolServiceKey",dubboRpcInfo.getProtocolServiceKey());
		span.addTag("targetServiceUniqueName",dubboRpcInfo.getTargetServiceUniqueName());
		if(span.getClassName()!=null&&(span.getClassName().contains("DubboMetadataService")||span.getClassName().contains("GenericService")||span.getClassName().contains("org.apache.dubbo.rpc"))){
			span.setOut(false);
		}
		return span;
	}
	

	
	

	/**
	 * 异常
	 */
	public Span error(Span span, Throwable e) {
		// Sets status 0, records the exception message, and joins stack frames with ";", e.g. two
		// frames give "A.m(A.java:1);B.n(B.java:2);".
		logger.info("start DubboRpcCollect——error ：%s , collectInfo:%s", e.getMessage(),
				span.toString());
		
		span.setStatus(0);
		ApmAgentUtil.exceptionMessage(span, e);
		StackTraceElement[] stackTraceElements = e.getStackTrace();
		StringBuilder stringBuilder = new StringBuilder();
		for (StackTraceElement stackTraceElement : stackTraceElements) {
			stringBuilder.append(stackTraceElement.toString());
			stringBuilder.append(";");
		}
		span.setStackTrace(stringBuilder.toString());
		
		//根trace结束时清理traceContext
		if(span.getTrace().isRootLocalTrace()){
			BeeTraceContext.clearAll();
			logger.info("end service——end ：清理traceContext");
		}
		
		logger.info("end DubboRpcCollect——error ：collectInfo:%s  ", span.toString());
		return span;
	}

	/**
	 * 结束方式 主要处理信息： 1.endTime，costTime 2.导入对应 span
	 * dubbo 把提供者方法的异常放在返回的 Result 中而不抛出，有异常时按 error 处理
	 */
	public Span end(Span span, Object target, Object result) {
		// error runs first and may already clear the thread context. Timing and execute still
		// follow, e.g. start 1000 and end 1250 give a cost of 250 ms.
		Throwable exception = resultException(result);
		if (exception != null) {
			error(span, exception);
		}
		logger.info("start DubboRpcCollect——end ：collectInfo:%s",span.toString());
		span.setEndTime(System.currentTimeMillis());
		span.setCostTime(span.getEndTime() - span.getStartTime());
		execute(span,target);
		logger.info("end DubboRpcCollect——end ：：collectInfo:%s",span.toString());
		return span;
	}
	
	/**
	 * 读取 dubbo Result 的 getException，result 为空或取不到时返回 null
	 */
	private static Throwable resultException(Object result) {
		// Reflectively calls getException on the result. Any reflection or cast failure is logged
		// and treated as no exception, so end then records the call as successful.
		if (result == null) {
			return null;
		}
		try {
			return (Throwable) result.getClass().getMethod("getException").invoke(result);
		} catch (Exception e) {
			logger.error(e,"读取dubbo结果异常失败："+e.getMessage());
			return null;
		}
	}

	/**
	 * 判断是否增强目标类
	 */
	@Override
	public boolean isApmTarget(AgentBootLoader agentLoader) {

		// Only this exact class name is instrumented.
		if (agentLoader.getClassName().equals("org.apache.dubbo.monitor.support.MonitorFilter")) {
				logger.info("start dubbo-isApmTarge if-yes extcute write："+agentLoader.getClassName()); 
			return true;
		}
		return false;
	}

	@Override
	public byte[] transform(AgentBootLoader agentLoader) throws Exception {
		logger.info("start dubbo——transform ："+agentLoader.getClassName());
		// Throws NotFoundException if the class declares no invoke method, and that propagates out
		// of transform.
		CtMethod invokeMethod = agentLoader.getCtClass().getDeclaredMethod("invoke");
		agentLoader.agentMethod(invokeMethod, setBuild(agentLoader.getClassName(), invokeMethod, agentLoader));
		logger.info("end dubbo——transform ："+agentLoader.getClassName());
		// Returns the bytes of the class after agentMethod has modified it.
		return agentLoader.getCtClass().toBytecode();
	}

	@Override
	protected AgentBootLoader.MethodSourceBuild setBuild(String className, CtMethod method,
			AgentBootLoader agentBootLoader) {
		AgentBootLoader.MethodSourceBuild build = new AgentBootLoader.MethodSourceBuild();
		build.setStartSrc(String.format(startSrc, className, method.getName()));
		build.setErrorSrc(errorSrc);
		build.setEndSrc(endSrc);
		return build;
	}

	public static String getAnnotationValue(String key, String annotationDesc) {
		String regex = "value=\\{\".*\"\\}";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(annotationDesc);
		while (matcher.find()) {
			return matcher.group().substring(key.length() + 3, matcher.group().length() - 2);
		}
		return null;
	}

	/**
	 * Reads parameter names from the method's local variable table via the default ClassPool,
	 * assuming the table lists this, for instance methods, before the parameters. Example:
	 * instance foo(String a,int b) gives ["a","b"]. Without that table it returns an empty list;
	 * an unknown class or method returns null.
	 */
	private List<String> getParamNames(String className, String methodName) {
		List<String> paramNames = new ArrayList<String>();
		ClassPool pool = ClassPool.getDefault();

		CtClass ctClass;
		try {
			ctClass = pool.getCtClass(className);
			// 使用getDeclaredMethod(methodName)的时候，该方法必须是在当前类中定义，不能是继承的父类方法
			CtMethod ctMethod = ctClass.getDeclaredMethod(methodName);
			MethodInfo methodInfo = ctMethod.getMethodInfo();
			CodeAttribute codeAttribute = methodInfo.getCodeAttribute();
			LocalVariableAttribute attr = (LocalVariableAttribute) codeAttribute.getAttribute(LocalVariableAttribute.tag);
			if (attr != null) {
				int len = ctMethod.getParameterTypes().length;
				// 非静态的成员函数的第一个参数是this
				int pos = Modifier.isStatic(ctMethod.getModifiers()) ? 0 : 1;
				for (int i = 0; i < len; i++) {
					paramNames.add(attr.variableName(i + pos));
				}
			}

		} catch (NotFoundException e) {
			logger.error(e,"getParamNames");
			return null;

		}
		return paramNames;
	}

	/**
	 * Same lookup on an already resolved CtMethod, and it also prints each name to standard
	 * output.
	 */
	private List<String> getParamNames(CtMethod ctMethod) {
		List<String> paramNames = new ArrayList<String>();
		try {

			MethodInfo methodInfo = ctMethod.getMethodInfo();
			CodeAttribute codeAttribute = methodInfo.getCodeAttribute();
			LocalVariableAttribute attr = (LocalVariableAttribute) codeAttribute.getAttribute(LocalVariableAttribute.tag);
			if (attr != null) {
				int len = ctMethod.getParameterTypes().length;
				// 非静态的成员函数的第一个参数是this
				int pos = Modifier.isStatic(ctMethod.getModifiers()) ? 0 : 1;
				for (int i = 0; i < len; i++) {
					paramNames.add(attr.variableName(i + pos));
					System.out.println(attr.variableName(i + pos));
				}
			}

		} catch (NotFoundException e) {
			logger.error(e,"getParamNames");
			return null;
		}
		return paramNames;
	}
	
	/*****************************************本地跨classLode实现实现跨classLode 起始***************************************************************/
	
  
	/**
	 * 获取反射跨ClassLoade，dubbo-MonitorFilter class 使用
	 */
	private static DubboRpcInfo classLodeGetDubboInfo(Object oinvocation) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
		// Loading DubboUtil through the invocation's class loader links it against the Dubbo
		// classes the application sees. The static target makes the receiver passed to invoke
		// irrelevant. Failures are logged and rethrown to start's catch.
		try {
			final String className = "com.galrolin.apm.common.dubbo.DubboUtil";
			// 加载该classLoader可加载的类
			Class<?> clazz = Class.forName(className, true, oinvocation.getClass().getClassLoader());
			// 获取方法
			final Method method = clazz.getDeclaredMethod("getDubboInfo",Object.class);
			DubboRpcInfo dubboRpcInfo=(DubboRpcInfo) method.invoke(clazz,oinvocation);
			logger.info("本地跨classLode执行DubboUtil.getDubboInfo 输出结果==>"+dubboRpcInfo.toString());
			return dubboRpcInfo;
		} catch (Exception e) {
			logger.error(e,"本地跨classLode执行DubboUtil.getDubboInfo 输出异常结果==>"+e.getMessage());
			throw e;
		} 
		
	}
	
	
	/**
	 * 获取反射跨ClassLoade，dubbo-MonitorFilter class 使用
	 */
	public  static Boolean classLodeIsConsumerSide(Object oinvocation) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
		try {
			final String className = "com.galrolin.apm.common.dubbo.DubboUtil";
			// 加载该classLoader可加载的类
			Class<?> clazz = Class.forName(className, true, oinvocation.getClass().getClassLoader());
			// 获取方法
			final Method method = clazz.getDeclaredMethod("isConsumerSide");
			// Unboxes the reflective result; the side is whatever DubboUtil reports for the
			// current call.
			Boolean isConsumerSide=(boolean) method.invoke(clazz);
			logger.info("本地跨classLode执行DubboUtil.isConsumerSide 输出结果==>"+isConsumerSide);
			return isConsumerSide;
		} catch (Exception e) {
			logger.error(e,"本地跨classLode执行DubboUtil.isConsumerSide 输出异常结果==>"+e.getMessage());
			throw e;
		} 
		
	}
	


	/**
	 * 获取反射跨ClassLoade，dubbo-MonitorFilter class 使用
	 */
	public static boolean classLodeSetApmRpcContext(Trace trace,Object oinvocation) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
		// Stays null only if the reflective call throws, which rethrows before the unboxing
		// return.
		Boolean isExe=null;
		try {
			
			final String className = "com.galrolin.apm.common.dubbo.DubboUtil";
			// 加载该classLoader可加载的类
			Class<?> clazz = Class.forName(className, true, oinvocation.getClass().getClassLoader());
			// 获取方法
			final Method method = clazz.getDeclaredMethod("setApmRpcContext",Trace.class);
			isExe=(boolean) method.invoke(clazz,trace);
			logger.info("本地跨classLode执行DubboUtil.setApmRpcContext 输出结果==>"+isExe);
		} catch (Exception e) {
			logger.error(e,"本地跨classLode执行DubboUtil.setApmRpcContext 输出异常结果==>"+e.getMessage());
			throw e;
		} 
		return isExe;
	}


	/**
	 *返回null--dubbo angent SDK不插桩无法获取上下文信息，或者过程采集错误
	 */
	public static Trace classLodeGetApmRpcContext(Object oinvocation) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
		try {
			final String className = "com.galrolin.apm.common.dubbo.DubboUtil";
			// 加载该classLoader可加载的类
			Class<?> clazz = Class.forName(className, true, oinvocation.getClass().getClassLoader());
			// 获取方法
			final Method method = clazz.getDeclaredMethod("getApmRpcContext");
			// The trace is whatever DubboUtil reads from the current RPC context; null when
			// nothing was attached.
			Trace trace=(Trace)method.invoke(clazz);
			logger.info("本地跨classLode执行DubboUtil.getApmRpcContext 输出结果==>"+trace);
			return trace;
		} catch (Exception e) {
			logger.error(e,"本地跨classLode执行DubboUtil.getApmRpcContext 输出异常结果==>"+e.getMessage());
			throw e;
		} 
		
	}
	/*****************************************本地跨classLode实现实现 结束***************************************************************/
	

}
