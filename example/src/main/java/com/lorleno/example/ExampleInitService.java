/*
 * Startup initialization. It logs the database version from the connection that ServiceUtil gives
 * the current call, then registers the open API service, the user handler and the public service.
 * It adds the note socket RMI handler and the RMI request service implementation, then starts the
 * note RMIS service on port 9800. A failure reading the metadata or in addImpl is rethrown as a
 * RuntimeException, which skips the remaining steps.
 */
package com.lorleno.example;

import com.lorleno.core.module.open.PubUtils;
import com.lorleno.core.server.open.OpenHelper;
import com.lorleno.core.server.rmi.result.service.IRMIRequestService;
import com.lorleno.core.server.rmi.socket.SocketRmi;
import com.lorleno.core.server.service.ServiceImplLoader;
import com.lorleno.core.server.service.ServiceUtil;
import com.lorleno.core.service.InitService;
import com.lorleno.core.utils.plain.Log;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 示例的初始化服务, 由 settings.xml 的 initService 在事务中运行
 */
public class ExampleInitService implements InitService {

	@Override
	public void init() {
		// The connection belongs to the surrounding call and is not closed here.
		Connection conn = ServiceUtil.getInstance().getConnection();
		try {
			Log.getLog(getClass()).i("示例初始化, 数据库: " + conn.getMetaData().getDatabaseProductVersion());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		initOpen();
		initRmi();
		NoteRmisService.start(9800);
	}

	/**
	 * 开放api: /openapi/hello 和 /open/*
	 */
	private void initOpen() {
		OpenHelper.addOpenService("hello", ExampleOpenService.class);
		OpenHelper.setOpenUserHandler(new ExampleOpenUserHandler());
		PubUtils.setPubService(new ExamplePubService());
	}

	/** socket RMI 处理器和 RMI 结果回调的注册服务 */
	private void initRmi() {
		SocketRmi.addSocketRmi("note", NoteSocketRmi.class);
		try {
			ServiceImplLoader.addImpl(IRMIRequestService.class, NoteRequestService.class);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
