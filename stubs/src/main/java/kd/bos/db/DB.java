// Stand-in for the host platform: JDBC on an H2 database. The URL comes from the system property srm.db.url
// for every route (default: one in-memory database); the SRM tables' SQL (srm_tables.sql) runs when it is first opened.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;

public class DB {
    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    /**
     * Every route reaches the one connection named by srm.db.url in this stub, while on the
     * platform a DBRoute selects the database it routes to.
     */
    private static synchronized Connection connection(DBRoute route) throws SQLException {
        String url = System.getProperty("srm.db.url", "jdbc:h2:mem:srm;DB_CLOSE_DELAY=-1");
        Connection connection = CONNECTIONS.get(url);
        if (connection == null) {
            connection = DriverManager.getConnection(url);
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream("srm_tables.sql");
                 Statement statement = connection.createStatement()) {
                String script = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                for (String sql : script.split(";")) {
                    if (!sql.trim().isEmpty()) {
                        statement.execute(sql);
                    }
                }
            } catch (IOException e) {
                throw new SQLException(e);
            }
            CONNECTIONS.put(url, connection);
        }
        return connection;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(route, sql, params); ResultSet rs = statement.executeQuery()) {
            DataSet dataSet = new DataSet();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.putIfAbsent(rs.getMetaData().getColumnLabel(i), value(rs.getObject(i)));
                }
                dataSet.add(row);
            }
            return dataSet;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(route, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement statement = prepare(route, sql, null)) {
            for (Object[] params : paramsList) {
                bind(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(DBRoute route, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection(route).prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object param = params[i];
            statement.setObject(i + 1, param instanceof Date && !(param instanceof Timestamp)
                    ? new Timestamp(((Date) param).getTime()) : param);
        }
    }

    private static Object value(Object value) {
        if (value instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) value);
        }
        if (value instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) value);
        }
        return value;
    }
}
