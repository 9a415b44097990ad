// SKELETON - to be written
package kd.bos.db;

public class DB {
    public static long genLongId(String table) { throw new UnsupportedOperationException(); }
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) { throw new UnsupportedOperationException(); }
    public static int update(DBRoute route, String sql, Object[] params) { throw new UnsupportedOperationException(); }
}
