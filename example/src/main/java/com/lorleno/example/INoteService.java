/*
 * Note service built on ISimpleService, implemented by NoteServiceImpl. The interface carries
 * Publish and RMI, and method annotations adjust single methods. hello runs without a session,
 * countNotes is not published, and createTwo and listAll are marked RMIS. login is marked as the
 * Login method.
 */
package com.lorleno.example;

import com.lorleno.core.service.ISimpleService;
import com.lorleno.core.service.Login;
import com.lorleno.core.service.Publish;
import com.lorleno.core.service.RMI;
import com.lorleno.core.service.RMIS;
import com.lorleno.core.service.Service;

import java.util.List;

/**
 * 示例服务: 便签的增删改查
 */
@Service(impl = "com.lorleno.example.NoteServiceImpl")
@Publish
@RMI
public interface INoteService extends ISimpleService<Note> {

	/**
	 * 登录, 返回session id
	 */
	@Login
	String login(String username, String password) throws Exception;

	/**
	 * 不需要登录
	 */
	@Publish(mode = Publish.Mode.NO_SESSION)
	@RMI
	String hello(String name);

	/**
	 * 需要登录: 当前登录的用户名
	 */
	String whoami();

	/**
	 * 保存两条便签, 第二条标题为空时抛出异常
	 */
	@RMIS
	List<Note> createTwo(Note first, Note second) throws Exception;

	@RMIS
	List<Note> listAll() throws Exception;

	/**
	 * 不发布, 只供内部调用
	 */
	@Publish(mode = Publish.Mode.NO_PUBLISH)
	@RMI
	int countNotes() throws Exception;
}
