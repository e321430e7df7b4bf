/*
 * Runs an RMIS server on a given port and checks logins against the application's remote user
 * list. Constructing the service opens the port, and start wraps that so a failed bind is only
 * logged.
 */
package com.lorleno.example;

import com.lorleno.core.module.user.LoginException;
import com.lorleno.core.server.Application;
import com.lorleno.core.server.Application.RemoteUser;
import com.lorleno.core.server.rmis.RmisRmoteService;
import com.lorleno.core.utils.plain.Log;

import java.io.IOException;

/**
 * 示例的RMIS服务: 用 settings.xml 的 users 登录, 客户端用 RmisClientFactory 调用 INoteService
 */
public class NoteRmisService extends RmisRmoteService<RemoteUser> {

	public NoteRmisService(int port) throws IOException {
		super(port);
	}

	/**
	 * 启动服务, 端口被占用时只记录日志
	 */
	public static void start(int port) {
		try {
			// The instance is not kept; the log line below treats a completed constructor as a
			// started service.
			new NoteRmisService(port);
			Log.getLog(NoteRmisService.class).i("RMIS服务已启动, 端口: " + port);
		} catch (IOException e) {
			Log.getLog(NoteRmisService.class).e("RMIS服务启动失败, 端口: " + port, e);
		}
	}

	@Override
	public RemoteUser login(String userName, String passWord) throws LoginException {
		for (RemoteUser u : Application.getApplication().getRemoteUser()) {
			// Both name and password must match exactly, the first matching user is returned, and
			// no match ends in LoginException.
			if (u.getUsername().equals(userName) && u.getPassword().equals(passWord)) {
				return u;
			}
		}
		throw new LoginException("用户名或密码错误");
	}
}
