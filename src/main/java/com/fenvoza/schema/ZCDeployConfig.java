/*
 * Maps one row of table ZCDeployConfig to fields through @Column annotations, and the DAO base
 * supplies the fill, insert, update and query calls used by DeployBL and the tests. The numeric
 * getters return 0 for a null column. The String setters for numeric and date columns clear the
 * field for text that StringUtil.isNull accepts, and otherwise parse the text, throwing on text
 * that is not a number.
 */
package com.fenvoza.schema;

import com.fenvoza.framework.annotation.dao.Column;
import com.fenvoza.framework.annotation.dao.Indexes;
import com.fenvoza.framework.annotation.dao.Table;
import com.fenvoza.framework.orm.DAO;
import com.fenvoza.framework.utility.DateUtil;
import com.fenvoza.framework.utility.StringUtil;

import java.util.Date;

/**
 * ORM mapping of table ZCDeployConfig, one deploy config per row, in the form of ZCDeployLog.
 */
@Table(value = "ZCDeployConfig")
@Indexes(value = "")
public class ZCDeployConfig extends DAO<ZCDeployConfig> {
	/**
	 * Primary key. fill, used by the tests, loads the row through it.
	 */
	@Column(type = 7, mandatory = true, pk = true)
	protected Long ID;/** 行ID,唯一，非空 */
	@Column(type = 1, length = 100)
	protected String Name;/** 配置名称 */
	@Column(type = 7, mandatory = true)
	protected Long SiteID;/** 所属站点ID */
	@Column(type = 1, length = 50)
	protected String PlatformID;/** 发布平台 */
	@Column(type = 1, length = 400)
	protected String SourceDir;/** 源文件路径 */
	@Column(type = 1, length = 400)
	protected String TargetDir;/** 部署路径 */
	/**
	 * tryToDeploy leaves out configs whose value is "sersync". The tests also use local, ftp and
	 * sftp.
	 */
	@Column(type = 1, length = 20)
	protected String Method;/** 部署方法 */
	/**
	 * The tests store several addresses separated by "/", which makes init report isMoreHost.
	 */
	@Column(type = 1, length = 200)
	protected String Host;/** 主机地址,域名 */
	@Column(type = 8)
	protected Integer Port;/** 部署端口 */
	@Column(type = 1, length = 50)
	protected String UserName;/** 用户名 */
	@Column(type = 1, length = 50)
	protected String Password;/** 密码 */
	/**
	 * Each line is one path prefix relative to SourceDir, and DeployBL.getFilters splits them on
	 * "\n".
	 */
	@Column(type = 1, length = 2000)
	protected String FileFilter;/** 过滤路径，每行一个 */
	/**
	 * tryToDeploy selects only rows whose value is "Y". The tests write "Y" or "N".
	 */
	@Column(type = 1, length = 2)
	protected String Enable;/** 是否启用 */
	@Column(type = 1, length = 50, mandatory = true)
	protected String AddUser;/** 添加者 */
	@Column(type = 12, mandatory = true)
	protected Date AddTime;/** 添加时间 */
	@Column(type = 1, length = 50)
	protected String ModifyUser;/** 修改者 */
	@Column(type = 12)
	protected Date ModifyTime;/** 修改时间 */

	/**
	 * A new object without an ID therefore reports 0.
	 */
	public long getID() {
		if (this.ID == null) {
			return 0;
		}
		return this.ID;
	}

	public void setID(long ID) {
		this.ID = new Long(ID);
	}

	public void setID(String ID) {
		if (StringUtil.isNull(ID)) {
			this.ID = null;
			return;
		}
		// new Long throws NumberFormatException for text that is not a whole number.
		this.ID = new Long(ID);
	}

	public String getName() {
		return this.Name;
	}

	public void setName(String Name) {
		this.Name = Name;
	}

	public long getSiteID() {
		if (this.SiteID == null) {
			return 0;
		}
		return this.SiteID;
	}

	public void setSiteID(long SiteID) {
		this.SiteID = new Long(SiteID);
	}

	public void setSiteID(String SiteID) {
		if (StringUtil.isNull(SiteID)) {
			this.SiteID = null;
			return;
		}
		this.SiteID = new Long(SiteID);
	}

	public String getPlatformID() {
		return this.PlatformID;
	}

	public void setPlatformID(String PlatformID) {
		this.PlatformID = PlatformID;
	}

	public String getSourceDir() {
		return this.SourceDir;
	}

	public void setSourceDir(String SourceDir) {
		this.SourceDir = SourceDir;
	}

	public String getTargetDir() {
		return this.TargetDir;
	}

	public void setTargetDir(String TargetDir) {
		this.TargetDir = TargetDir;
	}

	public String getMethod() {
		return this.Method;
	}

	public void setMethod(String Method) {
		this.Method = Method;
	}

	public String getHost() {
		return this.Host;
	}

	public void setHost(String Host) {
		this.Host = Host;
	}

	public int getPort() {
		if (this.Port == null) {
			return 0;
		}
		return this.Port;
	}

	public void setPort(int Port) {
		this.Port = new Integer(Port);
	}

	public void setPort(String Port) {
		if (StringUtil.isNull(Port)) {
			this.Port = null;
			return;
		}
		// The same rule as the ID setter: cleared for isNull text, otherwise parsed as an Integer.
		this.Port = new Integer(Port);
	}

	public String getUserName() {
		return this.UserName;
	}

	public void setUserName(String UserName) {
		this.UserName = UserName;
	}

	public String getPassword() {
		return this.Password;
	}

	public void setPassword(String Password) {
		this.Password = Password;
	}

	public String getFileFilter() {
		return this.FileFilter;
	}

	public void setFileFilter(String FileFilter) {
		this.FileFilter = FileFilter;
	}

	public String getEnable() {
		return this.Enable;
	}

	public void setEnable(String Enable) {
		this.Enable = Enable;
	}

	public String getAddUser() {
		return this.AddUser;
	}

	public void setAddUser(String AddUser) {
		this.AddUser = AddUser;
	}

	public Date getAddTime() {
		return this.AddTime;
	}

	public void setAddTime(Date AddTime) {
		this.AddTime = AddTime;
	}

	public void setAddTime(String AddTime) {
		if (StringUtil.isNull(AddTime)) {
			this.AddTime = null;
			return;
		}
		// The text must be in a form DateUtil.parseDateTime reads.
		this.AddTime = DateUtil.parseDateTime(AddTime);
	}

	public String getModifyUser() {
		return this.ModifyUser;
	}

	public void setModifyUser(String ModifyUser) {
		this.ModifyUser = ModifyUser;
	}

	public Date getModifyTime() {
		return this.ModifyTime;
	}

	public void setModifyTime(Date ModifyTime) {
		this.ModifyTime = ModifyTime;
	}

	public void setModifyTime(String ModifyTime) {
		if (StringUtil.isNull(ModifyTime)) {
			this.ModifyTime = null;
			return;
		}
		this.ModifyTime = DateUtil.parseDateTime(ModifyTime);
	}
}
