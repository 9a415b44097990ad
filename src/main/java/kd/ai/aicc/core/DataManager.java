/*
 * Looks up services and tenants for the gateway through one shared instance. Services come from
 * ServiceDao by id or by number; tenants are loaded as aicc_tenant business objects, by id or by
 * the pair of cq tenant id and product instance id, and copied into Tenant objects.
 */
package kd.ai.aicc.core;

import kd.ai.aicc.core.dao.Property;
import kd.ai.aicc.core.dao.ServiceDao;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.Tenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Per-account look-ups of services and tenants. Each runs under the account's request context.
 */
public class DataManager {
    public static final String TENANT_ENTITY_NAME = "aicc_tenant";

    private static final DataManager INSTANCE = new DataManager();

    private DataManager() {
    }

    public static DataManager getInstance() {
        return INSTANCE;
    }

    public Service findService(String accountId, long serviceId) {
        return ServiceDao.getService(serviceId);
    }

    public Service findServiceByNumber(String accountId, String number) {
        return ServiceDao.getService(number);
    }

    public Tenant findTenantById(String accountId, long tenantId) {
        return toTenant(BusinessDataServiceHelper.loadSingle(tenantId, TENANT_ENTITY_NAME));
    }

    public Tenant findTenantByCqTenantIdAndProdInstId(String accountId, String cqTenantId, String prodInstCode) {
        // Both filters must hold, so a tenant matches only on the pair of values together.
        QFilter[] filters = {new QFilter(Property.CQTENANTID, "=", cqTenantId),
                new QFilter(Property.PRODINSTID, "=", prodInstCode)};
        return toTenant(BusinessDataServiceHelper.loadSingle(TENANT_ENTITY_NAME, filters));
    }

    /**
     * Copies id, cq tenant id, product instance id and the BUYQPS value; a missing record gives
     * null rather than an empty Tenant.
     */
    private Tenant toTenant(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        Tenant tenant = new Tenant();
        tenant.setId(obj.getLong(Property.ID));
        tenant.setCqTenantId(obj.getString(Property.CQTENANTID));
        tenant.setProdInstId(obj.getString(Property.PRODINSTID));
        tenant.setBuyQps(obj.getInt(Property.BUYQPS));
        return tenant;
    }
}
