/*
 * Holds one deployment log row for the framework's DAO layer. The class annotations bind it to
 * table ZCDeployLog, and each @Column field maps one column with its type code, length and
 * mandatory flag. Fields are boxed so that an unset column can be null, and the numeric getters
 * turn null into 0. Each non-String field also has a String setter that clears the field on input
 * StringUtil.isNull accepts and otherwise parses the text. Setters store values as given, without
 * checking declared lengths or mandatory flags.
 */
package com.fenvoza.schema;

import com.fenvoza.framework.annotation.dao.Column;
import com.fenvoza.framework.annotation.dao.Indexes;
import com.fenvoza.framework.annotation.dao.Table;
import com.fenvoza.framework.orm.DAO;
import com.fenvoza.framework.utility.DateUtil;
import com.fenvoza.framework.utility.StringUtil;

import java.util.Date;

@Table(value = "ZCDeployLog")
@Indexes(value = "")
public class ZCDeployLog extends DAO<ZCDeployLog> {

	/**
	 * ID, ConfigID and SiteID are mandatory, and ID is the primary key; among the other columns
	 * only AddUser and AddTime are mandatory.
	 */
	@Column(type = 7, mandatory = true, pk = true)
	protected Long ID;/** 行ID,唯一，非空 */
	@Column(type = 7, mandatory = true)
	protected Long ConfigID;/** 所属配置ID */
	@Column(type = 7, mandatory = true)
	protected Long SiteID;/** 所属站点ID */
	/**
	 * Length 400 is the declared column width, but setSourceDir and setTargetDir accept strings of
	 * any length.
	 */
	@Column(type = 1, length = 400)
	protected String SourceDir;/** 源文件路径 */
	@Column(type = 1, length = 400)
	protected String TargetDir;/** 部署路径 */
	@Column(type = 1, length = 20)
	protected String Method;/** 部署方法 */
	@Column(type = 1, length = 20)
	protected String Operation;
	@Column(type = 1, length = 100)
	protected String Host;/** 主机地址,域名 */
	@Column(type = 8)
	protected Integer Port;/** 部署端口 */
	@Column(type = 1, length = 50)
	protected String UserName;/** 用户名 */
	@Column(type = 1, length = 50)
	protected String Password;/** 密码 */
	@Column(type = 1, length = 20)
	protected String Status;/** 状态 */
	@Column(type = 8)
	protected Integer SuccessCount;/** 成功文件数 */
	@Column(type = 8)
	protected Integer FailedCount;/** 失败文件数 */
	@Column(type = 8)
	protected Integer RetryCount;/** 重试次数 */
	@Column(type = 12)
	protected Date BeginTime;/** 开始时间 */
	@Column(type = 12)
	protected Date EndTime;/** 结束时间 */
	@Column(type = 1, length = 200)
	protected String Message;/** 状态信息 */
	@Column(type = 1, length = 400)
	protected String Memo;/** 备注 */
	/**
	 * These are spare text columns: Prop1 and Prop2 are declared 50 wide, and Prop3 and Prop4 200.
	 */
	@Column(type = 1, length = 50)
	protected String Prop1;/** 备用字段1 */
	@Column(type = 1, length = 50)
	protected String Prop2;/** 备用字段2 */
	@Column(type = 1, length = 200)
	protected String Prop3;/** 备用字段3 */
	@Column(type = 1, length = 200)
	protected String Prop4;/** 备用字段4 */
	@Column(type = 1, length = 50, mandatory = true)
	protected String AddUser;/** 添加者 */
	@Column(type = 12, mandatory = true)
	protected Date AddTime;/** 添加时间 */
	@Column(type = 1, length = 50)
	protected String ModifyUser;/** 修改者 */
	@Column(type = 12)
	protected Date ModifyTime;/** 修改时间 */

	/**
	 * Returns 0 for a null ID, so an unsaved row and a stored 0 look the same to callers.
	 */
	public long getID() {
		if (this.ID == null) {
			return 0;
		}
		return this.ID;
	}

	/**
	 * The long overload always leaves the field non-null.
	 */
	public void setID(long ID) {
		this.ID = new Long(ID);
	}

	/**
	 * Text that StringUtil.isNull accepts clears the field; anything else goes to new
	 * Long(String), so "42" becomes 42 and "4x2" throws NumberFormatException.
	 */
	public void setID(String ID) {
		if (StringUtil.isNull(ID)) {
			this.ID = null;
			return;
		}
		this.ID = new Long(ID);
	}

	public long getConfigID() {
		if (this.ConfigID == null) {
			return 0;
		}
		return this.ConfigID;
	}

	public void setConfigID(long ConfigID) {
		this.ConfigID = new Long(ConfigID);
	}

	/**
	 * Follows the same rule as setID(String): the field is cleared or the text is parsed as a
	 * decimal number, and non-numeric text throws.
	 */
	public void setConfigID(String ConfigID) {
		if (StringUtil.isNull(ConfigID)) {
			this.ConfigID = null;
			return;
		}
		this.ConfigID = new Long(ConfigID);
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

	/**
	 * Follows the same clear-or-parse rule as setID(String).
	 */
	public void setSiteID(String SiteID) {
		if (StringUtil.isNull(SiteID)) {
			this.SiteID = null;
			return;
		}
		this.SiteID = new Long(SiteID);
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

	public String getOperation() {
		return this.Operation;
	}

	public void setOperation(String Operation) {
		this.Operation = Operation;
	}

	public String getHost() {
		return this.Host;
	}

	public void setHost(String Host) {
		this.Host = Host;
	}

	/**
	 * An unset port reads as 0, not as any default port number.
	 */
	public int getPort() {
		if (this.Port == null) {
			return 0;
		}
		return this.Port;
	}

	public void setPort(int Port) {
		this.Port = new Integer(Port);
	}

	/**
	 * new Integer rejects text outside the int range, so "70000" parses but "3000000000" throws
	 * NumberFormatException.
	 */
	public void setPort(String Port) {
		if (StringUtil.isNull(Port)) {
			this.Port = null;
			return;
		}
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

	public String getStatus() {
		return this.Status;
	}

	public void setStatus(String Status) {
		this.Status = Status;
	}

	/**
	 * Null counts read as 0, so a fresh row reports zero successes before any setter runs.
	 */
	public int getSuccessCount() {
		if (this.SuccessCount == null) {
			return 0;
		}
		return this.SuccessCount;
	}

	public void setSuccessCount(int SuccessCount) {
		this.SuccessCount = new Integer(SuccessCount);
	}

	public void setSuccessCount(String SuccessCount) {
		if (StringUtil.isNull(SuccessCount)) {
			this.SuccessCount = null;
			return;
		}
		this.SuccessCount = new Integer(SuccessCount);
	}

	/**
	 * A null count also reads as 0 here.
	 */
	public int getFailedCount() {
		if (this.FailedCount == null) {
			return 0;
		}
		return this.FailedCount;
	}

	public void setFailedCount(int FailedCount) {
		this.FailedCount = new Integer(FailedCount);
	}

	public void setFailedCount(String FailedCount) {
		if (StringUtil.isNull(FailedCount)) {
			this.FailedCount = null;
			return;
		}
		this.FailedCount = new Integer(FailedCount);
	}

	/**
	 * A null retry count reads as 0, the same as a row that has never been retried.
	 */
	public int getRetryCount() {
		if (this.RetryCount == null) {
			return 0;
		}
		return this.RetryCount;
	}

	public void setRetryCount(int RetryCount) {
		this.RetryCount = new Integer(RetryCount);
	}

	public void setRetryCount(String RetryCount) {
		if (StringUtil.isNull(RetryCount)) {
			this.RetryCount = null;
			return;
		}
		this.RetryCount = new Integer(RetryCount);
	}

	public Date getBeginTime() {
		return this.BeginTime;
	}

	public void setBeginTime(Date BeginTime) {
		this.BeginTime = BeginTime;
	}

	/**
	 * Text StringUtil.isNull accepts clears BeginTime; anything else is handed to
	 * DateUtil.parseDateTime, which decides the accepted format.
	 */
	public void setBeginTime(String BeginTime) {
		if (StringUtil.isNull(BeginTime)) {
			this.BeginTime = null;
			return;
		}
		this.BeginTime = DateUtil.parseDateTime(BeginTime);
	}

	public Date getEndTime() {
		return this.EndTime;
	}

	public void setEndTime(Date EndTime) {
		this.EndTime = EndTime;
	}

	/**
	 * Follows the same clear-or-parse rule as setBeginTime(String).
	 */
	public void setEndTime(String EndTime) {
		if (StringUtil.isNull(EndTime)) {
			this.EndTime = null;
			return;
		}
		this.EndTime = DateUtil.parseDateTime(EndTime);
	}

	public String getMessage() {
		return this.Message;
	}

	public void setMessage(String Message) {
		this.Message = Message;
	}

	public String getMemo() {
		return this.Memo;
	}

	public void setMemo(String Memo) {
		this.Memo = Memo;
	}

	public String getProp1() {
		return this.Prop1;
	}

	public void setProp1(String Prop1) {
		this.Prop1 = Prop1;
	}

	public String getProp2() {
		return this.Prop2;
	}

	public void setProp2(String Prop2) {
		this.Prop2 = Prop2;
	}

	public String getProp3() {
		return this.Prop3;
	}

	public void setProp3(String Prop3) {
		this.Prop3 = Prop3;
	}

	public String getProp4() {
		return this.Prop4;
	}

	public void setProp4(String Prop4) {
		this.Prop4 = Prop4;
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

	/**
	 * Follows the same clear-or-parse rule as setBeginTime(String); AddTime is mandatory, so
	 * clearing it leaves the row without a required value.
	 */
	public void setAddTime(String AddTime) {
		if (StringUtil.isNull(AddTime)) {
			this.AddTime = null;
			return;
		}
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

	/**
	 * Follows the same clear-or-parse rule as setBeginTime(String).
	 */
	public void setModifyTime(String ModifyTime) {
		if (StringUtil.isNull(ModifyTime)) {
			this.ModifyTime = null;
			return;
		}
		this.ModifyTime = DateUtil.parseDateTime(ModifyTime);
	}
}
