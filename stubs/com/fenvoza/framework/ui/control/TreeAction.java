/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.ui.control;

import com.fenvoza.framework.data.DataTable;

public class TreeAction {
	private String rootText;

	private DataTable dataTable;

	public void setRootText(String rootText) {
		this.rootText = rootText;
	}

	public String getRootText() {
		return rootText;
	}

	/**
	 * The column a page's tree takes its node IDs from; nothing here renders a tree.
	 */
	public void setIdentifierColumnName(String identifierColumnName) {
	}

	public void bindData(DataTable dt) {
		dataTable = dt;
	}

	public DataTable getDataTable() {
		return dataTable;
	}
}
