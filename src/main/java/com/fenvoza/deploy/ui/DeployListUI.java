/*
 * Serves the deploy task list for the current site. bindTaskTree and getDeployDataTable query
 * ZCDeployConfig rows for that site. deploy runs the chosen tasks on a background thread, and
 * clear passes a task's source directory and ID to DeployLogBL.cleanLogs. Sersync tasks are hidden
 * from the tree while sersync is disabled, and when run they are reloaded through SersyncDeployBL
 * rather than scanned.
 */
package com.fenvoza.deploy.ui;

import com.fenvoza.contentcore.bl.SiteBL;
import com.fenvoza.contentcore.util.SiteUtil;
import com.fenvoza.deploy.DeployPlugin;
import com.fenvoza.deploy.bl.DeployBL;
import com.fenvoza.deploy.bl.DeployLogBL;
import com.fenvoza.deploy.bl.SersyncDeployBL;
import com.fenvoza.deploy.privilege.DeployPriv;
import com.fenvoza.framework.UIFacade;
import com.fenvoza.framework.annotation.Alias;
import com.fenvoza.framework.annotation.Priv;
import com.fenvoza.framework.data.DataTable;
import com.fenvoza.framework.data.Q;
import com.fenvoza.framework.i18n.Lang;
import com.fenvoza.framework.i18n.LangMapping;
import com.fenvoza.framework.orm.DAOSet;
import com.fenvoza.framework.ui.control.TreeAction;
import com.fenvoza.framework.utility.StringUtil;
import com.fenvoza.schema.ZCDeployConfig;

import java.io.File;

@Alias ( "DeployList")
public class DeployListUI extends UIFacade {

    @Priv(DeployPriv.MenuID)
    public void bindTaskTree(TreeAction ta) {
        ta.setRootText(SiteUtil.getDAO(SiteBL.getCurrentSite()).getName());
        ta.setIdentifierColumnName("ID");
        Q qb = new Q("select * from ZCDeployConfig where SiteID=?", new Object[] { SiteBL.getCurrentSite() });
        // Sersync configs are left out of the tree while SersyncDeployBL.sersyncEnable() is false.
        if (!SersyncDeployBL.sersyncEnable()) {
            qb.append(" and Method!=?", new Object[] { "sersync" });
        }
        DataTable dt = qb.fetch();
        ta.bindData(dt);
    }

    @Priv(DeployPriv.Add)
    public void deploy() {
        // The IDs are validated, then success is returned at once while the work runs on a new
        // thread, so the reply does not reflect the deploy outcome.
        final String IDs = $V("IDs");
        if (!StringUtil.checkID(IDs)) {
            fail(Lang.get("Common.InvalidID"));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                DAOSet<ZCDeployConfig> set = new ZCDeployConfig().query(new Q().where().in("ID", IDs));
                for (ZCDeployConfig config : set) {
                    // A non-empty result from reloadSersyncDeploy counts as failure; each retry
                    // waits 30 seconds, and an interrupt only prints the trace before the loop
                    // checks again. Other methods run DeployBL.scan once.
                    if (config.getMethod().equals("sersync")) {
                        String result = SersyncDeployBL.reloadSersyncDeploy(config);
                        // 只在任务仍在执行时重试，无法创建配置文件等失败不再重试
                        while (StringUtil.isNotEmpty(result) && DeployPlugin.map.containsKey(config.getID())) {
                            try {
                                Thread.sleep(30000);
                                result = SersyncDeployBL.reloadSersyncDeploy(config);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        DeployBL.scan(config);
                    }
                }
            }
        }).start();
        success(LangMapping.get("Common.ExecuteSuccess"));
    }

    @Priv(DeployPriv.Add)
    public void clear() {
        // Loads the config by ID and passes its source dir under the site root, plus its ID, to
        // DeployLogBL.cleanLogs; no success message is sent.
        long ID = $L("ID");
        if (ID == 0) {
            fail(Lang.get("Common.InvalidID"));
            return;
        }
        ZCDeployConfig config = new ZCDeployConfig();
        config.setID(ID);
        config.fill();
        String dir = SiteUtil.getSiteRoot(config.getSiteID()) + config.getSourceDir();
        DeployLogBL.cleanLogs(new File(dir), config.getID());
    }

    // Returns the ID and Name of every deploy config for the current site, including sersync ones
    // that bindTaskTree may hide.
    @Priv
    public DataTable getDeployDataTable() {
        Q qb = new Q("select ID, Name from ZCDeployConfig where SiteID=?", new Object[] { SiteBL.getCurrentSite() });
        return qb.fetch();
    }
}
