/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.platform.util;

import com.fenvoza.framework.data.QueryBuilder;

/**
 * The last ID given per type, kept in table ZDMaxNo.
 */
public class NoUtil {
	public static synchronized long getMaxID(String type) {
		new QueryBuilder("create table if not exists ZDMaxNo (NoType varchar(100) primary key, MaxValue bigint not null)").executeNoQuery();
		long max = new QueryBuilder("select MaxValue from ZDMaxNo where NoType=?", new Object[] { type }).executeInt() + 1;
		if (max == 1) {
			new QueryBuilder("insert into ZDMaxNo (NoType, MaxValue) values (?, ?)", new Object[] { type, max }).executeNoQuery();
		} else {
			new QueryBuilder("update ZDMaxNo set MaxValue=? where NoType=?", new Object[] { max, type }).executeNoQuery();
		}
		return max;
	}
}
