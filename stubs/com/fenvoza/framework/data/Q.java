/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.data;

import com.fenvoza.framework.utility.StringUtil;

public class Q extends QueryBuilder {
	public Q() {
	}

	public Q(String sql, Object[] params) {
		super(sql, params);
	}

	public Q where() {
		sql.append(" where");
		return this;
	}

	/**
	 * column in (...) for the comma separated values, each as a parameter.
	 */
	public Q in(String column, String values) {
		String[] arr = StringUtil.splitEx(values, ",");
		sql.append(" ").append(column).append(arr.length == 0 ? " in (null)" : " in (?" + ",?".repeat(arr.length - 1) + ")");
		for (String v : arr) {
			params.add(v.trim());
		}
		return this;
	}
}
