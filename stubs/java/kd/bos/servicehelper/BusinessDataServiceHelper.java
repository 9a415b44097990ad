// Stand-in for the host platform's data layer: loads entity rows as DynamicObjects.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * A loaded reference gives its id as "r.id" or "r_id", and the referenced row as "r" when "r" or "r.p" is
 * asked for. Without properties every field, every reference and every entry is loaded; the
 * rows loaded for references and entries hold their own references as ids.
 */
public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        EntitySql.fields(entity);
        return new DynamicObject(entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, entity, null);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String properties) {
        return first(load(entity, properties, new QFilter[] {new QFilter("id", "=", pk)}, null, 1, true));
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return first(load(entity, null, filters, null, 1, true));
    }

    /**
     * No cache is read in this stub, so every call queries the table and sees the latest row,
     * whereas the platform serves this call from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String properties) {
        return loadSingle(pk, entity, properties);
    }

    public static DynamicObject[] load(String entity, String properties, QFilter[] filters) {
        return load(entity, properties, filters, null, 0);
    }

    public static DynamicObject[] load(String entity, String properties, QFilter[] filters, String orderBy, int top) {
        return load(entity, properties, filters, orderBy, top, true).toArray(new DynamicObject[0]);
    }

    private static DynamicObject first(List<DynamicObject> objects) {
        return objects.isEmpty() ? null : objects.get(0);
    }

    private static List<DynamicObject> load(String entity, String properties, QFilter[] filters, String orderBy,
            int top, boolean withReferences) {
        Map<String, String> fields = EntitySql.fields(entity);
        Map<String, String> entryEntities = EntitySql.entries(entity);
        Set<String> selected = new HashSet<>();
        Set<String> loadedRefs = new HashSet<>();
        Set<String> entries = new HashSet<>();
        selected.add("id");
        if (properties == null) {
            selected.addAll(fields.keySet());
            if (withReferences) {
                fields.keySet().stream().filter(f -> EntitySql.isReference(entity, f)).forEach(loadedRefs::add);
                entries.addAll(entryEntities.keySet());
            }
        } else {
            for (String property : properties.toLowerCase().split(",")) {
                String path = property.trim();
                String root = path.split("\\.")[0];
                if (!fields.containsKey(root) && root.endsWith("_id")) {
                    root = root.substring(0, root.length() - 3);
                }
                if (entryEntities.containsKey(root)) {
                    entries.add(root);
                    continue;
                }
                selected.add(root);
                if (EntitySql.isReference(entity, root) && !path.equals(root + ".id") && !path.equals(root + "_id")) {
                    loadedRefs.add(root);
                }
            }
        }
        EntitySql sql = new EntitySql(entity);
        Map<String, String> columns = new LinkedHashMap<>();
        selected.forEach(field -> columns.put(EntitySql.isReference(entity, field) ? field + "_id" : field,
                sql.column(field)));
        List<DynamicObject> objects = new ArrayList<>();
        for (Map<String, Object> row : sql.select(columns, filters, orderBy, top)) {
            for (String ref : loadedRefs) {
                Object id = row.get(ref + "_id");
                row.put(ref, id == null ? null
                        : first(load(fields.get(ref), null, new QFilter[] {new QFilter("id", "=", id)}, null, 1, false)));
            }
            for (String entry : entries) {
                row.put(entry, loadEntry(entity, entryEntities.get(entry), row.get("id")));
            }
            objects.add(new DynamicObject(entity, row));
        }
        return objects;
    }

    private static DynamicObjectCollection loadEntry(String parent, String entryEntity, Object parentId) {
        String parentRef = EntitySql.fields(entryEntity).entrySet().stream().filter(e -> e.getValue().equals(parent))
                .findFirst().orElseThrow().getKey();
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(load(entryEntity, null, new QFilter[] {new QFilter(parentRef + ".id", "=", parentId)}, "id", 0,
                false));
        return rows;
    }
}
