/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.orm;

import com.fenvoza.framework.annotation.dao.Column;
import com.fenvoza.framework.annotation.dao.Table;
import com.fenvoza.framework.collection.Mapx;
import com.fenvoza.framework.data.DataRow;
import com.fenvoza.framework.data.DataTable;
import com.fenvoza.framework.data.QueryBuilder;
import com.fenvoza.framework.utility.DateUtil;
import com.fenvoza.framework.utility.StringUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A row of the table named by @Table, one @Column field per column; the table is created when
 * missing.
 */
public abstract class DAO<T extends DAO<T>> {
	private static final Set<String> created = new HashSet<>();

	private final String table;

	private final List<Field> columns = new ArrayList<>();

	private Field pk;

	protected DAO() {
		table = getClass().getAnnotation(Table.class).value();
		StringBuilder ddl = new StringBuilder("create table if not exists " + table + " (");
		for (Field f : getClass().getDeclaredFields()) {
			Column c = f.getAnnotation(Column.class);
			if (c == null) {
				continue;
			}
			f.setAccessible(true);
			columns.add(f);
			if (c.pk()) {
				pk = f;
			}
			String type = c.type() == 7 ? "bigint" : c.type() == 8 ? "int" : c.type() == 12 ? "timestamp" : "varchar(" + (c.length() > 0 ? c.length() : 4000) + ")";
			ddl.append(f.getName()).append(" ").append(type).append(c.mandatory() ? " not null" : "").append(c.pk() ? " primary key" : "").append(",");
		}
		synchronized (created) {
			if (created.add(table)) {
				new QueryBuilder(ddl.substring(0, ddl.length() - 1) + ")").executeNoQuery();
			}
		}
	}

	private Object value(Field f) {
		try {
			return f.get(this);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private void set(Field f, Object v) {
		if (v instanceof String && f.getType() != String.class) {
			String s = (String) v;
			v = StringUtil.isNull(s) ? null : f.getType() == Date.class ? DateUtil.parseDateTime(s) : Long.valueOf(s.trim());
		}
		if (v instanceof Number) {
			v = f.getType() == Integer.class ? (Object) ((Number) v).intValue() : (Object) ((Number) v).longValue();
		} else if (v instanceof Date) {
			v = new Date(((Date) v).getTime());
		}
		try {
			f.set(this, v);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	void setRow(DataRow row) {
		for (Field f : columns) {
			set(f, row.get(f.getName()));
		}
	}

	private static Object param(Object v) {
		return v instanceof Date ? new java.sql.Timestamp(((Date) v).getTime()) : v;
	}

	public boolean insert() {
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> values = new ArrayList<>();
		for (Field f : columns) {
			names.append(names.length() > 0 ? "," : "").append(f.getName());
			marks.append(marks.length() > 0 ? "," : "").append("?");
			values.add(param(value(f)));
		}
		return execute(new QueryBuilder("insert into " + table + " (" + names + ") values (" + marks + ")", values.toArray()));
	}

	public boolean update() {
		StringBuilder sets = new StringBuilder();
		List<Object> values = new ArrayList<>();
		for (Field f : columns) {
			sets.append(sets.length() > 0 ? "," : "").append(f.getName()).append("=?");
			values.add(param(value(f)));
		}
		values.add(value(pk));
		return execute(new QueryBuilder("update " + table + " set " + sets + " where " + pk.getName() + "=?", values.toArray()));
	}

	private static boolean execute(QueryBuilder qb) {
		try {
			return qb.executeNoQuery() > 0;
		} catch (IllegalStateException e) {
			System.err.println(e.getMessage());
			return false;
		}
	}

	boolean backupAndDelete() {
		String backup = "B" + table;
		new QueryBuilder("create table if not exists " + backup + " as select * from " + table + " where 1=0").executeNoQuery();
		new QueryBuilder("insert into " + backup + " select * from " + table + " where " + pk.getName() + "=?", new Object[] { value(pk) }).executeNoQuery();
		return execute(new QueryBuilder("delete from " + table + " where " + pk.getName() + "=?", new Object[] { value(pk) }));
	}

	/**
	 * Loads the row of this primary key; false when there is none.
	 */
	public boolean fill() {
		DataTable dt = new QueryBuilder("select * from " + table + " where " + pk.getName() + "=?", new Object[] { value(pk) }).fetch();
		if (dt.getRowCount() == 0) {
			return false;
		}
		setRow(dt.get(0));
		return true;
	}

	public DAOSet<T> query() {
		return query(new QueryBuilder(""));
	}

	/**
	 * The builder holds a where clause (or a whole select) on this table.
	 */
	@SuppressWarnings("unchecked")
	public DAOSet<T> query(QueryBuilder where) {
		QueryBuilder qb = where.getSQL().trim().toLowerCase().startsWith("select") ? where
				: new QueryBuilder("select * from " + table + " ", new Object[0]).append(where.getSQL(), where.getParams());
		DAOSet<T> set = new DAOSet<>();
		for (DataRow row : qb.fetch()) {
			try {
				T dao = (T) getClass().getDeclaredConstructor().newInstance();
				dao.setRow(row);
				set.add(dao);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return set;
	}

	public Mapx<String, Object> toMapx() {
		Mapx<String, Object> map = new Mapx<>();
		for (Field f : columns) {
			map.put(f.getName(), value(f));
		}
		return map;
	}

	/**
	 * Sets the columns whose names (in any case) are keys of the map.
	 */
	public void setValue(Mapx<String, Object> map) {
		for (String key : map.keySet()) {
			for (Field f : columns) {
				if (f.getName().equalsIgnoreCase(key)) {
					set(f, map.get(key));
				}
			}
		}
	}
}
