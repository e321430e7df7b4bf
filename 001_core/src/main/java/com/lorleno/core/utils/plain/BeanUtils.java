/*
 * Converts between objects by reflection in two ways. An instance method copies same-name,
 * same-type field values from one bean to another, skipping any target field that a registered
 * ToFilter rejects. The static copy turns an entity into a ModBean of ModColumn entries, built by
 * Copy with getFieldType, or turns a ModBean back into an entity of the given class. Filters live
 * on the instance, so callers chain getInstance(), addFilter(...) and then to(from, to). The
 * static methods never see them.
 */
package com.lorleno.core.utils.plain;

import com.lorleno.core.orm.DBColumn;
import com.lorleno.core.orm.exception.ORMException;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * java bean 相关的工具类
 */
public final class BeanUtils {
	private BeanUtils(){}
	public static BeanUtils getInstance(){
		return new BeanUtils();
	}
	
	/**具备缓存的获得所有字段*/
	private final static Map<Class<?>, Field[]> map = new HashMap<Class<?>, Field[]>();
	/**
	 * The first call for a class computes its fields under the map lock. Every later caller gets
	 * the same cached array instance back.
	 */
	public static Field[] getAllFields_Cache(Class<?> clazz){
		synchronized (map) {
			if(!map.containsKey(clazz)){
				map.put(clazz, getAllFields(clazz));
			}
			return map.get(clazz);
		}
	}
	public static Field[] getAllFields(Class<?> clazz){
		List<Field> list = new ArrayList<Field>();
		// Collects declared fields from the class up to, but not including, Object, subclass
		// fields first, so private superclass fields are included.
		while(clazz != Object.class){
			list.addAll(Arrays.asList(clazz.getDeclaredFields()));
			clazz = clazz.getSuperclass();
		}
		return list.toArray(new Field[list.size()]);
	}
	
	/**
	 * Only to() reads these filters, in the order they were added.
	 */
	private final List<ToFilter> filters = new ArrayList<BeanUtils.ToFilter>();
	
	public BeanUtils addFilter(ToFilter filter){
		this.filters.add(filter);
		return this;
	}
	/**删除一个过滤器*/
	public void removeFilter(ToFilter filter){
		this.filters.remove(filter);
	}
	/**清除所有的过滤器*/
	public void clear(){
		this.filters.clear();
	}
	/**把一个bean中的所有相同字段的信息值设置到另一个bean中*/
	public void to(Object from, Object to){
		Field[] fs = getAllFields(from.getClass()), ts = getAllFields(to.getClass());
		// The labelled block lets a filter that returns true for any source field abandon this
		// target field entirely and move on to the next one. A filter that throws is ignored for
		// that pair.
		for(Field t:ts) search:{
			for(Field f:fs){
				for(ToFilter filter:filters)
					try {
						if(filter.filter(f, t))
							break search;
					} catch (Throwable e) {
						// 过滤器出错时忽略该过滤器
					}
				// Names and declared types must match exactly, so an int field is never filled
				// from an Integer field.
				if(t.getName().equals(f.getName()))
				if(t.getType().equals(f.getType())){
					t.setAccessible(true);
					f.setAccessible(true);
					try {
						t.set(to, f.get(from));
					} catch (Exception e) {
						Log.getLog(getClass()).e(e);
						// Leaves only the source-field loop for this target field; the remaining
						// target fields are still processed.
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Returns true to keep target field t from being written from source field f. Any exception it
	 * throws counts as false.
	 */
	public static interface ToFilter{
		public boolean filter(Field f, Field t) throws Throwable;
	}
	
	/**
	 * copy一个对象为实体类的值
	 * @param bean entity类的实例或包装类的实例
	 * @param entityClass  entity类的class
	 * 
	 */
	@SuppressWarnings("unchecked")
	public static <T> T  copy(Object bean, Class<?> entityClass) throws ORMException {
		
		// A null bean yields null in both directions.
		if(bean != null) {
			// 创建一个包装对象
			ModBean modiBean = new ModBean();
			// 如果bean是包装对象
			if(bean instanceof ModBean){
				// 把参数转为包装对象
				modiBean = (ModBean) bean;
				ModColumn mc;
				// 获得包装对象的所有字段
				List<ModColumn> mcList = modiBean.getModiColumns();
				// 创建实体类对象
				Object obj = null;
				
				try {
					
					// Needs a no-arg constructor. If instantiation fails, the trace is printed and
					// null is returned. If a later set fails, the partly filled object is
					// returned.
					obj = entityClass.newInstance();
					// 循环包装对象的字段集合
					for(int i = 0; i < mcList.size(); i ++){
						mc = mcList.get(i);
						// 循环实体类对象
						for(Field field : entityClass.getDeclaredFields()){
							// 设置可以修改final的辅助属性
							field.setAccessible(true);
							if(mc.getName().equals(field.getName())){
								System.out.println(field.getName());
								// 如果是主键
								if(field.getAnnotation(DBColumn.class) != null && (field.getAnnotation(DBColumn.class).primaryId() || field.getAnnotation(DBColumn.class).id())){
									// 获得主键的类型，按类型赋值
									if(field.getType().isAssignableFrom(String.class)){
										field.set(obj, UUIDUtils.getUUID((byte[])mc.getValue()).toString());
									}
									else if(field.getType().isAssignableFrom(UUID.class)){
										field.set(obj, UUIDUtils.getUUID((byte[])mc.getValue()));
									}
									else{
										throw new ORMException("类型映射错误，不支持此类型");
									}
								}else {
									System.out.println(mc.getType().toString().toLowerCase());
									// A DATE column carries a Timestamp and is stored as epoch
									// milliseconds. This matches getFieldType, which maps a
									// date-annotated long field to DATE.
									if(mc.getType().toString().toLowerCase().equals("date")) {
										field.set(obj, ((Timestamp) mc.getValue()).getTime());
									} else {
										field.set(obj, mc.getValue());
									}
								}
							}
						}
					}
				} catch (InstantiationException e) {
					
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					
					e.printStackTrace();
				}
				return (T)obj;
			}
			// 获得bean的class
			Class<?> c = bean.getClass();
			
			// Entity to ModBean: each declared field becomes one ModColumn. An unsupported field
			// type raises ORMException out of copy, because only the two reflection exceptions are
			// caught here.
			Field[] beanFields = c.getDeclaredFields();
			
			for(int i = 0; i < beanFields.length; i ++) {
				// 获得字段
				Field field = beanFields[i];
				field.setAccessible(true);
				try {
					Copy(beanFields[i], modiBean, bean);
				} catch (IllegalArgumentException e) {
					
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					
					e.printStackTrace();
				}
			}
			return (T)modiBean;
		}
		return null;
		
	}
	
	/**
	 * 把字段信息copy到包装类
	 * */
	private static void Copy(Field field, ModBean modiBean, Object bean) throws IllegalArgumentException, IllegalAccessException, ORMException {
		ModColumn modiColumn = new ModColumn();
		// Either the id or the primaryId flag marks the column as a key.
		if(field.getAnnotation(DBColumn.class) != null && (field.getAnnotation(DBColumn.class).id() || field.getAnnotation(DBColumn.class).primaryId())){
			modiColumn.setPaimaryId(true);
		}
		modiColumn.setName(field.getName());
		FieldType type = getFieldType(field);
		modiColumn.setType(type);
		modiColumn.setValue(field.get(bean));
		modiBean.addColumn(modiColumn);
		
	}
	
	/**
	 * 通过字段得到类型
	 * */
	public static FieldType getFieldType(Field field) throws ORMException{
		// Matching is by substring of the upper-cased Class.toString(), checked in this order. For
		// example, "class java.lang.Integer" becomes "CLASS JAVA.LANG.INTEGER", which contains
		// INT. A byte[] ("CLASS [B") matches nothing and throws.
		String name = field.getType().toString().toUpperCase();
		if(name.contains("INT"))
			return FieldType.INT;
		else if(name.contains("SHORT"))
			return FieldType.SHORT;
		else if(name.contains("LONG")) {
			// A long or Long field becomes DATE only when its DBColumn sets date().
			if(field.getAnnotation(DBColumn.class) != null && field.getAnnotation(DBColumn.class).date()) {
				return FieldType.DATE;
			}
			return FieldType.LONG;
		} else if(name.contains("DOUBLE"))
			return FieldType.DOUBLE;
		else if(name.contains("FLOAT"))
			return FieldType.FLOAT;
		else if(name.contains("STRING"))
			return FieldType.STRING;
		else if(name.contains("UUID"))
			return FieldType.UUID;
		else
			throw new ORMException("类型映射错误，不支持此类型");
	}
	/**
	 * 转换成包装类
	 * */
	public static ModBean getModiBean(Object entityObject) throws ORMException {
		// Passing null for the class is fine for an entity, because the entity-to-ModBean branch
		// never reads entityClass.
		return copy(entityObject, null);
	}
	
}
