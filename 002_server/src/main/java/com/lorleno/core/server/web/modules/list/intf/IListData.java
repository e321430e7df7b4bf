/*
 * Supplies a list page's columns and the paged rows for a key, plus optional per-row operation
 * buttons. ListPage checks hasOperation before calling getOperation.
 */
package com.lorleno.core.server.web.modules.list.intf;

import com.lorleno.core.server.web.modules.button.IListOperationButton;
import com.lorleno.core.server.web.modules.list.PagingResult;

public interface IListData<T> {
	public IColumn[] getColumns();

	public PagingResult<T> getDatas(IPagingKey pagingKey);
	
	public boolean hasOperation();
	
	public IColumn getOperationColumn();

	public IListOperationButton[] getOperation(T obj, int index);
}
