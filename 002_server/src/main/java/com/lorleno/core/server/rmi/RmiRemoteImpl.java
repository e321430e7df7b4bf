/*
 * Dispatches one remote call: the request names a class, a method, arguments and a session, and
 * the class must carry the RMI annotation. An instance then comes from ServiceFactory, and a
 * declared method with the same name and argument count is invoked only if the matching method on
 * the named class is annotated too. Every call except login on IRmiLogin needs a session, which
 * RmiSession.activate binds to the current thread and the finally block releases. getMethod is a
 * separate static helper that resolves a method by exact, boxed or assignable parameter types.
 */
package com.lorleno.core.server.rmi;

import com.lorleno.core.server.service.ServiceFactory;
import com.lorleno.core.service.RMI;
import com.lorleno.core.utils.plain.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * RMI服务指定的远程对象的一个实现(处理远程调用，内部适用)
 * @see System.setProperty("java.rmi.server.hostname", "主机ip地址");
 */
class RmiRemoteImpl extends UnicastRemoteObject implements IRmiRemote{
	
	private static final long serialVersionUID = 7911662448169271887L;
	public RmiRemoteImpl() throws RemoteException {
		super();
	}
	
	/**
	 * @return 如果调用的类型或者方法是被RMI注解的,返回调用结果
	 * @throws RemoteException 
	 */
	@Override
	public Object invoke(RmiRemote rmi) throws RemoteException {
		// Stays null on the login path, so the finally block releases nothing for a session that
		// was never activated.
		String session = null;
		/** 区分登录还是调用方法 */
		if(rmi.getManagerClass().equals(IRmiLogin.class.getName())&&rmi.getMethod().equals("login")){
			System.out.println("rmi login");
		}else{
			session = rmi.getSession();
			// A missing or empty session is refused with the same code 5 that activate uses for an
			// unknown id.
			if(StringUtils.isEmpty(session, true))
				throw new RmiException(5);
			// Binds the session to this thread and counts one connection for its user; release in
			// the finally block undoes both.
			RmiSession.activate(session);
		}
		try {
			String managerClass = rmi.getManagerClass();
			// Loaded with initialize false through the thread's context class loader, so the
			// annotation check runs before this lookup triggers static initializers.
			Class<?> clazz = Class.forName(managerClass, false, Thread.currentThread().getContextClassLoader());
			RMI ann = clazz.getAnnotation(RMI.class);
			if(ann==null)
				throw new RmiException(6);
			Object target = ServiceFactory.instance(clazz);
			// Candidates are the implementation's own declared methods, matched only by name and
			// argument count, so overloads with equal arity are tried in the order
			// getDeclaredMethods returns them.
			Method[] methods = target.getClass().getDeclaredMethods();
			for (Method m : methods)
				if(m.getName().equals(rmi.getMethod())&&m.getParameterTypes().length==rmi.getArgs().length)
					try {
						Method interfaceMethod = null;
						try {
							// The method must also exist on the annotated class with the same
							// parameter types and carry RMI itself; the class annotation alone
							// exposes no method.
							interfaceMethod = clazz.getMethod(m.getName(), m.getParameterTypes());
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
						}
						if(interfaceMethod!=null&&interfaceMethod.getAnnotation(RMI.class)!=null)
							return m.invoke(target, rmi.getArgs());
					} catch (IllegalArgumentException e) {
					} catch (IllegalAccessException e) {
					} catch (InvocationTargetException e) {
						// Proxy and reflection wrappers are peeled off so the caller sees the real
						// failure; RmiException and RemoteException pass through, anything else is
						// wrapped.
						Throwable cause = e.getCause();
						while(cause instanceof UndeclaredThrowableException||cause instanceof InvocationTargetException)
							cause = cause.getCause();
						if(cause instanceof RmiException)
							throw (RmiException)cause;
						if(cause instanceof RemoteException)
							throw (RemoteException)cause;
						throw new RemoteException("内部方法调用异常", cause);
					}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally{
			if(session!=null)
				RmiSession.release();
		}
		// Reached when no method matched, the class was not found, or every matching call failed
		// with an argument or access error.
		return null;
	}
	
	/**
	 * With no params only a public no-argument method is looked up; otherwise it tries an exact
	 * declared match, then public methods whose parameters equal each type or its primitive, then
	 * public methods that also accept assignable types. For example params (Integer.class) match
	 * foo(int) in the second pass, while (ArrayList.class) matches foo(List) only in the third;
	 * null means nothing fit.
	 */
	public static Method getMethod(Class<?> implClass,String methodName,Class<?>... params) throws SecurityException, NoSuchMethodException{
		if(params==null||params.length==0)
			return implClass.getMethod(methodName);
		Method cacheMethod = null;
		try {
			cacheMethod = implClass.getDeclaredMethod(methodName, params);
		} catch (Exception e) {
		} 
		if(cacheMethod!=null)
			return cacheMethod;
		Method[] methods = implClass.getMethods();
		for (Method m : methods) {
			if(m.getName().equals(methodName)){
				Class<?>[] types = m.getParameterTypes();
				if(types==null||types.length==0||types.length!=params.length)
					continue;
				boolean flag = true;
				for (int i = 0; i < types.length; i++) {
					Class<?> p = params[i];
					Class<?> t = types[i];
					if(!isSameOrBoxed(p, t)){
						flag = false;
						break;
					}
				}
				if(flag)
					return m;
			}
		}
		
		for (Method m : methods) {
			if(m.getName().equals(methodName)){
				Class<?>[] types = m.getParameterTypes();
				if(types==null||types.length==0||types.length!=params.length)
					continue;
				boolean flag = true;
				for (int i = 0; i < types.length; i++) {
					Class<?> p = params[i];
					Class<?> t = types[i];
					if(!isAssignableOrBoxed(p, t)){
						flag = false;
						break;
					}
				}
				if(flag)
					return m;
			}
		}
		return null;
	}
	
	/**
	 * A wrapper type matches only its own primitive, so Integer against Number is false here;
	 * other types fall back to isAssignableFrom.
	 */
	private static boolean isAssignableOrBoxed(Class<?> p, Class<?> t){
		if(p.equals(t))
			return true;
		if(p.equals(Integer.class))
			return t.equals(int.class);
		if(p.equals(Long.class))
			return t.equals(long.class);
		if(p.equals(Float.class))
			return t.equals(float.class);
		if(p.equals(Double.class))
			return t.equals(double.class);
		if(p.equals(Byte.class))
			return t.equals(byte.class);
		if(p.equals(Short.class))
			return t.equals(short.class);
		if(p.equals(Character.class))
			return t.equals(char.class);
		if(p.equals(Boolean.class))
			return t.equals(boolean.class);
		return t.isAssignableFrom(p);
	}
	
	/**
	 * Stricter test for the second pass: only identical types or a wrapper against its own
	 * primitive count.
	 */
	private static boolean isSameOrBoxed(Class<?> p, Class<?> t){
		if(p.equals(t))
			return true;
		if(p.equals(Integer.class))
			return t.equals(int.class);
		if(p.equals(Long.class))
			return t.equals(long.class);
		if(p.equals(Float.class))
			return t.equals(float.class);
		if(p.equals(Double.class))
			return t.equals(double.class);
		if(p.equals(Byte.class))
			return t.equals(byte.class);
		if(p.equals(Short.class))
			return t.equals(short.class);
		if(p.equals(Character.class))
			return t.equals(char.class);
		if(p.equals(Boolean.class))
			return t.equals(boolean.class);
		return false;
	}
	
}
