/*
 * Gives tests direct access to the "aidb" route. reset truncates every table in the PUBLIC schema
 * so each test starts empty, sql runs any insert or update with positional parameters, and await
 * polls a task's stored result until it reaches success, failed or stopped.
 */
package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;

import kd.ai.aicc.core.dao.TaskDao;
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
        // Table names are read from information_schema when reset runs, so every table in the
        // schema is emptied without being listed here.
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

    /**
     * Waits up to 10 s for the task to end and gives its stored result.
     */
    public static TaskResult await(long taskId) throws InterruptedException {
        // 100 polls 100 ms apart give the 10 s limit. fail throws, so its declared return value is
        // never reached.
        for (int i = 0; i < 100; i++) {
            TaskResult result = TaskDao.queryTaskResult(new long[] {taskId}).get(0);
            if (List.of("success", "failed", "stopped").contains(result.getStatus())) {
                return result;
            }
            Thread.sleep(100);
        }
        return fail("task " + taskId + " did not end");
    }
}
