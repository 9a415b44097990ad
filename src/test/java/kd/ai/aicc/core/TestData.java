package kd.ai.aicc.core;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Fixtures on the data layer's database.
 */
public final class TestData {
    private static final DBRoute ROUTE = DBRoute.of("aidb");

    private TestData() {
    }

    /**
     * Empties every table.
     */
    public static void reset() {
        List<String> tables = DB.query(ROUTE, "select table_name from information_schema.tables where table_schema = 'PUBLIC'",
                null, rs -> {
                    List<String> names = new ArrayList<>();
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                    return names;
                });
        tables.forEach(table -> DB.update(ROUTE, "truncate table " + table, null));
    }

    public static int sql(String sql, Object... params) {
        return DB.update(ROUTE, sql, params);
    }
}
