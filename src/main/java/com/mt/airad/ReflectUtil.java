/*
 * Sets a field by name through reflection, including private ones, searching the object's class
 * and then each superclass in turn.
 */
package com.mt.airad;

import java.lang.reflect.Field;

// 反射工具
class ReflectUtil {

	// 设置对象（或其父类）中声明的字段值，成功返回true
	protected static boolean setFieldValue(Object target, String fieldName, Object value) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				field.setAccessible(true);
				field.set(target, value);
				return true;
			} catch (NoSuchFieldException e) {
				// 到父类中继续查找
			} catch (Exception e) {
				// Any error other than a missing field ends the search and returns false.
				return false;
			}
		}
		return false;
	}
}
