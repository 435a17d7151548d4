/*
 * Starts and stops sersync-based deploy tasks with the plugin. On start, if sersyncEnable holds, a
 * background thread reads each enabled deploy config whose Method is sersync. For each one it
 * makes sure the config's XML file exists, launches a sersync process thread through
 * SersyncDeployBL and records that thread in the shared map under the config ID. On stop, every
 * thread held in that map is terminated.
 */
package com.fenvoza.deploy;

import com.fenvoza.deploy.bl.SersyncDeployBL;
import com.fenvoza.deploy.util.LinuxCommandExecutorThread;
import com.fenvoza.framework.Config;
import com.fenvoza.framework.collection.Mapx;
import com.fenvoza.framework.data.QueryBuilder;
import com.fenvoza.framework.extend.plugin.AbstractPlugin;
import com.fenvoza.framework.extend.plugin.PluginException;
import com.fenvoza.framework.orm.DAOSet;
import com.fenvoza.framework.utility.FileUtil;
import com.fenvoza.framework.utility.LogUtil;
import com.fenvoza.platform.config.AppDataPath;
import com.fenvoza.schema.ZCDeployConfig;

import java.util.Collection;

public class DeployPlugin extends AbstractPlugin{

	public static final String ID="com.fenvoza.deploy";
	 //sersync生成配置文件目录
	public static String sersyncConfigDirPath=AppDataPath.getValue()+"sersynconfig/";
	//sersync可执行文件路径
	public static String sersyncExcuteFilePath=Config.getContextRealPath()+"tools/sersync2";
	 //存储当前正在执行的任务词典   key:分发配置ID  value：对应的对象
	public static Mapx<Long,LinuxCommandExecutorThread> map=new Mapx<>();
	

	@Override
	public void start() throws PluginException {
		//判断是否启用sersync：当前操作系统为linux并且已安装sersync工具时可用
		if(SersyncDeployBL.sersyncEnable()){
			new Thread(){ //在独立线程中加载，防止阻塞程序启动
				@Override
				public void run() {
					// Builds an executor whose last argument is the whole config directory rather
					// than a single file, and calls terminate on it without calling start, before
					// any per-config task is launched.
					LinuxCommandExecutorThread executorThreadEx=new LinuxCommandExecutorThread(SersyncDeployBL.sersyncCommand(sersyncExcuteFilePath, sersyncConfigDirPath));
					executorThreadEx.terminate();
					
					DAOSet<ZCDeployConfig> deployConfigSet=new ZCDeployConfig().query(new QueryBuilder(" where Method=? and Enable='Y'",new Object[]{"sersync"}));
					String sersyncConfigFilePath="";
					LinuxCommandExecutorThread executorThread=null;
					//无法创建sersync分发配置文件目录时不继续执行后续过程
					if(!FileUtil.exists(sersyncConfigDirPath)){
						if(!FileUtil.mkdir(sersyncConfigDirPath)){
							LogUtil.error("加载sersync分发任务失败，无法创建对应目录！");
							return;
						}
					}
					for(ZCDeployConfig zcDeployConfig:deployConfigSet){
						sersyncConfigFilePath=SersyncDeployBL.getSersyncConfigFilePath(zcDeployConfig.getID());
						//当配置文件不存在并且创建配置文件失败时停止加载分发任务
						if(!FileUtil.exists(sersyncConfigFilePath)){
							// A failure here only skips this config; the loop goes on with the
							// next one.
							if(!SersyncDeployBL.createSersyncConfigFile(zcDeployConfig)){
								LogUtil.error("加载sersync分发任务"+zcDeployConfig.getName()+"失败，无法创建对应的文件！");
								continue;
							}
						}
						// The static synchronized methods of SersyncDeployBL lock this same class
						// object. The isRunning check in executeSersyncCommand and the map update
						// here therefore cannot interleave with a create or reload.
						synchronized(SersyncDeployBL.class){ //与新增、重载任务共用同一把锁
							executorThread=SersyncDeployBL.executeSersyncCommand(zcDeployConfig.getID());
							// A null result means an entry for this ID already exists and reports
							// isRunning.
							if(executorThread!=null){
								map.put(zcDeployConfig.getID(),executorThread);
							}else{
								LogUtil.error("加载sersync分发任务"+zcDeployConfig.getName()+"失败，请查看日志文件异常信息！");
							}
						}
					}
				}
			}.start();
		}
		
	}

	@Override
	public void stop() throws PluginException {
		// Uses the same check as start, so nothing is terminated when sersync was not enabled.
		if(SersyncDeployBL.sersyncEnable()){
			Collection<LinuxCommandExecutorThread> values=map.values();
			for(LinuxCommandExecutorThread linuxCommandExecutorThread:values){
				linuxCommandExecutorThread.terminate();
			}
		}
		
	}

}
