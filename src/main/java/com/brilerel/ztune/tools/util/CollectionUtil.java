/*
 * Null-tolerant emptiness check, so callers need no separate null test before asking for a size.
 */
package com.brilerel.ztune.tools.util;

import java.util.Collection;

public class CollectionUtil {

	/**
	 * True for null or empty
	 */
	public static boolean isEmpty(Collection<?> collection) {
		return null == collection || collection.isEmpty();
	}
}
