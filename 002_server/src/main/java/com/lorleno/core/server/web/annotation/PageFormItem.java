/*
 * Runtime-retained field annotation describing one form item: its label, display type, prompt,
 * validation pattern and hint, whether it is required, editable or multiple, its URL and its sort
 * order. itemType and selectOptions name classes that implement the two form interfaces. Both
 * default to NullClass, which returns an empty option array and a null tag class and style.
 */
package com.lorleno.core.server.web.annotation;

import com.lorleno.core.server.web.IFormItemType;
import com.lorleno.core.server.web.ISelectOptionsData;
import com.lorleno.core.server.web.modules.form.OptionsData;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PageFormItem {

    public String label();
    
    public String showType() default "text";
    
    public boolean multiline() default false;
    
    public String prompt() default "";
    
    public String valiReg() default "";
    
    public String errorHint() default "";
    
    public Class<? extends IFormItemType> itemType() default NullClass.class;
    
    public Class<? extends ISelectOptionsData> selectOptions() default NullClass.class;
    
    public boolean required() default false;
    
    public boolean editAble() default true;
    
    /**
     * 多选按钮
     */
    public boolean multiple() default false;
    
    public String url() default "";
    
    public int sortNum() default 0;
    
    
    /**
     * Implements both interfaces so a single class literal can serve as the default for itemType
     * and selectOptions, since an annotation default must be a class of the declared bound.
     */
    public class NullClass implements ISelectOptionsData,IFormItemType{

		@Override
		public <T> OptionsData[] getOptionDatas(T object, Field field) {
			return new OptionsData[0];
		}

		@Override
		public String getTagClass() {
			return null;
		}

		@Override
		public String getTagStyle() {
			return null;
		}
    	
    }
    
}
