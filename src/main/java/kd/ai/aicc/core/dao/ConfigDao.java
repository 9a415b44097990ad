/*
 * Reads and writes the single configuration record of entity aicc_config, always addressed by the
 * fixed CONFIG_ID. Secret keys are stored encoded: getConfig loads from cache and decodes them
 * with Encrypters, while toObj encodes them before saveConfig or updateConfig persist the object.
 */
package kd.ai.aicc.core.dao;

import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.domain.Config;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ConfigDao {

	public static final String ENTITY_NAME = "aicc_config";
	/**
	 * Primary key of the one configuration row; toObj ignores any id on the passed Config and
	 * always writes this one.
	 */
	public static final long CONFIG_ID = 1767599069259225288L;

	private ConfigDao() {
	}

	public static Config getConfig() {
		String properties = String.format("%s,%s,%s,%s", Property.ID, Property.PUBLICCLOUDSERVERURL, Property.SECRETKEY, Property.PROXYUSERSECRETKEY);
		// Only the four listed properties are loaded, so any other field of the row stays
		// unpopulated on obj.
		DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(CONFIG_ID, ENTITY_NAME, properties);
		if (obj == null) {
			// A missing row is an error rather than a null return, so callers never receive a null
			// Config.
			throw new KDBizException(Constant.getCONFIG_NOT_INIT_ERROR());
		}
		Config config = new Config();
		config.setId(CONFIG_ID);
		config.setPublicCloudServerUrl(obj.getString(Property.PUBLICCLOUDSERVERURL));
		config.setSecretKey(Encrypters.decode(obj.getString(Property.SECRETKEY)));
		config.setProxyUserSecretKey(Encrypters.decode(obj.getString(Property.PROXYUSERSECRETKEY)));
		return config;
	}

	public static void saveConfig(Config config) {
		DynamicObject obj = toObj(config);
		SaveServiceHelper.save(new DynamicObject[] { obj });
	}

	public static void updateConfig(Config config) {
		DynamicObject obj = toObj(config);
		SaveServiceHelper.update(obj);
	}

	public static DynamicObject toObj(Config config) {
		// A fresh object rather than the stored row, so it carries only the id and the three
		// fields set below.
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
		obj.set(Property.ID, CONFIG_ID);
		obj.set(Property.PUBLICCLOUDSERVERURL, config.getPublicCloudServerUrl());
		obj.set(Property.SECRETKEY, Encrypters.encode(config.getSecretKey()));
		obj.set(Property.PROXYUSERSECRETKEY, Encrypters.encode(config.getProxyUserSecretKey()));
		return obj;
	}
}
