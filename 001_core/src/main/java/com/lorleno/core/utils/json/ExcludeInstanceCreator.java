package com.lorleno.core.utils.json;

import com.google.gson.InstanceCreator;

import java.lang.reflect.Type;

/**
 * Instance creator that creates no instance.
 */
public class ExcludeInstanceCreator<T> implements InstanceCreator<T>
{
	/** Always returns null. */
	public T createInstance(Type type)
	{
		return null;
	}
}
