// Stand-in for the host platform's data layer: one row of an entity, its fields by name.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A reference field holds the referenced row (a DynamicObject) or its id; "r.id" and "r_id" give the id
 * and "r.p" reads through it. Names are case-insensitive. Fields given to set are the ones a save writes.
 */
public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new HashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject(String entityName, Map<String, Object> values) {
        this(entityName);
        values.forEach((name, value) -> this.values.put(key(name), value));
    }

    /**
     * "r.id" is kept as "r_id", so the id of a reference reads the same either way.
     */
    private static String key(String name) {
        String key = name.toLowerCase();
        return key.endsWith(".id") ? key.substring(0, key.length() - 3) + "_id" : key;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * The fields set since this object was made or loaded, with their values.
     */
    public Map<String, Object> getChangedValues() {
        Map<String, Object> result = new LinkedHashMap<>();
        changed.forEach(name -> result.put(name, values.get(name)));
        return result;
    }

    public Object get(String name) {
        String key = key(name);
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object ref = get(key.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(key.substring(dot + 1)) : null;
        }
        if (key.endsWith("_id")) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return null;
    }

    public void set(String name, Object value) {
        String key = key(name);
        values.put(key, value);
        values.remove(key + "_id");
        changed.add(key);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public Object getPkValue() {
        return get("id");
    }
}
