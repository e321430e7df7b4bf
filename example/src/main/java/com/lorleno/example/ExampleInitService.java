package com.lorleno.example;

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
		Connection conn = ServiceUtil.getInstance().getConnection();
		try {
			Log.getLog(getClass()).i("示例初始化, 数据库: " + conn.getMetaData().getDatabaseProductVersion());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		NoteRmisService.start(9800);
	}
}
