// SKELETON - to be written
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entity, Object pk) { throw new UnsupportedOperationException(); }
    public static DynamicObjectCollection query(String entity, String properties, QFilter[] filters, String orderBy) { throw new UnsupportedOperationException(); }
}
