/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.ui.control;

import com.fenvoza.framework.collection.Mapx;
import com.fenvoza.framework.data.DataTable;

public class DataGridAction {
	private final Mapx<String, Object> params;

	private int total;

	private DataTable dataTable;

	public DataGridAction(Mapx<String, Object> params) {
		this.params = params;
	}

	public String getParam(String key) {
		return params.getString(key);
	}

	public int getPageSize() {
		return params.containsKey("PageSize") ? params.getInt("PageSize") : 20;
	}

	public int getPageIndex() {
		return params.getInt("PageIndex");
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getTotal() {
		return total;
	}

	public void bindData(DataTable dt) {
		dataTable = dt;
	}

	public DataTable getDataTable() {
		return dataTable;
	}
}
