/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.data;

public class DataRow {
	private final DataTable table;

	Object[] values;

	DataRow(DataTable table, Object[] values) {
		this.table = table;
		this.values = values;
	}

	public Object get(String column) {
		int i = table.indexOf(column);
		return i < 0 || i >= values.length ? null : values[i];
	}

	public String getString(String column) {
		Object v = get(column);
		return v == null ? "" : v.toString();
	}

	public long getLong(String column) {
		Object v = get(column);
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		return v == null || v.toString().isEmpty() ? 0 : Long.parseLong(v.toString());
	}

	public void set(String column, Object value) {
		values[table.indexOf(column)] = value;
	}
}
