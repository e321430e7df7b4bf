/*
 * The server's view of a logged-in account, adding a client IP check and a connection limit.
 */
package com.lorleno.core.server.remote;

public interface IRmiServerUser extends IRmiUser,IRmiResultUser{
	boolean valiIp(String ip);
	int getMaxConnection();
	
}
