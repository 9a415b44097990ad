// Stand-in for the host platform's data layer: writes the fields set on DynamicObjects to their tables.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Only the fields set on an object are written: a new row gets them (and a generated id when it has none),
 * an existing row has just those columns changed. A reference takes an id or a DynamicObject (its id).
 */
public class SaveServiceHelper {
    private static final DBRoute ROUTE = DBRoute.of("aicc");
    private static final Map<String, Set<String>> COLUMNS = new ConcurrentHashMap<>();

    private SaveServiceHelper() {
    }

    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            String table = "t_" + object.getEntityName();
            if (object.getLong("id") == 0) {
                object.set("id", DB.genLongId(table));
            }
            List<Object> params = new ArrayList<>();
            List<String> columns = columns(object, params);
            columns.add("fid");
            params.add(object.getPkValue());
            DB.update(ROUTE, "merge into " + table + " (" + String.join(", ", columns) + ") key (fid) values ("
                    + "?, ".repeat(columns.size() - 1) + "?)", params.toArray());
        }
    }

    public static void update(DynamicObject object) {
        List<Object> params = new ArrayList<>();
        List<String> columns = columns(object, params);
        if (columns.isEmpty()) {
            return;
        }
        params.add(object.getPkValue());
        DB.update(ROUTE, "update t_" + object.getEntityName() + " set " + String.join(" = ?, ", columns)
                + " = ? where fid = ?", params.toArray());
    }

    public static void update(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            update(object);
        }
    }

    /**
     * The columns of the fields set on the object but its id, their values added to params.
     */
    private static List<String> columns(DynamicObject object, List<Object> params) {
        String table = ("t_" + object.getEntityName()).toUpperCase();
        Set<String> existing = COLUMNS.get(table);
        if (existing == null) {
            existing = DB.query(ROUTE, "select column_name from information_schema.columns where table_name = ?",
                    new Object[] {table}, rs -> {
                        Set<String> names = ConcurrentHashMap.newKeySet();
                        while (rs.next()) {
                            names.add(rs.getString(1).toLowerCase());
                        }
                        return names;
                    });
            COLUMNS.put(table, existing);
        }
        List<String> columns = new ArrayList<>();
        for (Map.Entry<String, Object> field : object.getChangedValues().entrySet()) {
            if (field.getKey().equals("id")) {
                continue;
            }
            String column = "f" + field.getKey();
            columns.add(existing.contains(column) ? column : column + "id");
            Object value = field.getValue();
            params.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return columns;
    }
}
