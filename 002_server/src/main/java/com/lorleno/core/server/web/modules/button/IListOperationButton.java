/*
 * A row-level button for list data, whose name getter is marked deprecated.
 */
package com.lorleno.core.server.web.modules.button;

/**
 * 列表数据的行操作按钮
 *
 */
public interface IListOperationButton extends IButton {

	@Override
	@Deprecated
	public String getName();
}
