// Stand-in for the host platform's data layer: plain SQL on one embedded H2 database, whatever the route.
package kd.bos.db;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import org.h2.tools.RunScript;

import kd.bos.exception.KDException;

public class DB {
    private static Connection connection;

    private DB() {
    }

    public static long genLongId(String table) {
        return query(null, "select next value for aicc_id", null, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet resultSet = statement.executeQuery()) {
            return handler.handle(resultSet);
        } catch (Exception e) {
            throw new KDException(e.getMessage() + ": " + sql);
        }
    }

    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (Exception e) {
            throw new KDException(e.getMessage() + ": " + sql);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws Exception {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object param = params[i];
            statement.setObject(i + 1, param instanceof Date && !(param instanceof Timestamp)
                    ? new Timestamp(((Date) param).getTime()) : param);
        }
        return statement;
    }

    /**
     * Opens the database named by aicc.db.url, runs the schema, then the data file named by aicc.db.data.
     */
    private static Connection connection() throws Exception {
        if (connection == null) {
            Connection opened = DriverManager.getConnection(
                    System.getProperty("aicc.db.url", "jdbc:h2:mem:aicc;DB_CLOSE_DELAY=-1"));
            try (Reader schema = new InputStreamReader(DB.class.getResourceAsStream("/aicc_schema.sql"),
                    StandardCharsets.UTF_8)) {
                RunScript.execute(opened, schema);
            }
            String data = System.getProperty("aicc.db.data");
            if (data != null) {
                try (Reader reader = Files.newBufferedReader(Path.of(data))) {
                    RunScript.execute(opened, reader);
                }
            }
            connection = opened;
        }
        return connection;
    }
}
