/*
 * Mutable bean for one request sent as JSON. uri and session travel as plain strings, data is
 * Base64 in the form that datatype names, and id is echoed back in the matching RmisResponse.
 */
package com.lorleno.core.rmi.client;

/**
 * RMIS请求报文，以gson转成JSON发送，字段名即报文字段名
 */
@Deprecated
public class RmisRequest {

	private String id;
	private String uri;
	private String session;
	/**
	 * 为"zip"时data为压缩后的Base64，否则为UTF-8字节的Base64
	 */
	private String datatype;
	/**
	 * Must be encoded to match datatype before sending.
	 */
	private String data;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
