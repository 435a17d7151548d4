/*
 * Keeps one open deploy connection per configuration ID so callers reuse it. Callers take the
 * shared instance and ask for a connection by configuration. A missing one is built through the
 * deploy type registered for the configuration's method, connected, and then stored.
 */
package com.fenvoza.deploy.util;

import com.fenvoza.deploy.IDeployType;
import com.fenvoza.deploy.service.DeployTypeService;
import com.fenvoza.deploy.util.conn.AbstractDeployConn;
import com.fenvoza.framework.collection.Mapx;
import com.fenvoza.schema.ZCDeployConfig;

import java.util.Collection;
import java.util.concurrent.locks.ReentrantLock;

public class ActiveConnManager {
	//懒汉单例模式(Double-Check模式)
	private static ReentrantLock lock = new ReentrantLock();
	/**
	 * volatile makes the instance written under the lock visible to threads doing the unlocked
	 * first check.
	 */
	private static volatile ActiveConnManager instance = null;
	private Mapx<Long, AbstractDeployConn> connMap = new Mapx<Long, AbstractDeployConn>();
	
	public static ActiveConnManager getInstance(){
		if(instance == null){//此处可能有多个线程同时进入
			lock.lock();
			try{
				if(instance == null){//获得锁后再次检查，之前可能已有线程创建了实例
					instance = new ActiveConnManager();
				}
			}finally{
				lock.unlock();
			}
		}
		return instance;
	}
	
	/**
	 * Synchronized so two callers with the same new ID cannot both miss the map and each build a
	 * connection.
	 */
	public synchronized AbstractDeployConn getDeployConn(ZCDeployConfig dConfig){
		AbstractDeployConn conn = connMap.get(dConfig.getID());
		if(conn != null){
			if(!conn.isConnected()){
				conn.connect();
			}
			
			return conn;
		}
		
		IDeployType dType = DeployTypeService.getInstance().get( dConfig.getMethod());
		
		conn = dType.getConnection(dConfig);
		conn.connect();
		
		connMap.put(dConfig.getID(), conn);
		
		return conn;
	}
	
	public Collection<AbstractDeployConn> getDeployConnList(){
		return connMap.values();
	}

	public void remove(long configid) {
		connMap.remove(configid);
	}
}
