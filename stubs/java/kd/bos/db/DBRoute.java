// Stand-in for the host platform's data layer: a database route; every name leads to the one database.
package kd.bos.db;

public class DBRoute {
    private static final DBRoute ROUTE = new DBRoute();

    private DBRoute() {
    }

    public static DBRoute of(String name) {
        return ROUTE;
    }
}
