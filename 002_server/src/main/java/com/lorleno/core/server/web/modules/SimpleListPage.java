/*
 * Drives a paged, searchable list whose columns, query and search box all come from the entity
 * type T named by the subclass. getColumns reads PageColumn annotations from T and appends an
 * operation column when hasOperation is true. getDatas turns the paging key into a WHERE fragment
 * with positional parameters via makePrivateKey, runs it through IPagingService for T, then lets
 * ISimplePageService rewrite special columns. onCreate registers the search items and the
 * subclass's buttons; the item names searchs, startDate and endDate are the keys that
 * makePrivateKey reads back.
 */
package com.lorleno.core.server.web.modules;

import com.lorleno.core.page.PageColumn;
import com.lorleno.core.server.service.ServiceFactory;
import com.lorleno.core.server.web.modules.button.IButton;
import com.lorleno.core.server.web.modules.list.ListPage;
import com.lorleno.core.server.web.modules.list.PagingResult;
import com.lorleno.core.server.web.modules.list.PrivateKey;
import com.lorleno.core.server.web.modules.list.SearchObj;
import com.lorleno.core.server.web.modules.list.impl.Column;
import com.lorleno.core.server.web.modules.list.intf.IColumn;
import com.lorleno.core.server.web.modules.list.intf.IListData;
import com.lorleno.core.server.web.modules.list.intf.IPagingKey;
import com.lorleno.core.server.web.modules.search.ISearchItem;
import com.lorleno.core.server.web.modules.search.impl.DateTimeSearchItemType;
import com.lorleno.core.server.web.modules.search.impl.SearchItem;
import com.lorleno.core.server.web.modules.search.impl.TextSearchItemType;
import com.lorleno.core.server.web.service.IPagingService;
import com.lorleno.core.server.web.service.ISimplePageService;
import com.lorleno.core.utils.TypeArgFinder;
import com.lorleno.core.utils.plain.BeanUtils;
import com.lorleno.core.utils.plain.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The page is its own list data source: getListData returns this, so getColumns and getDatas are
 * what the list calls.
 */
public abstract class SimpleListPage<T> extends ListPage<T> implements
		IListData<T> {

	private static final long serialVersionUID = 820968055709110779L;

	/**
	 * 
	 * 根据c的属性以及属性的column注解生成各个列 根据当前c的字段名称以及column text生成
	 * 
	 * @param master
	 *            实体数据就具体设置
	 * @return
	 */
	protected List<IColumn> makeColumn(Class<T> master) {

		// Columns keep field order here; sortNum is only copied onto each column.
		List<IColumn> list = new ArrayList<IColumn>();

		Field[] fields = BeanUtils.getAllFields_Cache(master);
		for (Field f : fields) {
			PageColumn column = f.getAnnotation(PageColumn.class);
			if (column != null) {
				Column col = new Column();
				col.setTitle(column.title());
				// A blank field() binds the column to the Java field's name.
				col.setField(StringUtils.isEmpty(column.field(), true) ? f.getName() : column.field());
				col.setWidth(column.width());
				col.setSortable(column.sortable());
				col.setSortNum(column.sortNum());
				col.setSpecialValue(column.specialValue());
				// A blank formatter is not set, so the Column keeps its own default.
				if (StringUtils.isNotEmpty(column.formatter(), true)) {
					col.setFormatter(column.formatter());
				}
				list.add(col);
			}
		}
		return list;
	}
	
	@Override
	public IColumn getOperationColumn(){
		// Its sortNum of 100000 puts it after any column with a smaller sortNum wherever columns
		// are ordered by that value.
		Column c=new Column();
		c.setField("operations");
		c.setTitle("操作");
		c.setWidth(150);
		c.setSortNum(100000);
		c.setFormatter("formatHandle");
		return  c;
	}

	@Override
	public IColumn[] getColumns() {
		// The columns are rebuilt from annotations on every call, including the call made inside
		// getDatas.
		List<IColumn> list = makeColumn(this.getTClass());
		
		if(hasOperation()){
			list.add(this.getOperationColumn());
		}
		return list.toArray(new IColumn[list.size()]);
	}

	protected Class<T> getTClass() {
		// Resolves type argument 0 of SimpleListPage as the concrete subclass declares it, so T
		// must be fixed by a subclass for this to find a class.
		return TypeArgFinder.find(this.getClass(), SimpleListPage.class, 0);
	}

	@SuppressWarnings("rawtypes")
	protected PrivateKey makePrivateKey(IPagingKey pagingKey) {
		// The fragment always ends in "1=1", so every earlier clause can end with "and". Params
		// are added in the same order as the '?' marks. Example: searchField {"name","code.="},
		// searchs "ab" and no dates give "( name like ? or code = ? ) and createDate >= ? and
		// createDate <= ? and 1=1" with params ["ab%", "ab", 0, "9999-12-31 23:59:59"].
		PrivateKey key = new PrivateKey(pagingKey);

		List<Object> params = new ArrayList<Object>();
		StringBuffer sbSql = new StringBuffer(32);

		// Text and date clauses are built only when a queryKey is set; otherwise only "1=1" and
		// any default conditions apply.
		if (StringUtils.isNotEmpty(pagingKey.getQueryKey(), true)) {
			// 设定queryKey后，筛选以searchs为key的内容为模糊搜索字段
			String[] searchField = getSearchField();

			if (searchField != null && searchField.length != 0
					&& StringUtils.isNotEmpty(pagingKey.getSearchParam("searchs"), true)) {
				// 设定模糊搜索字段后
				String searchs = pagingKey.getSearchParam("searchs").trim();
				sbSql.append(" ( ");
				String operator = "like";// 查询条件
				String field = null;

				for (int i = 0; i < searchField.length; i++) {
					// A search field may carry its operator after the last dot, e.g. "code.="
					// gives "code = ?". A blank suffix, or none, falls back to "like".
					int index = searchField[i].lastIndexOf(".");
					// The index must be above 0, so a name starting with its only dot, such as
					// ".x", is used whole as the field, with "like".
					if (index > 0) {
						operator = searchField[i].substring(index + 1);
						field = searchField[i].substring(0, index);
						if (StringUtils.isEmpty(operator , true))
							operator = "like";
					} else {
						field = searchField[i];
						operator = "like";
					}
					// Only a trailing % is added, so "like" here is a prefix match: "ab" matches
					// "abc" but not "cab".
					if ("like".equals(operator.trim())) {
						searchs = pagingKey.getSearchParam("searchs").trim()
								+ "%";
					} else {
						searchs = pagingKey.getSearchParam("searchs").trim();
					}
					sbSql.append(field + " " + operator + " ? ");
					// " or " goes between fields only, so no "or" is left after the last field.
					if (searchField.length > i + 1)
						sbSql.append(" or ");
					params.add(searchs);
				}
				// The or-group is closed and joined by "and" to the date clause that follows.
				sbSql.append(" ) and  ");
			}

			String startDate = pagingKey.getSearchParam("startDate");
			String endDate = pagingKey.getSearchParam("endDate");

			// Both bounds are always bound. A missing bound becomes 0 or "9999-12-31 23:59:59", the
			// largest datetime the database compares, which leaves that side of the range open.
			sbSql.append(" createDate >= ? and createDate <= ? and ");

			// 没有查询开始日期和结束日期，则加入默认时间
			if (StringUtils.isEmpty(startDate, true)
					&& StringUtils.isEmpty(endDate, true)) {
				params.add(0);
				params.add("9999-12-31 23:59:59");
			} else if (StringUtils.isEmpty(startDate, true)
					&& StringUtils.isNotEmpty(endDate, true)) {
				params.add(0);
				params.add(endDate);
			} else if (StringUtils.isNotEmpty(startDate, true)
					&& StringUtils.isEmpty(endDate, true)) {
				params.add(startDate);
				params.add("9999-12-31 23:59:59");
			} else if (StringUtils.isNotEmpty(startDate, true)
					&& StringUtils.isNotEmpty(endDate, true)) {
				params.add(startDate);
				params.add(endDate);
			}

		}

		// Closes the trailing "and" and keeps the fragment valid when no other clause was added.
		sbSql.append(" 1=1 ");

		if (hasDefaultSearch()) {

			SearchObj[] defaultSearchs = this.getDefaultSearch();

			if (defaultSearchs != null && defaultSearchs.length > 0) {

				// 存在默认搜索，将默认搜索条件拼接上
				for (SearchObj so : defaultSearchs) {
					// The operator is placed directly before the '?', e.g. field "status" with
					// operator "=" gives "and status =? ".
					sbSql.append("and " + so.getField() + " " + so.getOperator()
							+ "? ");
					params.add(so.getContent());
				}
			}
		}

		// The params list must stay aligned with the '?' order in the SQL built above.
		key.setParams(params);// 把参数放进去
		key.setSql(sbSql.toString());// 把sql语句放进去

		return key;
	}

	@Override
	@SuppressWarnings("static-access")
	public PagingResult<T> getDatas(IPagingKey pagingKey) {
		IPagingService service = ServiceFactory
				.instance(IPagingService.class);
		
		PrivateKey key = makePrivateKey(pagingKey);

		// The query runs against T's class, using the SQL fragment and params that makePrivateKey
		// put in the key.
		PagingResult<T> pagingResult = service.pagingQuery(getTClass(), key);

		// Columns with a "table$field" specialValue show that field of the row their value names.
		ServiceFactory.instance(ISimplePageService.class).changePagingResultRecidField(getTClass(),
				pagingResult.getList(), Arrays.asList(getColumns()));

		return pagingResult;
	}

	/**
	 * 获取进行模糊搜索的字段
	 * 
	 * @return
	 */
	protected abstract String[] getSearchField();

	/**
	 * 判断是否存在查询的默认条件
	 * 
	 * @return
	 */
	protected abstract boolean hasDefaultSearch();

	/**
	 * 默认情况下的查询条件
	 * 
	 * @return
	 */
	protected abstract SearchObj[] getDefaultSearch();

	/**
	 * 定义模糊搜索项
	 * 
	 * @return
	 */
	protected List<ISearchItem> makeSearch() {
		
		// These item names must match the keys that makePrivateKey reads with getSearchParam.
		List<ISearchItem> list =new ArrayList<ISearchItem>();

		SearchItem searchs = new SearchItem();
		searchs.setPrompt(getSearchPrompt());
		searchs.setName("searchs");
		searchs.setSearchItemType(new TextSearchItemType());

		list.add(searchs);

		SearchItem startDate = new SearchItem();
		startDate.setPrompt("请输入开始时间");
		startDate.setSearchItemType(new DateTimeSearchItemType());
		startDate.setName("startDate");
		list.add(startDate);
		SearchItem endDate = new SearchItem();
		endDate.setPrompt("请输入结束时间");
		endDate.setSearchItemType(new DateTimeSearchItemType());
		endDate.setName("endDate");
		list.add(endDate);

		return list;
	}

	protected abstract String getSearchPrompt();

	protected abstract List<IButton> makeButton();

	@Override
	protected void onCreate(String buttonId, String recid) {
		// buttonId and recid are not used; each call adds the search items and buttons again.
		this.addSearchItem(this.makeSearch());
		this.addButton(this.makeButton());
	}

	@Override
	protected IListData<T> getListData() {
		return this;
	}

}
