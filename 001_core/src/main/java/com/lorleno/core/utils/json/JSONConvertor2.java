/*
 * Wraps objects in JSON envelopes and turns such envelopes back into objects. Each envelope has a
 * "class" field naming the type and a "data" field holding Gson's JSON text. A null value is
 * written with class "null", and a Class value is written with an empty class name and its name as
 * data. Every reading method checks those two markers before handing data to Gson. The type Gson
 * reads into comes from the recorded name (through resolveType), from a Type the caller passes,
 * or, when the havJsonClass flag is set, from the recorded name instead of the caller's type. The
 * array methods apply the single-value methods element by element.
 */
package com.lorleno.core.utils.json;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.$Gson$Types;
import com.lorleno.core.utils.ClassForNameUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class JSONConvertor2 {
	/**
	 * CLASS and DATA are written by both serializable methods and read by every reading method;
	 * HAVJSONCLASS is written only by the three-argument serializable and read only by
	 * unAutoSerializable.
	 */
	private static final String CLASS = "class";
	private static final String DATA = "data";
	private static final String HAVJSONCLASS = "havJsonClass";
	/**
	 * An empty class name marks an envelope whose data is a class name rather than JSON, so it
	 * must stay different from NullClassName.
	 */
	private static String DefaultClassName = "";
	private static String NullClassName = "null";
	private static String NullData = "null";

	/**
	 *序列化
	 *@param t
	 *
	 * @return
	 */
	public static JSONObject serializable(Object t) {
		JSONObject jo = new JSONObject();
		try {
			if (null == t) {
				jo.put(CLASS, NullClassName);
				jo.put(DATA, NullData);
			} else {
			// A Class is stored by its name, not through Gson, and the reading side loads it again
			// with ClassForNameUtil.
			if (t instanceof Class) {
				jo.put(CLASS, DefaultClassName);
				jo.put(DATA, ((Class) t).getName());
			} else {
					jo.put(CLASS, t.getClass().getName());
					Gson gson = getGson();
					jo.put(DATA, gson.toJson(t));
				}
			}
		} catch (JSONException e) {
			// A JSON error is only printed, and the envelope is returned with whatever fields were
			// put before it.
			e.printStackTrace();
		}
		return jo;
	}
	/**
	 *序列化
	 *@param t
	 * @param type
	 * @param typeIsJsonClass
	 * @return
	 */
	public static JSONObject serializable(Object t,Type type,boolean typeIsJsonClass) {
		JSONObject jo = new JSONObject();
		try {
			if (null == t) {
				jo.put(CLASS, NullClassName);
				jo.put(DATA, NullData);
			} else {
				if (t instanceof Class) {
					jo.put(CLASS, DefaultClassName);
					jo.put(DATA, ((Class) t).getName());
				} else {
					// Tells unAutoSerializable whether to trust the recorded CLASS over the type
					// its caller passes.
					jo.put(HAVJSONCLASS, typeIsJsonClass);
					// For a Class, the plain name is stored so resolveType can load it; any other
					// Type object is put as it is.
					if(type instanceof Class){
						jo.put(CLASS,((Class)type).getName());
					}else{
						jo.put(CLASS,type);
					}
					Gson gson = getGson();
					jo.put(DATA, gson.toJson(t));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}
	/**
	 * Deserialization
	 *
	 * @param c
	 * @param json
	 *
	 * @return
	 */
	public static Object unSerializable(Type c, JSONObject json) {
		Gson gson = getGson();
		String data;
		try {
			// DATA is read before the null marker is checked, so an envelope without DATA ends in
			// JSONException and a null result.
			data = json.getString(DATA);
		
		String className = json.getString(CLASS);
		if (NullClassName.equals(className)) {
			return null;
		}
			// Gson reads into the caller's type c, and the recorded class name is only compared
			// with the two markers.
			if (!DefaultClassName.equals(className)) {
				StringReader sr = new StringReader(data);
				
				System.out.println(data);
			return gson.fromJson(sr, c);
			} else {
				try {
					// a serialized Class keeps its name in the data field
					return ClassForNameUtil.forName(data);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached after any caught error, so a null result can mean either a serialized null or a
		// failure.
		return null;
	}
	private static Gson getGson() {
		return new Gson();
	}
/**
 * 如果矩阵层次太深，想要器自动生成class会有阻碍，在这里添加了布尔值来进行判断
 * @param json
 * @param returnType
 * @return
 */
	public static Object unAutoSerializable(JSONObject json,Type returnType){
		if (null == json) {
			return null;
		}
		try {
			String className = json.getString(CLASS);
			String data = json.getString(DATA);
			if (NullClassName.equals(className)) {
				return null;
			}
			if (DefaultClassName.equals(className)) {
				return ClassForNameUtil.forName(data);
			} else {
				Gson gson = getGson();
				// Envelopes written by the one-argument serializable carry no flag, so they fall
				// back to returnType.
				boolean havJsonClass = false;
				if(json.has(HAVJSONCLASS)){
					havJsonClass = json.getBoolean(HAVJSONCLASS);
				}
				if(havJsonClass){
					return gson.fromJson(new StringReader(data), resolveType(className));
				}else{
					return gson.fromJson(new StringReader(data), returnType);
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Deserialization
	 *
	 * @param json
	 *
	 * @return
	 */
	public static Object unSerializable(JSONObject json) {
		if (null == json) {
			return null;
		}
		try {
			String className = json.getString(CLASS);
			String data = json.getString(DATA);
			if (NullClassName.equals(className)) {
				return null;
			}
			if (DefaultClassName.equals(className)) {
				return ClassForNameUtil.forName(data);
			} else {
				Gson gson = getGson();
				// The target type comes wholly from the envelope.
				return gson.fromJson(new StringReader(data), resolveType(className));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Resolves a class name of the form "Raw<Param>" into a parameterized type, list types becoming ArrayList.
	 */
	private static Type resolveType(String className)throws ClassNotFoundException{
		// Example: "java.util.List<java.lang.String>" splits into "java.util.List" and
		// "java.lang.String>". List is swapped for ArrayList so Gson has a concrete class, and the
		// trailing ">" is cut off to give the single type argument String.
		if (className.endsWith(">") && className.contains("<")) {
			String[] ss = className.split("<");
			Class<?> rawType = ClassForNameUtil.forName(ss[0]);
			if(List.class.isAssignableFrom(rawType)) {
				rawType = ArrayList.class;
			}
			Type gType = ClassForNameUtil.forName(ss[1].substring(0, ss[1].length() - 1));
		     
			return $Gson$Types
					.newParameterizedTypeWithOwner(null, rawType, gType);
		} else {
			return ClassForNameUtil.forName(className);
		}
	}
	/**
	 * Serialize array
	 *
	 * @param objs
	 *
	 * @return
	 */
	public static JSONArray serializableArray(Object... objs) {
		JSONArray array = new JSONArray();
		if (null != objs) {
			for (Object obj : objs) {
				// Each element gets its own envelope, so a null element becomes a "null" envelope
				// rather than being skipped.
				array.put(serializable(obj));
			}
		}
		return array;
	}


	/**
	 * Deserialization arrays
	 *
	 * @param array
	 *
	 * @return
	 */
	public static Object[] unSerializableArray(JSONArray array) {
		// An element that fails stays null, so the result always has the input's length.
		Object[] objs = new Object[array.length()];
		for (int i = 0; i < array.length(); i++) {
			try {
				objs[i] = unSerializable(array.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return objs;
	}

	public static Object[] unSerializableArray(JSONArray array,Class<?>...objClasss) {
		Object[] objs = new Object[array.length()];
		for (int i = 0; i < array.length(); i++) {
			try {
				// objClasss[i] is matched to element i by position, so it needs at least as many
				// entries as the JSON array.
				objs[i] = unSerializable(objClasss[i],array.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return objs;
	}
	
	public static JsonArrayResult unSerializableArray_Result(JSONArray array) {
		JsonArrayResult result = new JsonArrayResult();
		int length = array.length();
		Object[] objs = new Object[length];
		// params is parallel to objs and holds the type read for each index.
		Class<?> [] params = new Class[length];
		for (int i = 0; i < length; i++) {
			try {
				JSONObject json = array.getJSONObject(i);
				if (null != json) {
					try {
						String className = json.getString(CLASS);
						String data = json.getString(DATA);
						if (NullClassName.equals(className)) {
							// A null envelope leaves both objs[i] and params[i] null.
							continue;
						}
						if (DefaultClassName.equals(className)) {
							// For a stored Class, Class.class is recorded as the type and the
							// loaded class as the value.
							params[i] = Class.class;
							objs[i] = ClassForNameUtil.forName(data);
						} else {
							Gson gson = getGson();
							// The name is loaded as it is; unlike resolveType, a name with "<...>"
							// is not split.
							Class<?> c = ClassForNameUtil.forName(className);
							params[i] = c;
							objs[i] = gson.fromJson(new StringReader(data), c);
						}
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		result.setObjs(objs);
		result.setParamClass(params);
		return result;
	}
}
