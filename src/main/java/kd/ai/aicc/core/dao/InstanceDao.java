/*
 * Loads the enabled aicc_instance rows that belong to a set of service ids and maps each one
 * through ServiceDao.toInstance, so these rows become Instance objects exactly as service entry
 * rows do. Every member is static and the class keeps no state.
 */
package kd.ai.aicc.core.dao;

import java.util.ArrayList;
import java.util.List;

import kd.ai.aicc.core.domain.Instance;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the model instances of aicc_instance.
 */
public class InstanceDao {

	public static final String INSTANCE_ENTITY_NAME = "aicc_instance";

	private InstanceDao() {
	}

	/**
	 * Returns the enabled instances of the given services, mapped as ServiceDao maps its entry rows.
	 */
	public static List<Instance> queryInstanceByServiceIdList(List<Long> serviceIdList) {
		// Both filters are passed in one array and must hold together: the enable flag is compared
		// with the string "1", and the service is matched through its id.
		QFilter[] filters = { new QFilter(Property.ENABLE, "=", "1"),
				new QFilter(String.format("%s.id", Property.SERVICE), "in", serviceIdList) };
		// Only the listed properties are requested, so a field newly read by the mapping must also
		// be added here.
		String properties = String.join(",", Property.ID, Property.MODELURL, Property.AUTHURL, Property.MAXPARALLEL,
				Property.PARALLELTYPE, Property.AUTHTYPE, Property.CUSTOMHEADER, Property.CUSTOMPARAM,
				Property.CLIENTID, Property.SECRETKEY, Property.APIKEY, Property.PROXYUSERSECRETKEY,
				String.format("%s.id", Property.SERVICE));
		DynamicObject[] instanceObjs = BusinessDataServiceHelper.load(INSTANCE_ENTITY_NAME, properties, filters);
		List<Instance> instances = new ArrayList<>(instanceObjs.length);
		for (DynamicObject instanceObj : instanceObjs) {
			instances.add(ServiceDao.toInstance(instanceObj));
		}
		return instances;
	}
}
