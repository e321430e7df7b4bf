package com.lorleno.core.server.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.lorleno.core.orm.DBColumn;
import com.lorleno.core.orm.DBTable;
import com.lorleno.core.orm.SimpleORMBean;
import com.lorleno.core.page.PageColumn;
import com.lorleno.core.server.db.DBPool;
import com.lorleno.core.server.db.orm.ORMFactory;
import com.lorleno.core.server.service.ServiceFactory;
import com.lorleno.core.server.service.SimpleService2;
import com.lorleno.core.server.web.action.ItemList;
import com.lorleno.core.server.web.annotation.PageForm;
import com.lorleno.core.server.web.annotation.PageFormItem;
import com.lorleno.core.server.web.modules.list.SearchObj;
import com.lorleno.core.server.web.modules.tree.ITreeItem;
import com.lorleno.core.server.web.service.ISimpleTreeService;
import com.lorleno.core.service.ISimpleService;
import com.lorleno.core.service.Publish;
import com.lorleno.core.service.Service;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.EnumSet;
import java.util.List;
import java.util.Scanner;

import javax.servlet.DispatcherType;

import org.apache.struts2.dispatcher.filter.StrutsPrepareAndExecuteFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The list, form and tree pages of package action, found by the convention plugin under the
 * Struts filter in Jetty, in the package "base" of struts-plugin.xml.
 */
public class WebPagesTest {

	@DBTable(name = "web_page_item")
	@PageForm(name = "测试项")
	public static class Item extends SimpleORMBean implements ITreeItem {
		private static final long serialVersionUID = 1L;
		@PageColumn(title = "标题", sortable = true)
		@PageFormItem(label = "标题")
		private String title;
		@PageFormItem(label = "数量")
		private Long amount;
		@PageFormItem(label = "价格")
		private Double price;
		@PageFormItem(label = "步")
		private short step;
		@DBColumn(mapping = false)
		@PageFormItem(label = "标记")
		private char mark;
		@PageColumn(title = "上级", specialValue = "web_page_item$title")
		private String parent;

		public String getTitle() { return title; }
		public Long getAmount() { return amount; }
		public Double getPrice() { return price; }
		public short getStep() { return step; }
		public char getGrade() { return mark; }
		public String getParent() { return parent; }
		@Override public String getId() { return getRecid(); }
		@Override public String getText() { return title; }
		@Override public String getState() { return null; }
		@Override public boolean isChecked() { return false; }
		@Override public Object getAttributes() { return null; }
		@Override public List<ITreeItem> getChildren() { return null; }
		@Override public String getIconCls() { return null; }
		@Override public String getPid() { return parent; }
	}

	@Service(impl = "com.lorleno.core.server.web.WebPagesTest$ItemServiceImpl")
	@Publish
	public interface IItemService extends ISimpleService<Item> {
	}

	public static class ItemServiceImpl extends SimpleService2<Item> implements IItemService {
	}

	private static final String LIST = "/item-list?web_request_type=requestTypeServer&buttonId=paging_search&rows=2";

	private static Server server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addFilter(StrutsPrepareAndExecuteFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(DefaultServlet.class, "/");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Before
	public void clear() throws Exception {
		try (Connection conn = DBPool.getInstance().getConnection()) {
			ORMFactory.instance(conn, Item.class).delete("1=1", new Object[0]);
			conn.commit();
		}
	}

	@Test
	public void formSavesWithTypedBlanksAndTheListShowsIt() throws Exception {
		JSONObject saved = new JSONObject(request("/item-form",
				"web_request_type=requestTypeForm&buttonId=save&title=form&amount=&price=&step=&mark=x", null));
		assertEquals(0L, saved.getLong("amount"));
		assertEquals(0d, saved.getDouble("price"), 0);
		assertEquals(0, saved.getInt("step"));
		assertEquals("x", saved.getString("grade"));

		JSONObject list = new JSONObject(request(LIST, null, null));
		assertEquals(1, list.getInt("total"));
		assertEquals(saved.getString("recid"), list.getJSONArray("rows").getJSONObject(0).getString("recid"));

		String form = "web_request_type=requestTypeForm&buttonId=";
		assertEquals("\u0000", new JSONObject(request("/item-form", form + "save&title=nomark", null)).getString("grade"));
		assertEquals("null", request("/item-form", form + "none", null));
	}

	@Test
	public void listPagesSortsSearchesAndShowsSpecialColumns() throws Exception {
		Item a = create("a", null);
		create("b", a.getRecid());
		create("c", null);

		JSONObject unsorted = new JSONObject(request(LIST, null, null));
		assertEquals(3, unsorted.getInt("total"));
		assertEquals(2, unsorted.getJSONArray("rows").length());

		JSONArray desc = new JSONObject(request(LIST + "&sort=title&order=desc", null, null)).getJSONArray("rows");
		assertEquals("c", desc.getJSONObject(0).getString("title"));
		// parent holds a's recid; the column's "web_page_item$title" shows a's title instead
		assertEquals("a", desc.getJSONObject(1).getString("parent"));
		JSONArray page2 = new JSONObject(request(LIST + "&page=2&sort=title&order=desc", null, null)).getJSONArray("rows");
		assertEquals(1, page2.length());
		assertEquals("a", page2.getJSONObject(0).getString("title"));

		JSONObject found = new JSONObject(request(LIST + "&queryKey=" + URLEncoder.encode("{\"searchs\":\"b\"}", "UTF-8"), null, null));
		assertEquals(1, found.getInt("total"));
		assertEquals("b", found.getJSONArray("rows").getJSONObject(0).getString("title"));
		JSONObject later = new JSONObject(request(LIST + "&queryKey=" + URLEncoder.encode("{\"startDate\":\"9000-01-01 00:00:00\"}", "UTF-8"), null, null));
		assertEquals(0, later.getInt("total"));
	}

	@Test
	public void listSearchesKeepEachCondition() throws Exception {
		Item a = create("ab", null);
		create("b", a.getRecid());
		try {
			// a plain field after one with an operator is a prefix search, an "=" field after it an exact one
			ItemList.searchField = new String[] { "parent.=", "title" };
			assertEquals(1, total("a"));
			ItemList.searchField = new String[] { "title", "parent.=" };
			assertEquals(1, total(a.getRecid()));
			ItemList.defaultSearch = new SearchObj[] { new SearchObj("step", "=", 0), new SearchObj("title", "=", "b") };
			assertEquals(1, total("b"));
		} finally {
			ItemList.searchField = new String[] { "title" };
			ItemList.defaultSearch = null;
		}
	}

	@Test
	public void treeWritesItsNodes() throws Exception {
		Item a = create("a", null);
		Item b = create("b", a.getRecid());

		JSONArray tree = new JSONArray(request("/item-tree", null, null));
		assertEquals(2, tree.length());
		JSONObject node = tree.getJSONObject(0).getString("id").equals(b.getRecid()) ? tree.getJSONObject(0) : tree.getJSONObject(1);
		assertEquals("b", node.getString("text"));
		assertEquals(a.getRecid(), node.getString("pid"));
		assertFalse(node.has("class"));
		// a class without a table gives no nodes
		assertEquals(0, ServiceFactory.instance(ISimpleTreeService.class).getAllTreeNode(Object.class).length);
	}

	@Test
	public void strutsRequestsCarryBothSessions() throws Exception {
		HttpURLConnection first = (HttpURLConnection) new URL(base + "/session-probe").openConnection();
		JSONObject one = new JSONObject(read(first));
		String cookie = first.getHeaderField("Set-Cookie").split(";")[0];
		JSONObject again = new JSONObject(request("/session-probe", null, cookie));
		JSONObject other = new JSONObject(request("/session-probe", null, null));

		assertEquals(one.getString("service"), again.getString("service"));
		assertEquals(one.getString("session"), again.getString("session"));
		assertNotEquals(one.getString("service"), other.getString("service"));
		// session.Session's 30 minutes, in the seconds of the servlet API
		assertEquals(30 * 60, one.getInt("interval"));
	}

	private static Item create(String title, String parent) throws Exception {
		Item item = new Item();
		item.setRecid();
		item.title = title;
		item.parent = parent;
		ServiceFactory.instance(IItemService.class).create(item);
		return item;
	}

	private static int total(String searchs) throws Exception {
		String key = URLEncoder.encode(new JSONObject().put("searchs", searchs).toString(), "UTF-8");
		return new JSONObject(request(LIST + "&queryKey=" + key, null, null)).getInt("total");
	}

	private static String request(String path, String form, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		return read(c);
	}

	private static String read(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}
}
