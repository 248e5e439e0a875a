/*
 * Finds a field's public no-argument getter by name, e.g. nickname gives getNickname and user_id
 * gives getUser_id.
 */
package com.cq.icity.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtil {

	/**
	 * 取字段的 get 方法（"get" + 首字母大写的字段名），没有时返回 null
	 */
	public static Method getFieldGetMethod(Field field, Class<?> clazz) {
		String name = field.getName();
		try {
			// getMethod searches public methods only, inherited ones included; a getter that takes
			// arguments is not matched.
			return clazz.getMethod("get" + name.substring(0, 1).toUpperCase() + name.substring(1));
		} catch (NoSuchMethodException e) {
			return null;
		}
	}
}
