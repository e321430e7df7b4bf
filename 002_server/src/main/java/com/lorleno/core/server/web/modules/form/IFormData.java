/*
 * Pairs a form title with its list of form items.
 */
package com.lorleno.core.server.web.modules.form;

import java.util.List;

public interface IFormData {
	public String getTitle();
	
	public List<IFormItem> getItems();
}
