/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.ui.control;

import com.fenvoza.framework.data.DataTable;

public class TreeAction {
	private String rootText;

	private String identifierColumnName;

	private DataTable dataTable;

	public void setRootText(String rootText) {
		this.rootText = rootText;
	}

	public String getRootText() {
		return rootText;
	}

	public void setIdentifierColumnName(String identifierColumnName) {
		this.identifierColumnName = identifierColumnName;
	}

	public void bindData(DataTable dt) {
		dataTable = dt;
	}

	public DataTable getDataTable() {
		return dataTable;
	}
}
