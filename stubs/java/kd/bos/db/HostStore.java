// Stand-in for the host platform: the one store of the stand-in, an in-memory H2 database shared by
// the ORM helpers and raw SQL (DB). Every entity with a metadata file gets its tables when the store
// starts. Statements run on the current transaction's connection (TX), else in auto-commit.
package kd.bos.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeBase;
import kd.bos.entity.EntryType;
import kd.bos.entity.FieldProp;
import kd.bos.entity.MainEntityType;

public final class HostStore {

    private static final String URL = "jdbc:h2:mem:hoststore;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000";
    private static final Deque<Connection> IDLE = new ArrayDeque<>();
    private static Connection auto;
    private static boolean ready;

    private static synchronized Connection open() {
        try {
            Connection c = DriverManager.getConnection(URL, "sa", "");
            if (!ready) {
                ready = true;
                try (Statement st = c.createStatement()) {
                    for (String entity : EntityMetadataCache.allEntities()) {
                        createTables(st, EntityMetadataCache.getDataEntityType(entity), null);
                    }
                }
            }
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open the store: " + e.getMessage(), e);
        }
    }

    private static void createTables(Statement st, EntityTypeBase type, String parentPkType) throws SQLException {
        String table = type.getTable();
        String pk = type.getParentColumn() == null && type.isStringPk() ? "VARCHAR(64)" : "BIGINT";
        st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + type.getPkColumn() + " " + pk + " PRIMARY KEY"
                + (parentPkType == null ? "" : ", " + type.getParentColumn() + " " + parentPkType) + ")");
        for (FieldProp f : type.getFields().values()) {
            st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + f.getColumn() + " " + sqlType(f));
        }
        for (EntryType e : type.getEntries().values()) {
            createTables(st, e, pk);
        }
    }

    private static String sqlType(FieldProp f) {
        switch (f.getType()) {
            case "long":
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(23,10) DEFAULT 0";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            case "date":
            case "datetime":
                return "TIMESTAMP";
            case "ref":
                MainEntityType ref = f.getRefType();
                return ref != null && ref.isStringPk() ? "VARCHAR(64) DEFAULT ''" : "BIGINT DEFAULT 0";
            default:
                return "VARCHAR DEFAULT ''";
        }
    }

    /** A connection of its own for a new transaction (auto-commit off). */
    public static synchronized Connection acquire() {
        Connection c = IDLE.poll();
        try {
            if (c == null) {
                c = open();
            }
            c.setAutoCommit(false);
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static synchronized void release(Connection c) {
        IDLE.push(c);
    }

    private static Connection current() {
        Connection c = TX.currentConnection();
        if (c != null) {
            return c;
        }
        synchronized (HostStore.class) {
            if (auto == null) {
                auto = open();
            }
            return auto;
        }
    }

    /** Runs a query; the column labels (lower case) go into labels when it is not null. */
    public static List<Object[]> query(String sql, Object[] params, List<String> labels) {
        try (PreparedStatement ps = current().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                for (int i = 1; labels != null && i <= n; i++) {
                    labels.add(md.getColumnLabel(i).toLowerCase());
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = fromDb(rs.getObject(i + 1));
                    }
                    rows.add(row);
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static int update(String sql, Object[] params) {
        try (PreparedStatement ps = current().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static int[] batch(String sql, List<Object[]> rows) {
        try (PreparedStatement ps = current().prepareStatement(sql)) {
            for (Object[] row : rows) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            } else if (v instanceof Date && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v instanceof Enum) {
                v = v.toString();
            }
            ps.setObject(i + 1, v);
        }
    }

    private static Object fromDb(Object v) throws SQLException {
        if (v instanceof Clob) {
            return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }
}
