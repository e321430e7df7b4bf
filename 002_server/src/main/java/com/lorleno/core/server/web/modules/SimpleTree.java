/*
 * Renders a tree page as JSON. OnCreate2 takes the subclass's makeTree items, serializes them as a
 * JSON array and removes the "class" attribute from each element through PageUtil before writing
 * the text out. A null or empty result writes nothing. The deprecated OnCreate(String) does
 * nothing, and onDrop only prints its arguments.
 */
package com.lorleno.core.server.web.modules;

import com.lorleno.core.server.service.ServiceFactory;
import com.lorleno.core.server.web.PageUtil;
import com.lorleno.core.server.web.modules.tree.ITreeItem;
import com.lorleno.core.server.web.modules.tree.Tree;
import com.lorleno.core.server.web.service.ISimpleTreeService;
import com.lorleno.core.utils.TypeArgFinder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public abstract class SimpleTree<T> extends Tree {

	private static final long serialVersionUID = -9110405008800965602L;

	/**
	 * Looked up once per instance and open to subclasses for building tree items.
	 */
	protected ISimpleTreeService simpleTreeService = ServiceFactory
			.instance(ISimpleTreeService.class);

	@Override
	@Deprecated
	public void OnCreate(String id) {
	}

	@Override
	public void OnCreate2() {

		ITreeItem[] tis = makeTree();

		if (tis == null || tis.length <= 0) {
			return;
		} else {

			JSONArray ja = new JSONArray(Arrays.asList(tis));

			PageUtil pu = new PageUtil();
			for (int i = 0; i < ja.length(); i++) {
				try {
					JSONObject jo = (JSONObject) ja.get(i);
					pu.removeAttr(jo, "class");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// If reading an element fails, the error is printed and that element keeps its
			// attributes; the array is still written.
			super.outString(ja.toString());
		}
	}

	/**
	 * 定义树对象
	 * 
	 * @return
	 */
	protected abstract ITreeItem[] makeTree();

	protected Class<T> getTClass() {
		return TypeArgFinder.find(this.getClass(), SimpleTree.class, 0);
	}
	
	@Override
	public void onDrop(String targetId, String sourceId, String point) {
		System.out.println(targetId +"  "+point+ "  "+ sourceId);
	}

}
