// SKELETON - to be written
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) { throw new UnsupportedOperationException(); }
    public static DynamicObject loadSingle(Object pk, String entity) { throw new UnsupportedOperationException(); }
    public static DynamicObject loadSingle(Object pk, String entity, String properties) { throw new UnsupportedOperationException(); }
    public static DynamicObject loadSingle(String entity, QFilter[] filters) { throw new UnsupportedOperationException(); }
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String properties) { throw new UnsupportedOperationException(); }
    public static DynamicObject[] load(String entity, String properties, QFilter[] filters) { throw new UnsupportedOperationException(); }
    public static DynamicObject[] load(String entity, String properties, QFilter[] filters, String orderBy, int top) { throw new UnsupportedOperationException(); }
}
