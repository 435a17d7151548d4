/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Column names are compared ignoring case.
 */
public class DataTable implements Iterable<DataRow> {
	private final List<String> columns = new ArrayList<>();

	private final List<DataRow> rows = new ArrayList<>();

	int indexOf(String column) {
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).equalsIgnoreCase(column)) {
				return i;
			}
		}
		return -1;
	}

	public boolean containsColumn(String column) {
		return indexOf(column) >= 0;
	}

	public void insertColumn(String column) {
		insertColumn(column, null);
	}

	/**
	 * Adds a column holding the value in every row.
	 */
	public void insertColumn(String column, Object value) {
		columns.add(column);
		for (DataRow row : rows) {
			row.values = Arrays.copyOf(row.values, columns.size());
			row.values[columns.size() - 1] = value;
		}
	}

	public void insertColumns(String[] names) {
		for (String name : names) {
			insertColumn(name);
		}
	}

	public List<String> getColumnNames() {
		return columns;
	}

	public void insertRow(Object[] values) {
		insertRow(values, rows.size());
	}

	public void insertRow(Object[] values, int index) {
		rows.add(index, new DataRow(this, Arrays.copyOf(values, columns.size())));
	}

	public void deleteRow(int index) {
		rows.remove(index);
	}

	public int getRowCount() {
		return rows.size();
	}

	public DataRow get(int index) {
		return rows.get(index);
	}

	@Override
	public Iterator<DataRow> iterator() {
		return rows.iterator();
	}
}
