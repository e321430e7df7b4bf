/*
 * Describes where and how a client wants call results delivered: a protocol choice plus an
 * address, port and credentials.
 */
package com.lorleno.core.server.remote;

public interface IRmiResultUser extends IRmiUser{
	enum RmiProtocolType{
		RMI,
		SOCKET,
		HTTP,
		;
	}
	
	RmiProtocolType getResultRmiProtocolType();
	
	String getResultAddress();
	
	int getResultPort();
	
	String getResultUsername();
	
	String getResultPassword();
	
}
