/*
 * Queues file uploads and deletions and runs them against remote targets, caching one connection
 * per configuration ID. addFile appends items, skipping duplicates and capping the queue size.
 * deploy drains the queue and gets or opens each item's connection. It skips configurations whose
 * connection failed in the last two minutes, groups successes by configuration, and writes deploy
 * logs in one pass at the end. freeConnect disconnects connections idle for over two minutes.
 * currentDeployItem lets getDeployList show the item in progress.
 */
package com.fenvoza.deploy.util;

import com.fenvoza.deploy.IDeployType;
import com.fenvoza.deploy.bl.DeployLogBL;
import com.fenvoza.deploy.service.DeployTypeService;
import com.fenvoza.deploy.util.conn.AbstractDeployConn;
import com.fenvoza.framework.collection.Mapx;
import com.fenvoza.framework.utility.LogUtil;
import com.fenvoza.schema.ZCDeployConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DeployManager {
	private ConcurrentLinkedQueue<DeployItem> deployItems;

	private DeployItem currentDeployItem;

	private Mapx<Long, AbstractDeployConn> connMap;

	/**
	 * Configuration ID mapped to the time in milliseconds of its last failed connection; each
	 * failure overwrites the entry, and nothing here removes it.
	 */
	private Mapx<Long, Long> connectFailedMap = new Mapx<Long, Long>();

	private DeployManager() {
		deployItems = new ConcurrentLinkedQueue<DeployItem>();
		connMap = new Mapx<Long, AbstractDeployConn>();
	}

	/**
	 * <pre>
	 * 静态内部类单例模式：
	 *      用到该类时才加载单例对象
	 * </pre>
	 */
	private static class DeployManagerHolder {
		/**
		 * The JVM initializes the holder class on the first getInstance call only, so creation is
		 * lazy and thread-safe without a lock.
		 */
		private static final DeployManager INSTANCE = new DeployManager();
	}

	public static DeployManager getInstance() {
		return DeployManagerHolder.INSTANCE;
	}

	/**
	 * Returns null when DeployCache has no configuration for the ID. A cached connection that
	 * dropped is reconnected, but callers still check isConnected because connect may not succeed.
	 */
	private AbstractDeployConn getConn(long configid) {
		AbstractDeployConn conn = connMap.get(configid);
		if (conn != null) {
			if (!conn.isConnected()) {
				conn.connect();
			}
			return conn;
		}

		ZCDeployConfig config = DeployCache.getDeployConfig(configid);
		if (config == null) {
			return null;
		}

		IDeployType dType = DeployTypeService.getInstance().get(config.getMethod());
		conn = dType.getConnection(config);
		conn.connect();

		connMap.put(config.getID(), conn);

		return conn;
	}

	/**
	 * 移除指定分发配置的缓存连接
	 */
	public void removeConn(long configid) {
		connMap.remove(configid);
	}

	public synchronized boolean addFile(long configid, DeployItem.DeployType type, String sPath, String tPath) {
		// At 10000 pending items the file is refused and false is returned.
		if (deployItems.size() >= 10000) {
			return false;
		}

		DeployItem di = new DeployItem(configid, type, sPath, tPath);

		// Linear scan for an equal item, using DeployItem.eq; a duplicate returns true because the
		// file is already queued.
		for (DeployItem item : deployItems) {
			if (item.eq(di)) {
				LogUtil.debug("same file in deploy queue: " + di.sPath);
				return true;
			}
		}
		LogUtil.debug("add file to deploy queue: " + di.sPath);
		if (deployItems.size() > 0) {
			// Logs the size each time it reaches a multiple of 1000, e.g. 1000 or 2000.
			if (deployItems.size() % 1000 == 0) {
				LogUtil.debug("Deploy queue's size: " + deployItems.size());
			}
		}
		return deployItems.offer(di);
	}

	public void deploy() {
		if (deployItems == null || deployItems.size() == 0) {
			return;
		}

		LogUtil.debug("deploy begin....");
		long s = System.currentTimeMillis();
		int total = 0;
		Mapx<Long, List<DeployItem>> completeList = new Mapx<Long, List<DeployItem>>();
		List<DeployItem> list;
		while (deployItems.size() > 0) {
			// poll removes the head that peek returned, so each item is taken off the queue once
			// whatever its outcome.
			currentDeployItem = deployItems.peek();//检索但不移除此队列的头
			deployItems.poll();//检索并移除此队列的头，如果此队列为空，则返回 null
			// 连接失败后2分钟内不再尝试该配置
			if (connectFailedMap.containsKey(currentDeployItem.configid)) {
				// Within 120000 ms of a failure the item is dropped without a retry; a failure at
				// t=0 skips this configuration's items until t=120000.
				if (System.currentTimeMillis() - connectFailedMap.get(currentDeployItem.configid) < 1000 * 60 * 2) {
					continue;
				}
			}
			AbstractDeployConn conn = getConn(currentDeployItem.configid);
			if (conn == null || !conn.isConnected()) {
				// Recording the time makes later items for this configuration skip the connect
				// attempt for two minutes.
				connectFailedMap.put(currentDeployItem.configid, System.currentTimeMillis());
				LogUtil.warn("Deploy connection is not connected : " + currentDeployItem.configid);
				continue;
			}

			try {
				currentDeployItem.listener = conn.getDeployListener();

				if (currentDeployItem.deployType == DeployItem.DeployType.UPLOAD) {
					if (conn.upload(currentDeployItem.sPath, currentDeployItem.tPath)) {
						LogUtil.debug("deploy success: " + currentDeployItem.sPath);
						total++;

						list = completeList.get(currentDeployItem.configid);
						if (list == null) {
							list = new ArrayList<DeployItem>();
							completeList.put(currentDeployItem.configid, list);
						}
						list.add(currentDeployItem);
					}
				} else {
					// Deletion uses only the target path; the source path is only logged.
					if (conn.delete(currentDeployItem.tPath)) {
						LogUtil.debug("deploy delete success: " + currentDeployItem.sPath);
						total++;

						list = completeList.get(currentDeployItem.configid);
						if (list == null) {
							list = new ArrayList<DeployItem>();
							completeList.put(currentDeployItem.configid, list);
						}
						list.add(currentDeployItem);
					}
				}
			} catch (Exception e) {
				// An exception is printed and the loop goes on to the next item, which is not
				// counted or logged as complete.
				e.printStackTrace();
			}

			// total grows only on success, so this also logs after a failed item while total sits
			// on a multiple of 100, including 0.
			if (total % 100 == 0) {
				LogUtil.debug("Deploy file count: " + total);
			}
		}
		currentDeployItem = null;
		LogUtil.debug("deploy end, deploy file count: " + total + ", cost time:" + (System.currentTimeMillis() - s));

		LogUtil.debug("deploy log begin...");
		s = System.currentTimeMillis();
		// Logs are written once per configuration, after the queue is drained, with the current
		// time.
		for (long configid : completeList.keySet()) {
			DeployLogBL.updateLogs(completeList.get(configid), System.currentTimeMillis(), configid);
		}
		LogUtil.debug("deploy log end, cost:" + (System.currentTimeMillis() - s));
	}

	public ConcurrentLinkedQueue<DeployItem> getPendingList() {
		return deployItems;
	}

	/**
	 * Returns the running item first, then up to 100 pending items, skipping any equal to the
	 * running one; the queue is not changed.
	 */
	public List<DeployItem> getDeployList() {
		List<DeployItem> list = new ArrayList<DeployItem>();
		if (currentDeployItem != null) {
			list.add(currentDeployItem);
		}
		if (deployItems != null && deployItems.size() > 0) {
			int i = 0;
			for (DeployItem di : deployItems) {
				if (i >= 100) {//列出100任务待部署
					break;
				}
				if (di.eq(currentDeployItem)) {
					continue;
				}
				list.add(di);
				i++;
			}
		}
		return list;
	}

	public void freeConnect() {
		for (AbstractDeployConn conn : connMap.values()) {
			// The connection is disconnected but stays in connMap, so getConn reconnects it on
			// next use.
			if (System.currentTimeMillis() - conn.getLastActiveTime() > 1000 * 60 * 2) {
				conn.disconnect();
			}
		}
	}
}
