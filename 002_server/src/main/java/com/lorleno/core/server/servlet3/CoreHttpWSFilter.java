/*
 * Runs a JSON remote-call protocol as a servlet filter. Each request body is parsed into an
 * HttpSerializableObject that names an interface, a method and a JSON array of arguments. doFilter
 * binds the caller's session, and invoke and run pick one method among its overloads. The first
 * handler then enforces the annotations and the session, and the second calls the service
 * implementation and wraps its return value. Every result or Throwable is written back as one JSON
 * object, the session is released in finally, and chain is never called.
 */
package com.lorleno.core.server.servlet3;

import com.lorleno.core.http2.HttpSerializableObject;
import com.lorleno.core.module.convention.ConventionClassReflect;
import com.lorleno.core.server.Application;
import com.lorleno.core.server.service.ServiceAnnotationException;
import com.lorleno.core.server.service.ServiceFactory;
import com.lorleno.core.server.service.Session;
import com.lorleno.core.server.servlet.test.AddToDo;
import com.lorleno.core.server.session.SessionExceedTimeException;
import com.lorleno.core.service.Login;
import com.lorleno.core.service.Publish;
import com.lorleno.core.service.RMIS;
import com.lorleno.core.service.Service;
import com.lorleno.core.utils.ClassForNameUtil;
import com.google.gson.internal.$Gson$Types;
import org.json.JSONArray;
import com.lorleno.core.utils.json.JSONConvertor2;
import org.json.JSONException;
import org.json.JSONObject;
import com.lorleno.core.utils.json.JsonArrayResult;
import com.lorleno.core.utils.plain.MethodUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import javassist.NotFoundException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class CoreHttpWSFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// Initialization runs on a daemon thread, so init returns at once and requests can reach
		// doFilter before these steps finish.
		Thread t = new Thread(){
			@Override
			public void run() {
				Application app = Application.getApplication();
				app.initSystem2();
				app.initService();
				AddToDo.get();
				ConventionClassReflect.instance();	// 初始化
			}
		};
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");

		// Lines are rejoined with \n, so CRLF becomes LF and a trailing newline is dropped. An
		// empty body gives an empty string, which the JSONObject constructor rejects, so the
		// client gets the exception reply.
		final StringBuilder sResult = new StringBuilder();
		InputStream httpInput = null;
		BufferedReader httpReader = null;
		httpInput = request.getInputStream();
		httpReader = new BufferedReader(new InputStreamReader(httpInput, "UTF-8"));
		String line = null;
		while((line = httpReader.readLine()) != null) {
			if(sResult.length() > 0) sResult.append("\n");
			sResult.append(line);
		}
		try {
			JSONObject jRequestData = new JSONObject(sResult.toString());
			HttpSerializableObject obj = (HttpSerializableObject) JSONConvertor2
					.unAutoSerializable(jRequestData,
							HttpSerializableObject.class);
			// With no session field nothing is activated, and a DEFAULT-mode method then fails in
			// valiSession because its id is null.
			if(obj.getSession() != null){
				try {
					Session.activate(obj.getSession());
				} catch (SessionExceedTimeException e) {
					// 失效的session仍可调用登录和NO_SESSION方法, 需要session的方法由valiSession拒绝
				}
			}
			HttpSerializableObject ret = invoke(request, obj);
			// 回传当前session(登录方法新建的session), 客户端只能从回复中得知session
			if (Session.getSession() != null) {
				ret.setSession(Session.getSession().getId());
			}
			output(response, ret);
		} catch (Throwable e) {
			HttpSerializableObject ret = new HttpSerializableObject();
			JSONArray retException = new JSONArray();
			JSONObject eJson = new JSONObject();
			// 处理异常
			returnException(eJson , e);
			retException.put(eJson);
			ret.setException(retException.toString());
			output(response, ret);
			return;
		} finally{
			Session.release();
		}
	}
	
	/**
	 * Only the class name and message reach the client; the stack trace and any cause are not
	 * sent.
	 */
	private void returnException(JSONObject eJson, Throwable e){
		eJson.put("class", e.getClass().getName());
		eJson.put("message", e.getMessage());
	}
	
	protected HttpSerializableObject invoke(ServletRequest request,
			HttpSerializableObject obj) throws Throwable {

		Class<?> intf = ClassForNameUtil.forName(obj.getIntf());
		Method[] method = MethodUtils.getMethod(intf, obj.getMethod());
		return run(obj, intf, method, 2);

	}
	
	/**
	 * Resolves overloads. No candidates throws NotFoundException, and one candidate goes to
	 * handler. Several candidates are re-queried first with the argument count, for example 2 for
	 * data ["a",1], and then with the classes JSONConvertor2 infers from the arguments. If several
	 * still remain at step 0, NotFoundException is thrown.
	 */
	protected HttpSerializableObject run(HttpSerializableObject obj,
			Class<?> intf, Method[] method, int remainingSteps)
			throws NotFoundException, Throwable, JSONException {
		if (method.length == 0) {
			throw  new NotFoundException("没有找到方法：" + obj.getIntf() + "--" + obj.getMethod());
		} else if (method.length == 1) {
			return handler(intf, method[0], obj, obj.getSession());
		}
		// The data must be JSON array text; it is parsed here only when more than one candidate
		// remains.
		JSONArray ja = new JSONArray(obj.getData()); 	
		switch (remainingSteps) {
		case 2:
			method = MethodUtils.getMethod(intf, obj.getMethod(), ja.length());
			return run(obj, intf, method, 1);
		case 1:
			JsonArrayResult result = JSONConvertor2.unSerializableArray_Result(ja);
				method = MethodUtils.getMethod(intf, obj.getMethod(), result.getParamClass());
				return run(obj, intf, method, 0);
		default:
			throw  new NotFoundException("没有找到方法：" + obj.getIntf() + "--" + obj.getMethod());
		}
	}

	private HttpSerializableObject handler(Class<?> intf, Method method,
			HttpSerializableObject obj, String id) throws Throwable {
		/**
		 * 判断是否为登陆方法
		 */
		Login login = method.getAnnotation(Login.class);
		if (login != null) {
			return handler(intf, method, obj);
		}
		/**
		 * 验证该方法是否开放
		 */
		Service serviceAnn = intf
				.getAnnotation(Service.class);
		if (serviceAnn == null) {
			throw new ServiceAnnotationException(intf);
		}
		Publish publishAnn = intf
				.getAnnotation(Publish.class);
		RMIS rmisAnn = intf.getAnnotation(RMIS.class);
		Annotation annotation = method.getAnnotation(RMIS.class);
		if (annotation == null) {
			annotation = method.getAnnotation(Publish.class);
		}
		if (annotation == null) {
			annotation = rmisAnn;
		}
		if (annotation == null) {
			annotation = publishAnn;
		}
		if (annotation == null) {
			throw new ServiceAnnotationException(intf, "没有找到RMIS标签和Publish标签");
		}
		Publish.Mode mode = null;
		if (annotation instanceof RMIS) {
			mode = ((RMIS) annotation).mode();
		} else if (annotation instanceof Publish) {
			mode = ((Publish) annotation).mode();
		}
		if (mode == null) {
			throw new ServiceAnnotationException(intf, "mode不能为null");
		}
		// NO_PUBLISH always refuses, DEFAULT needs a non-null session id, and every other mode
		// runs without a session check.
		switch (mode) {
		case NO_PUBLISH:
			throw new ServiceAnnotationException(intf, method + "此方法不允许访问");
		case DEFAULT:
			valiSession(id);
			break;
		default:
			break;
		}
		return handler(intf, method, obj);
	}
	
	
	

	/**
	 * The implementation method is found publicly by name and erased parameter types. Generic
	 * parameters are resolved against intf, so each argument is converted to the interface's
	 * concrete type.
	 */
	private HttpSerializableObject handler(Class<?> intf, Method method,
			HttpSerializableObject obj) throws Throwable {
		Object service = ServiceFactory.instance(intf);
		Method m = getMethod(service, method);
		JSONArray data = new JSONArray(obj.getData());
		Type[] generic = method.getGenericParameterTypes();
		Class<?>[] types = new Class<?>[generic.length];
		for (int i = 0; i < types.length; i++) {
			// 泛型接口的参数(如ISimpleService<Bean>的Bean)按服务接口给出的实际类型还原
			types[i] = $Gson$Types.getRawType($Gson$Types.resolve(intf, intf, generic[i]));
		}
		Object[] objs = JSONConvertor2.unSerializableArray(data,
				types);
		HttpSerializableObject hso = new HttpSerializableObject();
		try {
			Object response = m.invoke(service, objs);
			final JSONArray ja = new JSONArray();
			// Even a null or void result is sent as element 0 of a one-element JSON array.
			ja.put(autoReturnJson(response, List.class));
			hso.setData(ja.toString());
			return hso;
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (IllegalAccessException e) {
			throw e;
		} catch (InvocationTargetException e) {
			// The service's own exception is unwrapped, so the client sees its real class instead
			// of InvocationTargetException.
			throw e.getCause();
		}
	}

	/**
	 * Null and arrays go straight to JSONConvertor2. A non-empty List is serialized with a type
	 * built from its first element's class, so an ArrayList of Bean becomes ArrayList<Bean>. An
	 * empty List or any other value falls through to plain serialization.
	 */
	private JSONObject autoReturnJson(Object ret, Class<?>... havJsonClass) {
		if (ret == null) {
			return JSONConvertor2.serializable(ret);
		} else if (ret.getClass().isArray()) {
			return JSONConvertor2.serializable(ret, ret.getClass(), true);
		}
		for (Class<?> c : havJsonClass) {
			if (c.isAssignableFrom(ret.getClass())) {
				if (ret instanceof List) {
					List<?> list = (List<?>) ret;
					if (!list.isEmpty()) {
						return returnJson(list.get(0).getClass(),
								ret.getClass(), ret);
					}
				} else {
					return returnJson(null, ret.getClass(), ret);
				}
			}
		}
		return JSONConvertor2.serializable(ret);
	}

	private JSONObject returnJson(Class<?> parameterizedType, Class<?> rawClass,
			Object ret) {
		JSONObject responseData;
		if (parameterizedType != null) {
			ParameterizedType type = $Gson$Types.newParameterizedTypeWithOwner(
					null, rawClass,
					new Type[] { parameterizedType });
			responseData = JSONConvertor2.serializable(ret, type, true);
		} else {
			responseData = JSONConvertor2.serializable(ret);
		}
		return responseData;
	}


	/**
	 * Only a missing id is rejected here; the id itself is checked by Session.activate.
	 */
	private void valiSession(String id) {
		if(id == null){
			throw new SessionExceedTimeException("请先登录，session不能为null");
		}
		Session.activate(id);
	}

	/**
	 * 查找实现对象的方法
	 */
	private Method getMethod(Object service, Method method)
			throws SecurityException, NoSuchMethodException {
		return service.getClass().getMethod(method.getName(),
				method.getParameterTypes());
	}

	/**
	 * The JSON reply is labelled text/html in UTF-8 and written through getOutputStream, so
	 * getWriter must not have been used on this response.
	 */
	private void output(final ServletResponse response,
			HttpSerializableObject ret) throws IOException {
		final String text = JSONConvertor2.serializable(ret).toString();
		response.setContentType("text/html; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.getOutputStream().write(text.getBytes("UTF-8"));
		response.getOutputStream().flush();
	}

	@Override
	public void destroy() {
	}

}
