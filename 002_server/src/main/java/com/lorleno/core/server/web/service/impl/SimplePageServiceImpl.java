/*
 * Rewrites, in place, fields of each row in a page that hold a record id, replacing each one with
 * a value read from another table. A column whose special value has the form "table$field" marks
 * such a field. The row's field with the column's name is read by reflection and turned into bytes
 * with UUIDUtils. Those bytes are looked up with "where recid = ?", and the text found is written
 * back into the same field. Each lookup borrows its own connection from DBPool and closes it. The
 * rows are returned as an array typed to clazz.
 */
package com.lorleno.core.server.web.service.impl;

import com.lorleno.core.server.db.DBPool;
import com.lorleno.core.server.web.PageUtil;
import com.lorleno.core.server.web.modules.list.impl.Column;
import com.lorleno.core.server.web.modules.list.intf.IColumn;
import com.lorleno.core.server.web.service.ISimplePageService;
import com.lorleno.core.utils.plain.StringUtils;
import com.lorleno.core.utils.plain.UUIDUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 分页业务
 * 
 */
public class SimplePageServiceImpl implements ISimplePageService {
	
	/**
	 * 转换recid
	 * @param clazz
	 * @param pagingResultList
	 * @param columns
	 * @return
	 */
	@Override
	public <T> T[] changePagingResultRecidField(Class<T> clazz,
			List<T> pagingResultList, List<IColumn> columns) {
		Object[] result = null;
		PageUtil putil = new PageUtil();
		
		// This needs at least one character on each side of a "$", so "user$name" matches but
		// "$name" does not.
		String regEx = ".+\\$.+";
		
		// A null or empty list ends as a zero-length array of clazz.
		if(pagingResultList == null || pagingResultList.isEmpty()){
			//查询结果为空
			pagingResultList = new ArrayList<T>();
		}else{
			//开始遍历转换
			for (T t : pagingResultList) {
				
				// With no columns every row is returned unchanged.
				if(columns == null || columns.isEmpty()){
					//为空
					columns = new ArrayList<IColumn>();
				}else{
					for (IColumn c : columns) {
						Column col = (Column)c;
						//查询特殊类型
						String special = c.getSpecialValue();
						
						if(StringUtils.isNotEmpty(special, true) && putil.regexUtil(regEx, special)){
							//需要转换recid，格式为 表名$字段名
							String[] s = special.split("\\$", 2);
							String table = s[0];
							String fieldName = s[1];
							
							//获取需要转换的字段名
							Field field = null;
							Connection connection = null;
							PreparedStatement ps = null;
							ResultSet rs = null;
							
							//需要转换的值
							Object objValue = null;
							String sql = "";
							try {
								// getDeclaredField searches only the row's own class, so a field
								// inherited from a superclass raises NoSuchFieldException, which
								// is printed, and that column is skipped.
								field = t.getClass().getDeclaredField(col.getField());  
								field.setAccessible(true);
								//获取原始值
								objValue = field.get(t);
								
								byte[] f = null;
								// A null field value gets no lookup and stays null.
								if(objValue != null){
									f = UUIDUtils.getBytes(objValue.toString());
								}
								
								if(f != null){
									// For special value "user$name" this builds "select name from
									// user where recid = ?".
									sql = new StringBuilder("select ").append(fieldName).append(" from ").append(table).append(" ").append("where recid = ?").toString();
									connection = DBPool.getInstance().getConnection();
									ps = connection.prepareStatement(sql);
									ps.setBytes(1, f);
									rs = ps.executeQuery();
									// The field must hold a String for this cast; if no row
									// matches, the original value is written back unchanged.
									String fieldValue = (String)field.get(t);
									// Only the first matching row is used.
									if(rs.next()){
										fieldValue = rs.getString(1);
									}
									//重新赋值
									field.set(t, fieldValue);
								}
								
							} catch (NoSuchFieldException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (SQLException e) {
								e.printStackTrace();
							}finally{
								// Result set, statement and connection are closed in reverse order
								// of opening, each in its own try, so one failed close does not
								// skip the others.
								if(rs != null){
									try {
										rs.close();
									} catch (SQLException e1) {
										e1.printStackTrace();
									}
								}
								if(ps != null){
									try {
										ps.close();
									} catch (SQLException e1) {
										e1.printStackTrace();
									}
								}
								if(connection != null){
									try {
										connection.close();
									} catch (SQLException e1) {
										e1.printStackTrace();
									}
								}
							}
						}else{
							//不需要转换特殊类型
						}
					}
				}
				
			}
		}
		//处理完成，返回结果
		return pagingResultList.toArray((T[]) Array.newInstance(clazz, pagingResultList.size()));
	}

}
