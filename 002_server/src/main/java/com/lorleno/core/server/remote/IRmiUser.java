/*
 * Login credentials sent by a remote client; they are serializable so they can travel in a remote
 * call.
 */
package com.lorleno.core.server.remote;

import java.io.Serializable;

public interface IRmiUser extends Serializable{

	String getUsername();
	String getPassword();
}
