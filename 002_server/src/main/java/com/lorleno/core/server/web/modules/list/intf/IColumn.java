/*
 * Describes one list column: field, title, width, sortability, formatter function and sortNum,
 * which ListPage uses to order columns ascending.
 */
package com.lorleno.core.server.web.modules.list.intf;

import com.lorleno.core.server.web.modules.list.JsFunction;

public interface IColumn {
	public String getField();

	public String getTitle();

	public int getWidth();

	public boolean isSortable();

	public JsFunction getFormatter();
	
	public int getSortNum();
	
	public String getSpecialValue();
}
