/*
 * Builds form items from a bean's annotated fields and, going the other way, fills a new bean from
 * request parameters. makeItem reads the class-level PageForm annotation to set the page title. It
 * then turns each PageFormItem-annotated field into a FormItem that carries the annotation
 * settings, option data and the bean's current value, sorted by sortNum. assignment creates an
 * instance with the no-arg constructor and sets each PageFormItem field from the request parameter
 * of the same name, converting the text to the field's type.
 */
package com.lorleno.core.server.web.modules;

import com.lorleno.core.server.web.IFormItemType;
import com.lorleno.core.server.web.ISelectOptionsData;
import com.lorleno.core.server.web.annotation.PageForm;
import com.lorleno.core.server.web.annotation.PageFormItem;
import com.lorleno.core.server.web.modules.exception.WebException;
import com.lorleno.core.server.web.modules.form.FormPage;
import com.lorleno.core.server.web.modules.form.IFormItem;
import com.lorleno.core.server.web.modules.form.impl.FormItem;
import com.lorleno.core.server.web.modules.intf.IObjectData;
import com.lorleno.core.utils.plain.BeanUtils;
import com.lorleno.core.utils.plain.StringUtils;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * T is the bean type whose PageForm and PageFormItem annotations drive both the form building and
 * the request binding.
 */
public abstract class SimpleFormPage<T> extends FormPage {

	private static final long serialVersionUID = 7748699287892224279L;

	/**
	 * 
	 * @param t
	 *            根据t的属性以及属性的form注解生成表单项
	 * @return
	 */
	protected List<IFormItem> makeItem(T t) throws WebException {

		List<IFormItem> items = new ArrayList<IFormItem>();

		// The runtime class of t is used, so a subclass instance is read through its own
		// annotations and fields.
		Class<T> master = (Class<T>) t.getClass();

		PageForm form = master.getAnnotation(PageForm.class);

		// Without a class-level PageForm the build stops before any field is read; otherwise the
		// page title is set here as a side effect.
		if (form == null) {
			throw new WebException("[" + master.getName() + "]" + "实体不能构建form表单");
		} else {
			this.setTitle(form.name());
		}

		// Fields come in the order this helper returns them; the final order of items is decided
		// by the sort at the end.
		Field[] fields = BeanUtils.getAllFields_Cache(master);

		for (Field f : fields) {

			PageFormItem item = f.getAnnotation(PageFormItem.class);

			if (item != null) {

				try {

					FormItem fi = new FormItem();
					fi.setLabel(item.label());
					fi.setRequired(item.required());
					fi.setMultiline(item.multiline());
					fi.setEditAble(item.editAble());
					fi.setErrorHint(item.errorHint());
					fi.setValiReg(item.valiReg());
					fi.setPrompt(item.prompt());
					fi.setType(item.showType());
					fi.setFiledName(f.getName());
					fi.setMultiple(item.multiple());
					fi.setUrl(item.url());
					fi.setSortNum(item.sortNum());

					// Building an option or item type calls newInstance, which needs a concrete
					// class with an accessible no-arg constructor. An interface is rejected with
					// WebException, which leaves the method because only reflection exceptions are
					// caught below.
					Class<? extends IFormItemType> itemType = item.itemType();
					if (itemType.isInterface())
						throw new WebException("请设置IFormItemType的具体实现类");

					fi.setItemType(item.itemType().newInstance());

					Class<? extends ISelectOptionsData> selectOptions = item
							.selectOptions();
					if (selectOptions.isInterface())
						throw new WebException("请设置ISelectOptionsData的具体实现类");

					// Options are computed from the bean and the field, so they can depend on t's
					// current values.
					fi.setSelectOptions(item.selectOptions().newInstance()
							.getOptionDatas(t, f));

					// The JavaBeans introspector looks up both a getter and a setter for the field
					// name; if either is missing, an IntrospectionException is thrown and this
					// field gets no item.
					PropertyDescriptor pd = new PropertyDescriptor(f.getName(),
							master);
					Method getMethod = pd.getReadMethod();

					Object o = getMethod.invoke(t);
					// A null property is shown as an empty string rather than "null".
					if (o == null) {
						fi.setFiledValue("");
					} else {
						// Array values are rendered with Arrays.toString, e.g. {"a","b"} becomes
						// "[a, b]"; the cast expects a String[].
						if (o.getClass().isArray()) {
							String[] arrayValue = (String[]) o;
							fi.setFiledValue(Arrays.toString(arrayValue));
						} else {
							fi.setFiledValue(o.toString());
						}
					}

					items.add(fi);

				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (IntrospectionException e) {
					e.printStackTrace();
				}
			}
		}

		// Items are sorted in ascending sortNum order, e.g. 3,1,2 becomes 1,2,3. Collections.sort
		// is stable, so equal sortNum values keep the field order.
		Collections.sort(items, new Comparator<IFormItem>() {
			@Override
			public int compare(IFormItem o1, IFormItem o2) {
				return o1.getSortNum() - o2.getSortNum();
			}

		});

		return items;
	}

	/**
	 * Needs an accessible no-arg constructor. If construction fails, null is returned. If a set
	 * fails, the fields already set are kept and the partly filled bean is returned.
	 */
	protected T assignment(Class<T> master) {

		Field[] fields = BeanUtils.getAllFields_Cache(master);
		T t = null;

		try {
			t = master.newInstance();

			for (Field f : fields) {
				PageFormItem item = f.getAnnotation(PageFormItem.class);
				if (item != null) {
					// Fields are written directly, so private fields need no setter here.
					f.setAccessible(true);
					// 获取数据类型（属性字段的类型）
					Class fieldType = f.getType();
					// 根据属性字段名称获取请求对象的参数
					String fv = super.getRequestParam(f.getName());

					// A primitive and its wrapper share one branch, so a wrapper field gets zero,
					// never null, when the parameter is blank.
					if (fieldType == int.class || fieldType.equals(Integer.class)) {

						// A blank or missing value stores 0 of the field's type. Non-numeric text throws
						// NumberFormatException, which is not caught here.
						if (StringUtils.isEmpty(fv, true)) {
							f.set(t, 0);
						} else {
							f.set(t, Integer.parseInt(fv));
						}
					} else if (fieldType == double.class
							|| fieldType.equals(Double.class)) {
						if (StringUtils.isEmpty(fv, true)) {
							f.set(t, 0d);
						} else {
							f.set(t, Double.parseDouble(fv));
						}
					} else if (fieldType == float.class
							|| fieldType.equals(Float.class)) {
						if (StringUtils.isEmpty(fv, true)) {
							f.set(t, 0f);
						} else {
							f.set(t, Float.parseFloat(fv));
						}
					} else if (fieldType == long.class
							|| fieldType.equals(Long.class)) {
						if (StringUtils.isEmpty(fv, true)) {
							f.set(t, 0L);
						} else {
							f.set(t, Long.parseLong(fv));
						}
					} else if (fieldType == short.class
							|| fieldType.equals(Short.class)) {
						if (StringUtils.isEmpty(fv, true)) {
							f.set(t, (short) 0);
						} else {
							f.set(t, Short.parseShort(fv));
						}
					} else if (fieldType == char.class
							|| fieldType.equals(Character.class)) {
						// Only the first character of the text is kept, e.g. "yes" stores 'y';
						// empty text stores char 0.
						f.set(t, StringUtils.isEmpty(fv, false) ? (char) 0 : fv.charAt(0));
					} else if (fieldType == boolean.class
							|| fieldType.equals(Boolean.class)) {
						if (StringUtils.isEmpty(fv, true)) {
							f.set(t, false);
						} else {
							// Boolean.parseBoolean gives true only for "true" in any case; "1" or
							// "yes" store false.
							f.set(t, Boolean.parseBoolean(fv));
						}
					} else if (fieldType.equals(String.class)) {
						// Strings are stored exactly as received, with no blank check.
						f.set(t, fv);
					}else if(fieldType.isArray()){
						// Array fields take every value of the parameter name; field types not
						// listed in any branch keep the value the constructor gave them.
						f.set(t, super.getRequestParams(f.getName()));
					}
				}
			}

		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return t;
	}

	/**
	 * 添加iobjeData数据的触发点接口
	 * 
	 * @return
	 */
	public abstract List<IObjectData<?>> addIObjectData();

}
