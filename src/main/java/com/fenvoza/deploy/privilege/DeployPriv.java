/*
 * Defines the deploy menu privilege and its Add, Edit and Delete sub-privileges, whose IDs are the
 * menu ID plus a suffix, e.g. DataChannel.Deploy.Add.
 */
package com.fenvoza.deploy.privilege;

import com.fenvoza.platform.privilege.AbstractMenuPriv;

public class DeployPriv extends AbstractMenuPriv {
	public static final String MenuID = "DataChannel.Deploy";

	public static final String Add = MenuID + ".Add";

	public static final String Edit = MenuID + ".Edit";

	public static final String Delete = MenuID + ".Delete";

	public DeployPriv() {
		super(MenuID, null);
		addItem(Add, "@{Common.Add}");
		addItem(Edit, "@{Common.Edit}");
		addItem(Delete, "@{Common.Delete}");
	}
}
