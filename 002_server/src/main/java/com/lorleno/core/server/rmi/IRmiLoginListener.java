/*
 * Older callback that receives the remote user when a login happens.
 */
package com.lorleno.core.server.rmi;

import com.lorleno.core.server.Application;

/**
 * 此类已经废弃
 */
@Deprecated
public interface IRmiLoginListener {
	void login(Application.RemoteUser user);
}
