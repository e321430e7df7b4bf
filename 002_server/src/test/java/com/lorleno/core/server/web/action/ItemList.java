/*
 * List page for Item whose search fields and default conditions come from public static fields, so
 * a test can change how searches are built without another page class. Every other hook returns
 * null or false.
 */
package com.lorleno.core.server.web.action;

import com.lorleno.core.server.web.WebPagesTest.Item;
import com.lorleno.core.server.web.modules.SimpleListPage;
import com.lorleno.core.server.web.modules.button.IButton;
import com.lorleno.core.server.web.modules.button.IListOperationButton;
import com.lorleno.core.server.web.modules.list.SearchObj;
import com.lorleno.core.server.web.modules.message.IResponseMessage;

import java.util.List;

/** /item-list, found by the convention plugin. */
public class ItemList extends SimpleListPage<Item> {
	private static final long serialVersionUID = 1L;

	/** The fields searched; a test may name others. */
	public static String[] searchField = { "title" };

	@Override
	protected String[] getSearchField() {
		// Returns the shared static array, so a change made by one test holds for every request
		// until that test resets it.
		return searchField;
	}

	/** The default conditions; a test may set some. */
	public static SearchObj[] defaultSearch;

	@Override
	protected boolean hasDefaultSearch() {
		// Default search is on only while a test has set defaultSearch; null turns it off.
		return defaultSearch != null;
	}

	@Override
	protected SearchObj[] getDefaultSearch() {
		return defaultSearch;
	}

	@Override
	protected String getSearchPrompt() {
		return null;
	}

	@Override
	protected List<IButton> makeButton() {
		return null;
	}

	@Override
	protected IResponseMessage onClick2(String event, String recid) {
		return null;
	}

	@Override
	public boolean hasOperation() {
		return false;
	}

	@Override
	public IListOperationButton[] getOperation(Item obj, int index) {
		return null;
	}
}
