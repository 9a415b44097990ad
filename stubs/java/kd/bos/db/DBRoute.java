// SKELETON - to be written
package kd.bos.db;

public class DBRoute {
    public static DBRoute of(String name) { throw new UnsupportedOperationException(); }
}
