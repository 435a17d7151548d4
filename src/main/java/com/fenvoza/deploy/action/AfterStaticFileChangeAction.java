/*
 * Reacts to a changed static file by passing its normalized sub-path to DeployBL.tryToDeploy; the
 * site ID is not used.
 */
package com.fenvoza.deploy.action;

import com.fenvoza.contentcore.point.AfterStaticFileChange;
import com.fenvoza.deploy.bl.DeployBL;
import com.fenvoza.framework.utility.FileUtil;

/**
 * 目前用于CMS内容发布时验证当前文件是否需要进行远程分发文件变动
 */
public class AfterStaticFileChangeAction extends AfterStaticFileChange {

	@Override
	public void execute(String subPath, long siteID) {
		DeployBL.tryToDeploy(FileUtil.normalizePath(subPath));
	}

	@Override
	public boolean isUsable() {
		return true;
	}

}
