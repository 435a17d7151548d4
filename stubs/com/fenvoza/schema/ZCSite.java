/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.schema;

import com.fenvoza.framework.annotation.dao.Column;
import com.fenvoza.framework.annotation.dao.Table;
import com.fenvoza.framework.orm.DAO;

/**
 * The platform's site table, with the columns the plug-in reads.
 */
@Table(value = "ZCSite")
public class ZCSite extends DAO<ZCSite> {
	@Column(type = 7, mandatory = true, pk = true)
	protected Long ID;
	@Column(type = 1, length = 100)
	protected String Name;

	public void setID(long ID) {
		this.ID = ID;
	}

	public String getName() {
		return Name;
	}

	public void setName(String Name) {
		this.Name = Name;
	}
}
