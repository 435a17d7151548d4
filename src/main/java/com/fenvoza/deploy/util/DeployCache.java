/*
 * Supplies deploy configuration records to the framework cache under one provider ID and one type
 * name. When the whole type is missing, it loads every configuration row. When one key is missing,
 * it loads that single row by ID. getDeployConfig is the read path callers use.
 */
package com.fenvoza.deploy.util;

import com.fenvoza.framework.cache.CacheDataProvider;
import com.fenvoza.framework.cache.CacheManager;
import com.fenvoza.framework.collection.CacheMapx;
import com.fenvoza.framework.orm.DAOSet;
import com.fenvoza.framework.utility.ObjectUtil;
import com.fenvoza.schema.ZCDeployConfig;

public class DeployCache extends CacheDataProvider {
	public static final String ProviderID = "Deploy";

	public static final String Type_DeployConfig = "DeployConfig";

	@Override
	public String getExtendItemID() {
		return ProviderID;
	}

	@Override
	public String getExtendItemName() {
		return "分发任务缓存";
	}

	@Override
	public void onKeyNotFound(String type, String key) {
		if (type.equals(Type_DeployConfig)) {
			ZCDeployConfig schema = new ZCDeployConfig();
			schema.setID(key);
			// fill() returning false means no row has that ID, so nothing is cached and the lookup
			// stays empty.
			if (schema.fill()) {
				CacheManager.set(ProviderID, type, key, schema);
			}
		}
	}

	@Override
	public void onTypeNotFound(String type) {
		// The empty map is registered first, so the type exists even for an unknown type name or a
		// query that returns no rows.
		CacheManager.setMapx(ProviderID, type, new CacheMapx());
		if (type.equals(Type_DeployConfig)) {
			DAOSet<ZCDeployConfig> set = new ZCDeployConfig().query();
			for (ZCDeployConfig schema : set) {
				CacheManager.set(ProviderID, type, schema.getID(), schema);
			}
		}
	}

	public static ZCDeployConfig getDeployConfig(long id) {
		// An ID that ObjectUtil counts as empty returns null without touching the cache.
		if (ObjectUtil.empty(id)) {
			return null;
		}
		return (ZCDeployConfig) CacheManager.get(ProviderID, Type_DeployConfig, id);
	}

}
