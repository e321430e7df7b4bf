/*
 * Base form action that either renders a form page or handles a form-button request. execute picks
 * the path from the web_request_type parameter. A form request goes to onClick and returns none,
 * while anything else goes to onCreate and returns success, which the Results annotation maps to
 * formpage.jsp. Subclasses fill in items, title and buttons during those callbacks.
 */
package com.lorleno.core.server.web.modules.form;

import com.lorleno.core.server.web.Page;
import com.lorleno.core.server.web.WebConstant;
import com.lorleno.core.server.web.modules.button.IButton;
import com.lorleno.core.utils.plain.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts2.convention.annotation.Result;
import org.apache.struts2.convention.annotation.Results;

@Results({@Result(name = "success", location = "/manager/modules/formpage.jsp") })
public abstract class FormPage extends Page {
	private static final long serialVersionUID = 2543780753978976393L;

	private final List<IFormItem> list = new ArrayList<IFormItem>();

	private String title;

	private final List<IButton> buttons = new ArrayList<IButton>();

	public final String execute() {
		// The literal text undefined is treated as no row and becomes an empty string before
		// either callback sees it.
		if("undefined".equals(this.getRecid())) 
			this.setRecid("");
		final String buttonId = super.getRequestParam("buttonId");
		String requestType = super.getRequestParam("web_request_type");
		// Any other value, including a missing one, falls through to the create path.
		if (StringUtils.isNotEmpty(requestType, true) && WebConstant.REQUEST_TYPE_FORM.equals(requestType)) {
			onClick(buttonId,this.recid);
			return "none";
			
		} else {
			onCreate(buttonId,this.recid);
			return "success";
		}
	}
	
	/**
	 * 
	 *  页面创建时调用
	 * @param id 按钮ID
	 * @param recid 行ID
	 */
	protected abstract void onCreate(String id,String recid);
	

	/**
	 * 初始化表单对象
	 */
	public final void setItems(final List<IFormItem> list) {
		// Appends rather than replaces, so two calls keep the items of both lists.
		this.list.addAll(list);
	}

	/**
	 * 添加按钮
	 */
	public final void addButton(final IButton button) {
		this.buttons.add(button);
	}

	public List<IFormItem> getList() {
		return list;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	@Override
	public List<IButton> getButtons() {
		return buttons;
	}
	/**
	 * 列表行RECID参数
	 */
	private String recid;

	public String getRecid() {
		return recid;
	}

	public void setRecid(String recid) {
		this.recid = recid;
	}


}
