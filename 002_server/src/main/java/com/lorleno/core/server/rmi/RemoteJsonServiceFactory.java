/*
 * Builds client-side proxies that send service calls as JSON over HTTP to one URL. Each call packs
 * the interface name, method name, current session id and serialized arguments into an
 * HttpSerializableObject. The reply's data becomes the return value, and its exception becomes a
 * RuntimeException. The session id is shared by every proxy of one factory and is replaced
 * whenever a reply carries a non-empty one.
 */
package com.lorleno.core.server.rmi;

import com.google.gson.internal.$Gson$Types;
import com.lorleno.core.http2.HttpSerializableObject;
import com.lorleno.core.http2.HttpUtils;
import com.lorleno.core.server.service.ServiceFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import com.lorleno.core.utils.json.JSONConvertor2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.Connection;

public class RemoteJsonServiceFactory extends ServiceFactory {
	private final HttpUtils hu;
	private String sessionId;
	public RemoteJsonServiceFactory(String url){
		hu = new HttpUtils(url,"");
	}
	

	class ClientInvocationHandler implements InvocationHandler{
        private final Class<?> intf;
		public ClientInvocationHandler(Class<?> intf) {
			this(intf,10000);
		}
		/**
		 * The HttpUtils is shared, so each new handler resets the timeout for all proxies of this
		 * factory; the default is 10000.
		 */
		public ClientInvocationHandler(Class<?> intf,int timeout) {
			this.intf = intf;
			hu.setTimeOut(timeout);
		}
		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            
			HttpSerializableObject hso = new HttpSerializableObject();
			hso.setIntf(intf.getName());
			hso.setMethod(m.getName());
			hso.setSession(sessionId);
			hso.setData(JSONConvertor2.serializableArray(args).toString());
			
			
			HttpSerializableObject result = hu.invoke(hso);
			
			if(!(result.getSession() == null || result.getSession().equals(""))){
				sessionId = result.getSession();
			}
			// Only the first entry of the exception array is used; its message, or its class name
			// when the message is absent, becomes the RuntimeException text.
			if(result.getException() != null){
				JSONObject e = new JSONArray(result.getException()).getJSONObject(0);
				throw new RuntimeException(e.optString("message", e.optString("class")));
			}
			
			JSONArray array = new JSONArray(result.getData());
			
			// 泛型接口的返回值(如ISimpleService<Bean>的Bean)按服务接口给出的实际类型还原
			return JSONConvertor2.unAutoSerializable(array.getJSONObject(0), $Gson$Types.resolve(intf, intf, m.getGenericReturnType()));
		}
	}

	
	@Override
	protected InvocationHandler getInvocationHandler(Class<?> c) {
        return new ClientInvocationHandler(c);
    }

	/**
	 * A remote factory provides no database connection.
	 */
	@Override
	public Connection newConnection() {
		return null;
	}

}
