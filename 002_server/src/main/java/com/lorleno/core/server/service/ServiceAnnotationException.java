/*
 * Unchecked error for a service interface without a usable implementation annotation; the Class
 * constructors build a message around the interface, the String one passes text through unchanged.
 */
package com.lorleno.core.server.service;

public class ServiceAnnotationException extends RuntimeException {
	private static final long serialVersionUID = 3632990516912528533L;

	public ServiceAnnotationException(Class<?> service) {
		super(new StringBuilder("接口【").append(service).append("】上没有找到@Service标签").toString());
	}

	public ServiceAnnotationException(Class<?> service, String string) {
		super(new StringBuilder("接口【").append(service).append("】上没有找到有效标签；").append(string).toString());
	}

	public ServiceAnnotationException(String string) {
		super(string);
	}

}
