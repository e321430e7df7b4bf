/*
 * Tree page for Item whose nodes come from the inherited tree service, asked for every node of the
 * page's entity class.
 */
package com.lorleno.core.server.web.action;

import com.lorleno.core.server.web.WebPagesTest.Item;
import com.lorleno.core.server.web.modules.SimpleTree;
import com.lorleno.core.server.web.modules.tree.ITreeItem;

/** /item-tree */
public class ItemTree extends SimpleTree<Item> {
	private static final long serialVersionUID = 1L;

	@Override
	protected ITreeItem[] makeTree() {
		return simpleTreeService.getAllTreeNode(getTClass());
	}
}
