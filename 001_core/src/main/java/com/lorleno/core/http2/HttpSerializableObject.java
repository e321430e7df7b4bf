/*
 * Mutable bean that travels as the body of an HTTP service call in both directions: HttpUtils
 * serializes a request of this type with JSONConvertor2 and reads the server's reply back into the
 * same type, so the one class describes both request and response.
 */
package com.lorleno.core.http2;

/**
 * HTTP服务调用的请求/响应对象，以JSONConvertor2信封的形式传输。
 * data为参数(或返回值)经JSONConvertor2.serializableArray得到的JSON数组字符串，
 * exception为服务端异常的JSON数组字符串，正常时为null。
 */
public class HttpSerializableObject {

	private String intf;
	private String method;
	private String session;
	private String data;
	private String exception;

	public String getIntf() {
		return intf;
	}

	public void setIntf(String intf) {
		this.intf = intf;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}
}
