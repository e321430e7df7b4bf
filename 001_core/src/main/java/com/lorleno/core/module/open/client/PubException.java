/*
 * Checked IOException that carries a numeric code and error text: PubClient stores the HTTP status
 * in code for responses other than 200, and the result's code and message when the exception is
 * built from a DefaultResult.
 */
package com.lorleno.core.module.open.client;

import com.lorleno.core.module.open.impl.DefaultResult;

import java.io.IOException;

/**
 * Exception related to public requests.
 */

public class PubException extends IOException {

	private static final long serialVersionUID = 1168525192206071441L;

	private int code;

	private String errorMsg;

	public PubException() {
	}

	public PubException(String message, Throwable cause) {
		super(message, cause);
	}

	public PubException(String message) {
		super(message);
	}

	public PubException(Throwable cause) {
		super(cause);
	}

	public PubException(DefaultResult result) {
		// For example, code 2 with errorMsg 密码错误 gives 错误：2 [密码错误]; a null result leaves code at 0
		// and errorMsg null.
		super("错误：" + (result == null ? "未知错误" : result.getResultCode() + " ["
				+ result.getErrorMsg() + "]"));
		if (null != result) {
			setCode(result.getResultCode());
			setErrorMsg(result.getErrorMsg());
		}
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

}
