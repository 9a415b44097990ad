// Stand-in for the host platform's data layer: entity metadata read off the H2 schema, and SELECTs built on it.
package kd.bos.servicehelper;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

/**
 * Entity x is table t_x, field p column fp, reference r column frid whose COMMENT names the referenced
 * entity. An entry table's COMMENT reads "entryname of parententity".
 */
final class EntitySql {
    static final DBRoute ROUTE = DBRoute.of("aicc");
    private static final Map<String, Map<String, String>> FIELDS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> ENTRIES = new ConcurrentHashMap<>();

    private final String entity;
    private final List<String> joins = new ArrayList<>();
    private final Map<String, String> aliases = new HashMap<>();
    private final List<Object> params = new ArrayList<>();

    EntitySql(String entity) {
        this.entity = entity;
    }

    /**
     * Field name to the referenced entity, or "" for a plain field.
     */
    static Map<String, String> fields(String entity) {
        Map<String, String> fields = FIELDS.get(entity);
        if (fields == null) {
            fields = DB.query(ROUTE, "select column_name, remarks from information_schema.columns "
                    + "where table_name = ? order by ordinal_position", new Object[] {table(entity)}, rs -> {
                        Map<String, String> result = new LinkedHashMap<>();
                        while (rs.next()) {
                            String field = rs.getString(1).toLowerCase().substring(1);
                            String ref = rs.getString(2);
                            if (ref == null || ref.isEmpty()) {
                                result.put(field, "");
                            } else {
                                result.put(field.substring(0, field.length() - 2), ref);
                            }
                        }
                        return result;
                    });
            if (fields.isEmpty()) {
                throw new IllegalArgumentException("no entity " + entity);
            }
            FIELDS.put(entity, fields);
        }
        return fields;
    }

    /**
     * Entry name to the entity of its child table.
     */
    static Map<String, String> entries(String entity) {
        Map<String, String> entries = ENTRIES.get(entity);
        if (entries == null) {
            entries = DB.query(ROUTE, "select table_name, remarks from information_schema.tables where remarks like ?",
                    new Object[] {"% of " + entity}, rs -> {
                        Map<String, String> result = new HashMap<>();
                        while (rs.next()) {
                            result.put(rs.getString(2).split(" ")[0], rs.getString(1).toLowerCase().substring(2));
                        }
                        return result;
                    });
            ENTRIES.put(entity, entries);
        }
        return entries;
    }

    static boolean isReference(String entity, String field) {
        String ref = fields(entity).get(field);
        return ref != null && !ref.isEmpty();
    }

    private static String table(String entity) {
        return ("t_" + entity).toUpperCase();
    }

    /**
     * The column of a property path such as "number", "service.id", "llmtype_id" or "service.group.number",
     * adding the joins it needs.
     */
    String column(String path) {
        String[] parts = path.trim().toLowerCase().split("\\.");
        String alias = "t0";
        String current = entity;
        String prefix = "";
        for (int i = 0; i < parts.length - 1; i++) {
            if (!isReference(current, parts[i])) {
                throw new IllegalArgumentException("no reference " + parts[i] + " in " + path + " of " + entity);
            }
            if (i == parts.length - 2 && "id".equals(parts[i + 1])) {
                return alias + ".f" + parts[i] + "id";
            }
            prefix += "." + parts[i];
            String next = aliases.get(prefix);
            if (next == null) {
                next = "t" + (aliases.size() + 1);
                aliases.put(prefix, next);
                joins.add(" left join t_" + fields(current).get(parts[i]) + " " + next + " on " + next + ".fid = "
                        + alias + ".f" + parts[i] + "id");
            }
            alias = next;
            current = fields(current).get(parts[i]);
        }
        String field = parts[parts.length - 1];
        if (field.endsWith("_id") && isReference(current, field.substring(0, field.length() - 3))) {
            return alias + ".f" + field;
        }
        String ref = fields(current).get(field);
        if (ref == null) {
            throw new IllegalArgumentException("no field " + path + " of " + entity);
        }
        return alias + ".f" + field + (ref.isEmpty() ? "" : "id");
    }

    private String condition(QFilter filter) {
        String column = column(filter.getProperty());
        String compare = filter.getCompare().trim().toLowerCase();
        if ("in".equals(compare)) {
            List<Object> values = new ArrayList<>();
            Object value = filter.getValue();
            if (value instanceof Collection) {
                values.addAll((Collection<?>) value);
            } else if (value != null && value.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(value); i++) {
                    values.add(Array.get(value, i));
                }
            } else {
                values.add(value);
            }
            if (values.isEmpty()) {
                return "1 = 0";
            }
            params.addAll(values);
            return column + " in (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
        }
        if (!Arrays.asList("=", ">", ">=").contains(compare)) {
            throw new IllegalArgumentException("unsupported compare " + compare);
        }
        params.add(filter.getValue());
        return column + " " + compare + " ?";
    }

    /**
     * Runs the SELECT of the given columns (already resolved by column) and gives each row by name.
     */
    List<Map<String, Object>> select(Map<String, String> columns, QFilter[] filters, String orderBy, int top) {
        List<String> where = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            where.add(condition(filter));
        }
        List<String> order = new ArrayList<>();
        for (String item : orderBy == null || orderBy.isBlank() ? new String[0] : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            String direction = words.length > 1 ? words[1].toLowerCase() : "asc";
            if (!direction.equals("asc") && !direction.equals("desc")) {
                throw new IllegalArgumentException("bad order " + orderBy);
            }
            order.add(column(words[0]) + " " + direction);
        }
        String sql = "select " + String.join(", ", columns.values()) + " from t_" + entity + " t0"
                + String.join("", joins) + (where.isEmpty() ? "" : " where " + String.join(" and ", where))
                + (order.isEmpty() ? "" : " order by " + String.join(", ", order)) + (top > 0 ? " limit " + top : "");
        List<String> names = new ArrayList<>(columns.keySet());
        return DB.query(ROUTE, sql, params.toArray(), rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 0; i < names.size(); i++) {
                    row.put(names.get(i), rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return rows;
        });
    }
}
