/*
 * Mutable bean for one reply. id ties it to its request, and the meaning of data depends on
 * datatype and exception. exception is a primitive boolean, so it stays false whenever a sender
 * leaves it out.
 */
package com.lorleno.core.rmi;

/**
 * RMIS响应报文，以gson转成JSON发送，字段名即报文字段名
 */
@Deprecated
public class RmisResponse {

	/**
	 * 对应请求的id
	 */
	private String id;
	/**
	 * 为"zip"时data为压缩后的Base64，否则为UTF-8字节的Base64
	 */
	private String datatype;
	/**
	 * 为true时data为错误信息
	 */
	private boolean exception;
	private String data;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public boolean isException() {
		return exception;
	}

	public void setException(boolean exception) {
		this.exception = exception;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
