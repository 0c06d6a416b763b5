/*
 * Stand-in for the platform's query service (the platform and its database cannot be had). It
 * runs the query on an embedded H2 database (JDBC URL from the system property cim.db.url) whose
 * tables carry the entity names. Dotted reference paths in the fields, the filters and the order
 * become left joins along the schema's foreign keys; filter values are bound as parameters.
 */
package kd.bos.servicehelper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Expr;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty("cim.db.url", "jdbc:h2:mem:cim;DB_CLOSE_DELAY=-1"));
    }

    /**
     * algoKey is ignored in this stub; the platform uses it as the key under which its data engine
     * runs the query.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        try (Connection conn = getConnection()) {
            Joins joins = new Joins(conn, entityName);
            List<String> names = new ArrayList<>();
            List<String> columns = new ArrayList<>();
            for (String item : Expr.splitTopLevel(selectFields)) {
                List<String> tokens = Expr.tokenize(item);
                int n = tokens.size();
                String name = n == 1 ? tokens.get(0) : item.trim();
                if (n >= 3 && "as".equalsIgnoreCase(tokens.get(n - 2))) {
                    name = tokens.get(n - 1);
                    tokens = tokens.subList(0, n - 2);
                } else if (n == 2) {
                    name = tokens.get(n - 1);
                    tokens = tokens.subList(0, n - 1);
                }
                names.add(name);
                columns.add(joins.translate(tokens) + " AS \"" + name + "\"");
            }
            List<Object> params = new ArrayList<>();
            List<String> where = new ArrayList<>();
            for (QFilter filter : filters) {
                where.add("(" + filter.toSql(joins::column, params) + ")");
            }
            List<String> order = new ArrayList<>();
            for (String o : orderBys == null || orderBys.isBlank() ? new String[0] : orderBys.split(",")) {
                order.add(names.contains(o.trim()) ? "\"" + o.trim() + "\"" : joins.column(o));
            }
            String sql = "SELECT " + String.join(", ", columns) + " FROM " + entityName + " t0" + joins.sql
                    + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where))
                    + (order.isEmpty() ? "" : " ORDER BY " + String.join(", ", order));
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < params.size(); i++) {
                    Object v = params.get(i);
                    ps.setObject(i + 1, v instanceof Date ? new Timestamp(((Date) v).getTime()) : v);
                }
                List<Object[]> rows = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Object[] row = new Object[names.size()];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = rs.getObject(i + 1);
                        }
                        rows.add(row);
                    }
                }
                // Each column's data type is left null here, while a row description from the
                // platform carries a type for every field.
                return new DataSet(new RowMeta(names.toArray(new String[0]), new DataType[names.size()]), rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("query on " + entityName + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * The left joins that the dotted paths of one query need, one per distinct path prefix.
     */
    private static final class Joins {
        private final Connection conn;
        private final Map<String, String> aliases = new HashMap<>();
        private final Map<String, String> tables = new HashMap<>();
        private String sql = "";

        Joins(Connection conn, String entityName) {
            this.conn = conn;
            tables.put("t0", entityName);
        }

        String translate(List<String> tokens) {
            StringBuilder out = new StringBuilder();
            for (String t : tokens) {
                out.append(Expr.isName(t) ? column(t) : t).append(' ');
            }
            return out.toString().trim();
        }

        String column(String path) {
            String[] parts = path.trim().split("\\.");
            String alias = "t0";
            for (int i = 0; i < parts.length - 1; i++) {
                String key = alias + "." + parts[i];
                String joined = aliases.get(key);
                if (joined == null) {
                    String[] target = foreignKey(tables.get(alias), parts[i]);
                    joined = "t" + tables.size();
                    aliases.put(key, joined);
                    tables.put(joined, target[0]);
                    sql += " LEFT JOIN " + target[0] + " " + joined + " ON " + joined + "." + target[1] + " = " + key;
                }
                alias = joined;
            }
            return alias + "." + parts[parts.length - 1];
        }

        private String[] foreignKey(String table, String column) {
            try {
                DatabaseMetaData md = conn.getMetaData();
                try (ResultSet rs = md.getImportedKeys(null, null, table.toUpperCase())) {
                    while (rs.next()) {
                        if (column.equalsIgnoreCase(rs.getString("FKCOLUMN_NAME"))) {
                            return new String[]{rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME")};
                        }
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalArgumentException("no foreign key on " + table + "." + column);
        }
    }
}
