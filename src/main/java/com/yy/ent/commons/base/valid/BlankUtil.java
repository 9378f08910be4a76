/*
 * Null-or-empty checks for strings, arrays and collections. A string counts as blank when trim
 * leaves nothing, so spaces alone are blank.
 */
package com.yy.ent.commons.base.valid;

import java.util.Collection;

/**
 * 
 * DESC : 判空工具
 */
public class BlankUtil {

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isBlank(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isBlank(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
