// Stand-in for the host platform: names the database a statement goes to (one store here).
package kd.bos.db;

public class DBRoute {

    /**
     * The route key is dropped, unlike the platform's DBRoute, which keeps it to choose the
     * database.
     */
    public DBRoute(String routeKey) {
    }
}
