/*
 * Registry of deploy types looked up by ID; decode adds a readable name column beside a column of
 * type IDs.
 */
package com.fenvoza.deploy.service;

import com.fenvoza.deploy.IDeployType;
import com.fenvoza.framework.data.DataRow;
import com.fenvoza.framework.data.DataTable;
import com.fenvoza.framework.extend.AbstractExtendService;

public class DeployTypeService extends AbstractExtendService<IDeployType> {
	public static DeployTypeService getInstance() {
		return findInstance(DeployTypeService.class);
	}

	/**
	 * Adds column+"Name" if absent, then fills each row with the matching type's name, e.g. "ftp"
	 * becomes "FTP"; an unknown ID is copied as is.
	 */
	public static void decode(DataTable dt, String column) {
		String newColumnName = column + "Name";
		if (!dt.containsColumn(newColumnName)) {
			dt.insertColumn(newColumnName);
		}
		for (DataRow dr : dt) {
			String v = dr.getString(column);
			IDeployType dType = getInstance().get(v);
			dr.set(newColumnName, dType == null ? v : dType.getExtendItemName());
		}
	}
}
