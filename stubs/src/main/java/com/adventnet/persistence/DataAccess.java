// Stand-in for the persistence library's data access (not available here). It hands the work to
// H2 through JDBC with bound parameters: system property db.url, default jdbc:h2:./data/helpdesk;
// a database with no tables yet is created from the classpath script schema.sql.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.h2.jdbcx.JdbcConnectionPool;

public final class DataAccess {
    private static JdbcConnectionPool pool;
    private static String poolUrl;
    /** Per upper-case table name: its columns as {name, "YES" when generated, data type}. */
    private static final Map<String, List<String[]>> COLUMNS = new HashMap<>();
    private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<>();
    /** The savepoints of the begins nested in the thread's transaction, innermost first. */
    private static final ThreadLocal<Deque<Savepoint>> NESTED = ThreadLocal.withInitial(ArrayDeque::new);

    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private DataAccess() {
    }

    private static synchronized Connection open() throws SQLException {
        String url = System.getProperty("db.url", "jdbc:h2:./data/helpdesk");
        if (!url.equals(poolUrl)) {
            if (pool != null) {
                pool.dispose();
            }
            // The callers name a column VALUE, a keyword of H2's SQL.
            pool = JdbcConnectionPool.create(url + ";NON_KEYWORDS=VALUE", "sa", "");
            poolUrl = url;
            COLUMNS.clear();
            try (Connection connection = pool.getConnection()) {
                int tables;
                try (ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
                    rs.next();
                    tables = rs.getInt(1);
                }
                if (tables == 0) {
                    connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
                }
            }
        }
        return pool.getConnection();
    }

    /** Runs the work on the thread's transaction, or else in a transaction of its own. */
    private static <T> T execute(Work<T> work) throws DataAccessException {
        try {
            Connection bound = TRANSACTION.get();
            if (bound != null) {
                // A failed call undoes only its own statements, not the rest of the transaction.
                Savepoint savepoint = bound.setSavepoint();
                try {
                    T result = work.run(bound);
                    bound.releaseSavepoint(savepoint);
                    return result;
                } catch (SQLException e) {
                    bound.rollback(savepoint);
                    throw e;
                }
            }
            try (Connection connection = open()) {
                connection.setAutoCommit(false);
                try {
                    T result = work.run(connection);
                    connection.commit();
                    return result;
                } catch (SQLException e) {
                    connection.rollback();
                    throw e;
                }
            }
        } catch (SQLException e) {
            int code;
            try {
                code = Integer.parseInt(e.getSQLState());
            } catch (RuntimeException notNumeric) {
                code = -9999;
            }
            throw new DataAccessException(code == 23505 ? "Duplicate entry for key" : e.getMessage(), code);
        }
    }

    private static List<String[]> columns(Connection connection, String table) throws SQLException {
        String key = table.toUpperCase(Locale.ROOT);
        synchronized (COLUMNS) {
            if (COLUMNS.containsKey(key)) {
                return COLUMNS.get(key);
            }
        }
        List<String[]> columns = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement("SELECT COLUMN_NAME, IS_IDENTITY, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    columns.add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3)});
                }
            }
        }
        if (columns.isEmpty()) {
            throw new SQLException("Table not found: " + table);
        }
        synchronized (COLUMNS) {
            COLUMNS.put(key, columns);
        }
        return columns;
    }

    /** Binds each {Column, value}, the value converted to the column's type. */
    private static PreparedStatement prepare(Connection connection, String sql, String identity, List<Object[]> params) throws SQLException {
        PreparedStatement ps = identity == null ? connection.prepareStatement(sql) : connection.prepareStatement(sql, new String[]{identity});
        for (int i = 0; i < params.size(); i++) {
            Column column = (Column) params.get(i)[0];
            Object value = params.get(i)[1];
            String type = "";
            for (String[] each : columns(connection, column.getTableName())) {
                type = each[0].equalsIgnoreCase(column.getColumnName()) ? each[2] : type;
            }
            if (value instanceof String && (type.endsWith("INT") || type.equals("INTEGER"))) {
                value = Long.valueOf(((String) value).trim());
            } else if (value instanceof String && type.equals("BOOLEAN")) {
                value = Boolean.valueOf((String) value);
            } else if (value != null && !(value instanceof String) && type.startsWith("CHARACTER")) {
                value = value.toString();
            }
            ps.setObject(i + 1, value);
        }
        return ps;
    }

    /** Each result row is split into one Row per selected table; empty and repeated rows are dropped. */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        return execute(connection -> {
            List<Column> asked = query.getSelectColumns().isEmpty()
                ? Collections.singletonList(new Column(query.getBaseTable().getTableName(), "*")) : query.getSelectColumns();
            List<Column> selected = new ArrayList<>();
            for (Column column : asked) {
                if ("*".equals(column.getColumnName())) {
                    for (String[] each : columns(connection, column.getTableName())) {
                        selected.add(new Column(column.getTableName(), each[0]));
                    }
                } else {
                    selected.add(column);
                }
            }
            StringBuilder sql = new StringBuilder("SELECT ");
            for (int i = 0; i < selected.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(selected.get(i).getTableName()).append('.').append(selected.get(i).getColumnName());
            }
            sql.append(" FROM ").append(query.getFromSQL());
            List<Object[]> params = new ArrayList<>();
            if (query.getCriteria() != null) {
                sql.append(" WHERE ").append(query.getCriteria().toSQL(params));
            }
            DataObject result = new DataObject();
            Map<String, Set<List<Object>>> seen = new HashMap<>();
            try (PreparedStatement ps = prepare(connection, sql.toString(), null, params); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Row> rows = new LinkedHashMap<>();
                    for (int i = 0; i < selected.size(); i++) {
                        Column column = selected.get(i);
                        rows.computeIfAbsent(column.getTableName().toUpperCase(Locale.ROOT), key -> new Row(column.getTableName()))
                            .set(column.getColumnName(), rs.getObject(i + 1));
                    }
                    for (Map.Entry<String, Row> entry : rows.entrySet()) {
                        List<Object> values = new ArrayList<>(entry.getValue().getValues().values());
                        if (values.stream().anyMatch(Objects::nonNull) && seen.computeIfAbsent(entry.getKey(), key -> new HashSet<>()).add(values)) {
                            result.addRow(entry.getValue());
                        }
                    }
                }
            }
            return result;
        });
    }

    public static DataObject get(String table, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.setCriteria(criteria);
        return get(query);
    }

    /**
     * Inserts the rows in the order added, in one transaction, and writes each generated key back
     * into its Row. A column left unset takes the key of the same name generated by an earlier row.
     */
    public static DataObject add(DataObject data) throws DataAccessException {
        return execute(connection -> {
            Map<String, Object> generated = new HashMap<>();
            for (Row row : data.getAllRows()) {
                String identity = null;
                for (String[] column : columns(connection, row.getTableName())) {
                    if ("YES".equals(column[1])) {
                        identity = column[0];
                    } else if (!row.getValues().containsKey(column[0]) && generated.containsKey(column[0])) {
                        row.set(column[0], generated.get(column[0]));
                    }
                }
                List<String> names = new ArrayList<>(row.getValues().keySet());
                List<Object[]> params = new ArrayList<>();
                for (String name : names) {
                    params.add(new Object[]{new Column(row.getTableName(), name), row.get(name)});
                }
                String sql = names.isEmpty() ? "INSERT INTO " + row.getTableName() + " DEFAULT VALUES"
                    : "INSERT INTO " + row.getTableName() + " (" + String.join(", ", names) + ") VALUES (" + String.join(", ", Collections.nCopies(names.size(), "?")) + ")";
                try (PreparedStatement ps = prepare(connection, sql, identity, params)) {
                    ps.executeUpdate();
                    if (identity != null && row.get(identity) == null) {
                        try (ResultSet keys = ps.getGeneratedKeys()) {
                            if (keys.next()) {
                                row.set(identity, keys.getLong(1));
                            }
                        }
                    }
                }
                if (identity != null) {
                    generated.put(identity, row.get(identity));
                }
            }
            return data;
        });
    }

    /** Sets the given columns on the rows of the table that the criteria selects; returns their count. */
    public static int update(String table, Map<String, Object> values, Criteria criteria) throws DataAccessException {
        return execute(connection -> {
            List<Object[]> params = new ArrayList<>();
            for (Map.Entry<String, Object> value : values.entrySet()) {
                params.add(new Object[]{new Column(table, value.getKey()), value.getValue()});
            }
            String sql = "UPDATE " + table + " SET " + String.join(" = ?, ", values.keySet()) + " = ? WHERE " + criteria.toSQL(params);
            try (PreparedStatement ps = prepare(connection, sql, null, params)) {
                return ps.executeUpdate();
            }
        });
    }

    /** Deletes the rows that the criteria selects from the table of its column; returns their count. */
    public static int delete(Criteria criteria) throws DataAccessException {
        return execute(connection -> {
            List<Object[]> params = new ArrayList<>();
            String sql = "DELETE FROM " + criteria.getColumn().getTableName() + " WHERE " + criteria.toSQL(params);
            try (PreparedStatement ps = prepare(connection, sql, null, params)) {
                return ps.executeUpdate();
            }
        });
    }

    /**
     * begin() binds one connection to the thread until commit() or rollback(). A begin inside an
     * open transaction nests as a savepoint: its commit releases it and its rollback undoes only it.
     */
    public static UserTransaction getUserTransaction() {
        return USER_TRANSACTION;
    }

    private static final UserTransaction USER_TRANSACTION = new UserTransaction() {
        public void begin() throws SystemException {
            try {
                if (TRANSACTION.get() != null) {
                    NESTED.get().push(TRANSACTION.get().setSavepoint());
                    return;
                }
                Connection connection = open();
                connection.setAutoCommit(false);
                TRANSACTION.set(connection);
            } catch (SQLException e) {
                throw new SystemException(e.getMessage());
            }
        }

        public void commit() throws SystemException {
            end(true);
        }

        public void rollback() throws SystemException {
            end(false);
        }

        // This stub throws UnsupportedOperationException here, unlike the JTA UserTransaction
        // contract, where setRollbackOnly marks the thread's transaction so that its only possible
        // outcome is a rollback.
        public void setRollbackOnly() {
            throw new UnsupportedOperationException();
        }

        // This stub only ever reports STATUS_NO_TRANSACTION or STATUS_ACTIVE, whereas a JTA
        // transaction manager can also report other Status values, such as marked for rollback.
        public int getStatus() {
            return TRANSACTION.get() == null ? Status.STATUS_NO_TRANSACTION : Status.STATUS_ACTIVE;
        }

        // The timeout is ignored in this stub, while under JTA it applies to transactions that
        // this thread begins afterwards, and zero restores the default.
        public void setTransactionTimeout(int seconds) {
        }

        private void end(boolean commit) throws SystemException {
            Connection connection = TRANSACTION.get();
            if (connection == null) {
                throw new IllegalStateException("No transaction is active");
            }
            try {
                if (!NESTED.get().isEmpty()) {
                    Savepoint savepoint = NESTED.get().pop();
                    if (commit) {
                        connection.releaseSavepoint(savepoint);
                    } else {
                        connection.rollback(savepoint);
                    }
                    return;
                }
                TRANSACTION.remove();
                try (Connection closing = connection) {
                    if (commit) {
                        closing.commit();
                    } else {
                        closing.rollback();
                    }
                }
            } catch (SQLException e) {
                throw new SystemException(e.getMessage());
            }
        }
    };
}
