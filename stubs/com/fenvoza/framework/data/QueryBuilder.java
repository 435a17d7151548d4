/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.data;

import com.fenvoza.platform.config.AppDataPath;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SQL with ? parameters, run over JDBC on the platform's database. Setting: cms.jdbcUrl (default
 * an H2 file under the app data folder).
 */
public class QueryBuilder {
	private static Connection conn;

	protected final StringBuilder sql = new StringBuilder();

	protected final List<Object> params = new ArrayList<>();

	public QueryBuilder() {
	}

	public QueryBuilder(String sql, Object[] params) {
		append(sql, params);
	}

	public QueryBuilder(String sql) {
		this(sql, new Object[0]);
	}

	public QueryBuilder append(String part, Object[] values) {
		sql.append(part);
		params.addAll(Arrays.asList(values));
		return this;
	}

	public Object[] getParams() {
		return params.toArray();
	}

	public String getSQL() {
		return sql.toString();
	}

	public static synchronized Connection getConnection() throws SQLException {
		if (conn == null || conn.isClosed()) {
			conn = DriverManager.getConnection(System.getProperty("cms.jdbcUrl", "jdbc:h2:file:" + AppDataPath.getValue() + "db/cms;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE"), "sa", "");
		}
		return conn;
	}

	private PreparedStatement prepare() throws SQLException {
		PreparedStatement ps = getConnection().prepareStatement(sql.toString());
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
		return ps;
	}

	public DataTable fetch() {
		synchronized (QueryBuilder.class) {
			try (PreparedStatement ps = prepare(); ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				DataTable dt = new DataTable();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					dt.insertColumn(md.getColumnLabel(i));
				}
				while (rs.next()) {
					Object[] row = new Object[md.getColumnCount()];
					for (int i = 0; i < row.length; i++) {
						row[i] = rs.getObject(i + 1);
					}
					dt.insertRow(row);
				}
				return dt;
			} catch (SQLException e) {
				throw new IllegalStateException(sql + ": " + e.getMessage(), e);
			}
		}
	}

	public int executeInt() {
		DataTable dt = fetch();
		return dt.getRowCount() == 0 ? 0 : (int) dt.get(0).getLong(dt.getColumnNames().get(0));
	}

	public int executeNoQuery() {
		synchronized (QueryBuilder.class) {
			try (PreparedStatement ps = prepare()) {
				return ps.executeUpdate();
			} catch (SQLException e) {
				throw new IllegalStateException(sql + ": " + e.getMessage(), e);
			}
		}
	}
}
