/*
 * Client-side connection that also holds a logged-in user of a chosen IRmisUser type and a
 * listener for incoming messages.
 */
package com.lorleno.core.rmis;

import com.lorleno.core.rmis.client.IRmisUser;

public interface IRmisClient<TUser extends IRmisUser> extends IRmisConnection {
	 /**
	  * 设置登录用户
	  * @param user
	  */
	 void setUser(TUser user);
	 
	 /**
	  * 设置消息监听
	  * @param listener
	  */
	 void setListener(IRmisServer.IRmisListener listener);
}
