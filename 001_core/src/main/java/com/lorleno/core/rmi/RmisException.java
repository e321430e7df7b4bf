/*
 * Checked exception for this socket framework; RmisService throws it when no request handler is
 * set, and invoke reports it.
 */
package com.lorleno.core.rmi;

/**
 *
 * Rmis Socket异常类
 * 
 */
@Deprecated
public class RmisException extends Exception {

	private static final long serialVersionUID = -4008835239123397575L;

	public RmisException() {
		super();
	}

	public RmisException(String msg) {
		super(msg);
	}

	public RmisException(Throwable e) {
		super(e);
	}

	public RmisException(String msg, Throwable e) {
		super(msg, e);
	}

}
