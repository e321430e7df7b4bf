package com.lorleno.example;

import com.lorleno.core.server.rmi.socket.ISocketRmi;
import com.lorleno.core.server.service.ServiceFactory;

/**
 * socket RMI 处理器, 在 ExampleInitService 中注册到 url "note"
 */
public class NoteSocketRmi implements ISocketRmi {

	@Override
	public String handler(String request) {
		return ServiceFactory.instance(INoteService.class).hello(request);
	}
}
