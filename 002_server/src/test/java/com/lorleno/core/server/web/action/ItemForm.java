/*
 * Form action for the web tests. The none event answers null. Any other event fills an Item from
 * the posted fields, gives it a new recid, creates it through the item service and writes it back
 * as JSON.
 */
package com.lorleno.core.server.web.action;

import com.lorleno.core.server.service.ServiceFactory;
import com.lorleno.core.server.web.WebPagesTest.IItemService;
import com.lorleno.core.server.web.WebPagesTest.Item;
import com.lorleno.core.server.web.modules.SimpleFormPage;
import com.lorleno.core.server.web.modules.intf.IObjectData;

import java.util.List;

import org.json.JSONObject;

/** /item-form: saves the posted item and answers it as JSON. */
public class ItemForm extends SimpleFormPage<Item> {
	private static final long serialVersionUID = 1L;

	@Override
	protected void onCreate(String id, String recid) {
	}

	@Override
	public void onClick(String eventId, String content) {
		if ("none".equals(eventId)) {
			outResponseMessage(null);
			return;
		}
		Item item = assignment(Item.class);
		item.setRecid();
		try {
			ServiceFactory.instance(IItemService.class).create(item);
		} catch (Exception e) {
			// Wraps the checked exception, since onClick declares none.
			throw new IllegalStateException(e);
		}
		outString(new JSONObject(item).put("grade", String.valueOf(item.getGrade())).toString());
	}

	@Override
	public List<IObjectData<?>> addIObjectData() {
		return null;
	}
}
