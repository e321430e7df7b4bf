/*
 * Holds one process-wide instance, created eagerly, behind a private constructor; get always
 * returns it.
 */
package com.lorleno.core.server.servlet.test;

/**
 * 启动时由CoreHttpWSFilter.init获取的单例
 */
public final class AddToDo {
	private static final AddToDo instance = new AddToDo();

	private AddToDo() {
	}

	public static AddToDo get() {
		return instance;
	}
}
