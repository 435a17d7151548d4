/*
 * Manages sersync deploy tasks. It writes each deploy config's sersync XML file, builds the
 * command line, and starts, reloads or terminates the process threads kept in DeployPlugin.map by
 * config ID. createSersyncDeploy writes the file and starts a thread. reloadSersyncDeploy either
 * terminates and recreates an idle task or terminates a disabled one. executeSersyncCommand
 * refuses to start a second thread while the one mapped for an ID reports isRunning. The
 * synchronized methods lock the class object, which DeployPlugin also locks while loading tasks.
 */
package com.fenvoza.deploy.bl;

import com.fenvoza.contentcore.util.SiteUtil;
import com.fenvoza.deploy.DeployPlugin;
import com.fenvoza.deploy.util.LinuxCommandExecutorThread;
import com.fenvoza.framework.Config;
import com.fenvoza.framework.utility.FileUtil;
import com.fenvoza.framework.utility.LogUtil;
import com.fenvoza.framework.utility.StringUtil;
import com.fenvoza.schema.ZCDeployConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SersyncDeployBL {
	
	/**
	 * Builds the argument list executable -r -d -o <path>. DeployPlugin passes either a single
	 * config file or the whole config directory as the path.
	 */
	public static ArrayList<String> sersyncCommand(String sersyncExcuteFilePath,String sersyncConfigFilePath){
		ArrayList<String> command =new ArrayList<String>();
		command.add(sersyncExcuteFilePath);
		command.add("-r");		
		command.add("-d");	
		command.add("-o");
		command.add(sersyncConfigFilePath);
		return command;
	}
	
	/**
	 * Example: ID 12 gives <sersyncConfigDirPath>12.xml.
	 */
	public static String getSersyncConfigFilePath(Long deployID){
		return DeployPlugin.sersyncConfigDirPath+deployID+".xml";
	}
	
	
	/**
	 * 创建用于处理sersync分发任务的线程
	 * @param deployID
	 */
	public static LinuxCommandExecutorThread executeSersyncCommand(Long  deployID){
		if(DeployPlugin.map.containsKey(deployID)){
			if(DeployPlugin.map.get(deployID).isRunning){
				return null;
			}
		}
		LinuxCommandExecutorThread executorThread=new LinuxCommandExecutorThread(SersyncDeployBL.sersyncCommand(DeployPlugin.sersyncExcuteFilePath, SersyncDeployBL.getSersyncConfigFilePath(deployID)));
		executorThread.start();
		return executorThread;
	}
	
	/**
	 * 创建sersync分发任务创建配置文件方法
	 * @param deploy
	 * @return
	 */
	public static boolean createSersyncConfigFile(ZCDeployConfig deploy){
		String xml="";
		String sourceDir = deploy.getSourceDir();
		// Only one trailing slash is removed before the path is appended to the site root.
		if(sourceDir.endsWith("/")){
			sourceDir = sourceDir.substring(0, sourceDir.lastIndexOf("/"));
		}
		sourceDir =SiteUtil.getSiteRoot(deploy.getSiteID(),deploy.getPlatformID())+sourceDir;
		xml += "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";
		xml += "<head version=\"2.5\">";
		xml += "    <host hostip=\"localhost\" port=\"8008\"></host> ";	
		xml += "    <debug start=\"false\"/> ";
		xml += "    <fileSystem xfs=\"false\"/>";
		xml += "    <filter start=\"false\">  ";
		xml += "	<exclude expression=\"(.*)\\.svn\"></exclude> ";
		xml += "	<exclude expression=\"(.*)\\.gz\"></exclude> ";
		xml += "	<exclude expression=\"^info/*\"></exclude> ";
		xml += "	<exclude expression=\"^static/*\"></exclude> ";
		xml += "    </filter>  ";
		xml += "    <inotify>";
		xml += "	<delete start=\"true\"/>";
		xml += "	<createFolder start=\"true\"/>";
		xml += "	<createFile start=\"true\"/>";
		xml += "	<closeWrite start=\"true\"/>";
		xml += "	<moveFrom start=\"true\"/> ";
		xml += "	<moveTo start=\"true\"/>";
		xml += "	<attrib start=\"false\"/>  ";
		xml += "	<modify start=\"true\"/>";
		xml += "    </inotify>  ";
		xml += "    <sersync> ";
		xml += "	<localpath watch=\""+sourceDir+"\"> ";
		//为每个远程服务器添加remote节点，主机或目录不合法时不生成配置文件
		String[] hosts=deploy.getHost().split("/");
		String[] targets=deploy.getTargetDir().split("/");
		for(int i=0;i<hosts.length;i++){
			if(StringUtil.isNotEmpty(hosts[i])){
				// Fewer targets than hosts, or any pair failing isPermitContinue, aborts the whole
				// file before anything is written.
				if(i>=targets.length||!isPermitContinue(hosts[i], targets[i])){
					return false;
				}
				xml += "<remote ip=\""+hosts[i]+"\" name=\""+targets[i]+"\"/>";
			}
		}
		xml += "	</localpath> ";
		xml += "	<rsync> ";
		xml += "	    <commonParams params=\"-artuz\"/> ";
		xml += "	    <auth start=\"false\" users=\"root\" passwordfile=\"/etc/rsync.pas\"/>";
		// The config's port is written into this element even though its start attribute is false.
		xml += "	    <userDefinedPort start=\"false\" port=\""+deploy.getPort()+"\"/><!-- port=874 -->";
		xml += "	    <timeout start=\"false\" time=\"100\"/><!-- timeout=100 --> ";
		xml += "	    <ssh start=\"false\"/>.";
		xml += "	</rsync> ";
		xml += "	<failLog path=\"/tmp/rsync_fail_log.sh\" timeToExecute=\"60\"/><!--default every 60mins execute once-->";
		xml += "	<crontab start=\"false\" schedule=\"600\"><!--600mins-->";
		xml += "	    <crontabfilter start=\"false\">";
		xml += "		<exclude expression=\"*.php\"></exclude> ";
		xml += "		<exclude expression=\"info/*\"></exclude> ";
		xml += "	    </crontabfilter>";
		xml += "	</crontab>  ";
		xml += "<plugin start=\"false\" name=\"command\"/>\\";
		xml += "    </sersync> ";
		xml += "    <plugin name=\"command\"> ";
		xml += "	<param prefix=\"/bin/sh\" suffix=\"\" ignoreError=\"true\"/>	<!--prefix /opt/tongbu/mmm.sh suffix-->";
		xml += "	<filter start=\"false\">  ";
		xml += "	    <include expression=\"(.*)\\.php\"/> ";
		xml += "	    <include expression=\"(.*)\\.sh\"/>  ";
		xml += "	</filter> ";
		xml += "    </plugin> ";
		xml += "</head> ";
		String sersyncConfigFilePath=SersyncDeployBL.getSersyncConfigFilePath(deploy.getID());
		if(FileUtil.exists(sersyncConfigFilePath)){
			File f=new File(sersyncConfigFilePath);
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				LogUtil.error(e.getMessage());
				return false;
			}
		}else{
			// Written in ISO-8859-1 to match the encoding named in the XML declaration.
			return FileUtil.writeText(sersyncConfigFilePath, xml,"ISO-8859-1");
		}
		return FileUtil.writeText(sersyncConfigFilePath, xml,"ISO-8859-1");
	}
	
	/**
	 * 判断当前操作系统是否支持sersync
	 * @return
	 */
	public static boolean sersyncEnable(){
		// True only when the OS name contains linux (case-insensitively) and the sersync
		// executable exists under the context path.
		if(Config.getOSName().toLowerCase().contains("linux")&&FileUtil.exists(DeployPlugin.sersyncExcuteFilePath)){
			return true;
		}
		return false;
	}
	
	/**
	 * 新增发布任务时调此方法
	 * @param deploy
	 * @return
	 */
	public synchronized static String createSersyncDeploy(ZCDeployConfig deploy){
		// Returns an empty string on success; any other value is a message for the user.
		if(createSersyncConfigFile(deploy)){
			LinuxCommandExecutorThread executorThread=executeSersyncCommand(deploy.getID());
			if(executorThread!=null){
				DeployPlugin.map.put(deploy.getID(), executorThread);
				return "";
			}else{
				return "但是分发任务“"+deploy.getName()+"”正在进行中，暂时不可重置，请稍后再重新操作！";	
			}
		}
		return "分发任务“"+deploy.getName()+"”创建分发配置文件失败！";
	}
	
	
	/**
	 * 重置Sersync任务
	 * @param deploy		当前要重置的任务对象
	 * @return
	 */
	public static synchronized String reloadSersyncDeploy(ZCDeployConfig deploy){
		// A disabled config only has its task terminated and its map entry removed.
		if("Y".equals(deploy.getEnable())){
			if(DeployPlugin.map.containsKey(deploy.getID())){	//当前对象已创建任务时需要终止该任务然后重新生成配置文件创建新的任务
				// A running task is never restarted here; only an idle mapped task is terminated
				// and then recreated.
				if(DeployPlugin.map.get(deploy.getID()).isRunning){ 
					return "已经有任务正在执行，30秒内只能重载一次，如果修改了配置需要重启，请稍后重新尝试！";
				}else{
					terminateSersyncDeploy(deploy.getID());
					return createSersyncDeploy(deploy);
				}
			}else{	//创建当前对象的分发任务
				return createSersyncDeploy(deploy);
			}
		}else{
			terminateSersyncDeploy(deploy.getID());
			return "";
		}
	}
	
	
	/**
	 * 取消分发任务
	 * @param deployID
	 */
	public static void terminateSersyncDeploy(long deployID){
		// No-op when the ID has no entry; otherwise the thread is terminated and its entry
		// dropped, so a later create starts fresh.
		if(DeployPlugin.map.containsKey(deployID)){
			DeployPlugin.map.get(deployID).terminate();
			DeployPlugin.map.remove(deployID);
		}
	}
	
	
	/**
	 * 判断sersync是否可以在当前服务器上执行
	 * @param host			远程服务器
	 * @param target		远程服务器存储目录
	 * @return						是否可以继续执行
	 */
	public static boolean isPermitContinue(String host,String target){
		if(StringUtil.isDigit(host.replace(".",""))&&target.indexOf(" ")==-1){
			return true;
		}
		return false;
	}
}
