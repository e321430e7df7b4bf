/*
 * Deprecated login contract: takes a LoginUser, returns a string, and may throw any Throwable.
 */
package com.lorleno.core.rmi.login;

@Deprecated
public interface IRmisLogin {
	String login(LoginUser loginUser) throws Throwable;
}
