/*
 * User object sent at login, exposing a user name and password.
 */
package com.lorleno.core.rmis.client;

import com.lorleno.core.rmis.javaoo.IRmisOO;

public interface IRmisUser extends IRmisOO {
	String getUserName();
	String getPassword();
}
