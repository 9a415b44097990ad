// SKELETON - to be written
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    public static void save(DynamicObject[] objects) { throw new UnsupportedOperationException(); }
    public static void update(DynamicObject object) { throw new UnsupportedOperationException(); }
    public static void update(DynamicObject[] objects) { throw new UnsupportedOperationException(); }
}
