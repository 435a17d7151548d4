/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.orm;

import java.util.ArrayList;

public class DAOSet<T extends DAO<T>> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * Copies each row into the backup table B + table name, then deletes it.
	 */
	public boolean deleteAndBackup() {
		for (T dao : this) {
			if (!dao.backupAndDelete()) {
				return false;
			}
		}
		return true;
	}
}
