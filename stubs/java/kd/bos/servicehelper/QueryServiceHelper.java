// Stand-in for the host platform's data layer: flat queries whose rows answer exactly the names selected.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * A reference selected as "r" gives its id; dotted names read through the references.
 */
public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static boolean exists(String entity, Object pk) {
        Map<String, String> columns = Map.of("id", "t0.fid");
        return !new EntitySql(entity).select(columns, new QFilter[] {new QFilter("id", "=", pk)}, null, 1).isEmpty();
    }

    public static DynamicObjectCollection query(String entity, String properties, QFilter[] filters, String orderBy) {
        EntitySql sql = new EntitySql(entity);
        Map<String, String> columns = new LinkedHashMap<>();
        for (String property : properties.split(",")) {
            columns.put(property.trim(), sql.column(property));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        sql.select(columns, filters, orderBy, 0).forEach(row -> rows.add(new DynamicObject(entity, row)));
        return rows;
    }
}
