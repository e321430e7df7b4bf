/*
 * Base Struts2 action for list pages whose rows come from an IListData supplied by subclasses. A
 * normal request runs onCreate, loads the list data, records the data URL and renders the listpage
 * JSP. A request whose web_request_type equals the server request type goes to onClick instead and
 * writes its own response. There the paging_search event builds a PagingKey from request
 * parameters and writes a JSON rows/total object, while any other event is passed to onClick2 and
 * its message is written out.
 */
package com.lorleno.core.server.web.modules.list;

import com.lorleno.core.server.web.Page;
import com.lorleno.core.server.web.WebConstant;
import com.lorleno.core.server.web.modules.button.IButton;
import com.lorleno.core.server.web.modules.button.IListOperationButton;
import com.lorleno.core.server.web.modules.list.impl.PagingKey;
import com.lorleno.core.server.web.modules.list.intf.IColumn;
import com.lorleno.core.server.web.modules.list.intf.IListData;
import com.lorleno.core.server.web.modules.message.IResponseMessage;
import com.lorleno.core.server.web.modules.search.ISearchItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.lorleno.core.utils.plain.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.struts2.convention.annotation.Result;
import org.apache.struts2.convention.annotation.Results;

@Results(@Result(name = "success", location = "/manager/modules/listpage.jsp"))
public abstract class ListPage<T> extends Page {

	private static final long serialVersionUID = -3545481206202897901L;
	private String title;
	private final List<IButton> buttons = new ArrayList<IButton>();
	private final List<ISearchItem> searchs = new ArrayList<ISearchItem>();
	private String listDataUrl;
	private IListData<T> listData;
	private String recid;

	public String getRecid() {
		return recid;
	}

	public void setRecid(String recid) {
		this.recid = recid;
	}

	/**
	 * The local recid hides the recid field, so the value passed on comes straight from the
	 * request parameter, not from the field.
	 */
	public final String execute() {
		String typeParam = super.getRequestParam("web_request_type");
		String recid = super.getRequestParam("recid");
		String buttonId = super.getRequestParam("buttonId");
		if (StringUtils.isNotEmpty(typeParam, true) && WebConstant.REQUEST_TYPE_SERVER.equals(typeParam)) {
			onClick(buttonId, recid);
			// Returning none means onClick has already written the output and no view is rendered.
			return "none";
		} else {
			onCreate(buttonId, recid);
			// listData must be set before the JSP calls getListColumn, which dereferences it.
			listData = getListData();
			this.setListDataUrl(getListDataUrl2());
			return "success";
		}
	}

	/**
	 * 当前页面创建时触发
	 */
	protected abstract void onCreate(String event, String recid);

	/**
	 * 执行事件完成返回定制的响应消息
	 */
	protected abstract IResponseMessage onClick2(String event, String recid);

	@Override
	public final void onClick(String event, String recid) {
		// The server branch of execute never sets listData, so it is fetched here before
		// pagingData and outList use it.
		if (StringUtils.isNotEmpty(event, true) && "paging_search".equals(event)) {
			listData = getListData();
			pagingData();
		} else {
			IResponseMessage responseMessage = onClick2(event, recid);
			// A null message from onClick2 means nothing is written back.
			if (responseMessage != null) {
				try {
					super.outResponseMessage(responseMessage);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the columns wrapped in an outer array as one header row, e.g. [[colA,colB]], after
	 * they are sorted by sortNum.
	 */
	public final String getListColumn() {
		IColumn[] columns = listData.getColumns();

		// 先按照sortNum排序
		Arrays.sort(columns, new Comparator<IColumn>() {
			@Override
			public int compare(IColumn o1, IColumn o2) {
				// Sorts ascending: a column with sortNum 1 comes before one with 3.
				return o1.getSortNum() - o2.getSortNum();
			}
		});

		JSONArray ja = null;
		try {
			ja = new JSONArray(columns);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONArray jas = null;
		try {
			jas = new JSONArray();
			jas.put(ja);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jas.toString();
	}

	/**
	 * Writes {"rows":...,"total":...}, or an empty object {} when result is null. With operations,
	 * each row bean becomes a JSONObject with an added operations array from getOperation(obj, 0).
	 */
	protected final void outList(PagingResult<T> result) {
		JSONObject json = new JSONObject();

		if (result != null) {
			try {
				if (listData.hasOperation()) {
					JSONArray ja = new JSONArray();
					for (T obj : result.getList()) {
						JSONObject jo = new JSONObject(obj);
						IListOperationButton[] list = listData.getOperation(obj, 0);
						jo.put("operations", list);
						ja.put(jo);
					}

					json.put("rows", ja);
				} else {
					json.put("rows", result.getList());
				}
				json.put("total", result.getTotal());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		outString(json.toString());
	}

	/***
	 * 服务器端用来支持简单查询分页
	 */
	public void pagingData() {
		PagingKey pagingkey = new PagingKey();

		pagingkey.setOrder(super.getRequestParam("order"));
		String page = super.getRequestParam("page");
		// A missing page or "0" falls back to page 1; page=3 stays 3.
		page = page == null || "0".equals(page.trim()) ? "1" : page;
		pagingkey.setPage(Integer.parseInt(page));

		// rows has no default, so a missing or non-numeric value makes parseInt throw
		// NumberFormatException.
		pagingkey.setRows(Integer.parseInt(super.getRequestParam("rows")));
		pagingkey.setSort(super.getRequestParam("sort"));
		pagingkey.setQueryKey(super.getRequestParam("queryKey"));

		outList(listData.getDatas(pagingkey));
	}

	/**
	 * Appends every button in the list, ignores null or empty lists, and returns this for
	 * chaining.
	 */
	protected final ListPage<T> addButton(List<IButton> buttonList) {
		if (buttonList != null && !buttonList.isEmpty()) {
			buttons.addAll(buttonList);
		}

		return this;
	}

	protected final ListPage<T> addSearchItem(List<ISearchItem> searchList) {
		if (searchList != null && !searchList.isEmpty()) {
			searchs.addAll(searchList);
		}

		return this;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public List<IButton> getButtons() {
		return buttons;
	}

	public List<ISearchItem> getSearchs() {
		return searchs;
	}

	public String getListDataUrl() {
		return listDataUrl;
	}

	public void setListDataUrl(String listDataUrl) {
		this.listDataUrl = listDataUrl;
	}

	protected abstract IListData<T> getListData();

	/**
	 * The default data URL is the servlet path of the current request. Subclasses can override it
	 * to point elsewhere.
	 */
	protected String getListDataUrl2() {
		return super.getRequest().getServletPath();
	}
}
