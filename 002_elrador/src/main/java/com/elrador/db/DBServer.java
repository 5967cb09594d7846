package com.elrador.db;

import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The program's one SQLite connection (file DB_FILE_NAME under AppSettings.getDBDirectory()).
 *
 * Statements, including the ones SQL caches, are shared by all threads: binding, running and
 * reading a statement happens under one lock, held for that statement only. A transaction does
 * not keep other threads out (work inside one touches the drive, whose file system callbacks read
 * the database on their own threads), so statements run meanwhile on the one connection belong to
 * it. Transactions nest, across threads too; only the outermost finishTransaction commits, and it
 * rolls back instead when a write inside the transaction failed.
 */
public class DBServer implements StartupComponent, ShutdownComponent {

	private static final Log log = LogFactory.getLog(DBServer.class);

	public static final String DB_FILE_NAME = "client.db";

	/** SQLite's result code for a violated constraint (for example a unique key). */
	private static final int SQLITE_CONSTRAINT = 19;

	private static DBServer instance;

	private final ReentrantLock lock = new ReentrantLock();

	private volatile Connection connection;

	private int transactionDepth = 0;

	private boolean rollbackOnly = false;

	/** INSERT/UPDATE/DELETE statements built by the row mapping, by their text */
	private final Map<String, PreparedStatement> writeStatements = new HashMap<String, PreparedStatement>();

	/** lower-case table name to its lower-case column names, and to its primary key columns */
	private final Map<String, Set<String>> tableColumns = new HashMap<String, Set<String>>();
	private final Map<String, List<String>> tableKeys = new HashMap<String, List<String>>();

	public static synchronized DBServer getInstance() {
		if (instance == null) {
			instance = new DBServer();
		}
		return instance;
	}

	/**
	 * Opens the database; a new database gets the base schema first. The migrations run on every
	 * start. Does nothing if the database is already open.
	 */
	public void startup() throws ComponentException {
		lock.lock();
		try {
			if (connection == null) {
				open();
			}
		} finally {
			lock.unlock();
		}
	}

	public void shutdown() throws ComponentException {
		lock.lock();
		try {
			close();
		} finally {
			lock.unlock();
		}
	}

	private void open() throws ComponentException {
		File dir = AppSettings.getDBDirectory();
		dir.mkdirs();
		File dbFile = new File(dir, DB_FILE_NAME);
		boolean isNew = !dbFile.exists() || dbFile.length() == 0;
		try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
		} catch (ClassNotFoundException e) {
			throw new ComponentException("SQLite driver not found", e);
		} catch (SQLException e) {
			throw new ComponentException("Could not open database " + dbFile, e);
		}
		log.info("Opened database " + dbFile + (isNew ? " (new)" : ""));
		if (isNew) {
			Migration.runInitialSetup();
		}
		Migration.runMigrations();
	}

	private void close() {
		if (connection == null) {
			return;
		}
		SQL.reset();
		for (PreparedStatement statement : writeStatements.values()) {
			closeQuietly(statement);
		}
		writeStatements.clear();
		tableColumns.clear();
		tableKeys.clear();
		try {
			connection.close();
			log.info("Database closed");
		} catch (SQLException e) {
			log.error("Error closing the database", e);
		}
		connection = null;
		transactionDepth = 0;
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * @return the statement, or null if it could not be prepared
	 */
	public PreparedStatement getPreparedStatement(String query) {
		lock.lock();
		try {
			return connection.prepareStatement(query);
		} catch (Exception e) {
			log.error("Could not prepare statement: " + query, e);
			return null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * SQLite limits rows with a trailing "LIMIT n".
	 */
	public boolean shouldUseLimit() {
		return true;
	}

	public void startTransaction() {
		lock.lock();
		try {
			if (transactionDepth++ == 0) {
				rollbackOnly = false;
				try {
					connection.setAutoCommit(false);
				} catch (Exception e) {
					log.error("Could not start transaction", e);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	public void finishTransaction() {
		lock.lock();
		if (transactionDepth == 0) {
			lock.unlock();
			log.error("finishTransaction without a transaction");
			return;
		}
		try {
			if (--transactionDepth == 0) {
				try {
					if (rollbackOnly) {
						log.warn("A statement failed inside the transaction, rolling it back");
						connection.rollback();
					} else {
						connection.commit();
					}
				} catch (Exception e) {
					log.error("Could not finish transaction, rolling back", e);
					try {
						connection.rollback();
					} catch (Exception e1) {
						log.error("Could not roll back", e1);
					}
				} finally {
					rollbackOnly = false;
					try {
						connection.setAutoCommit(true);
					} catch (Exception e) {
						log.error("Could not leave transaction mode", e);
					}
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Deletes the database. If it was open, a new empty one is opened in its place.
	 */
	public void clearDB() {
		lock.lock();
		try {
			boolean wasOpen = connection != null;
			close();
			File dbFile = new File(AppSettings.getDBDirectory(), DB_FILE_NAME);
			if (dbFile.exists() && !dbFile.delete()) {
				log.error("Could not delete database " + dbFile);
			}
			new File(dbFile.getPath() + "-journal").delete();
			if (wasOpen) {
				open();
			}
		} catch (ComponentException e) {
			log.error("Could not reopen the database", e);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Reads the first row: for a primitive, wrapper or String class its first column (0 for a
	 * primitive when there is no row), otherwise an object filled from the row's columns.
	 * Returns null when there is no row or on error.
	 */
	@SuppressWarnings("unchecked")
	public <T> T read(Class<T> clazz, PreparedStatement statement, String errorMessage, Object... params) {
		List<T> rows = query(clazz, statement, errorMessage, 1, params);
		if (rows == null || rows.isEmpty()) {
			return clazz.isPrimitive() ? (T) RowMapper.convert(null, clazz) : null;
		}
		return rows.get(0);
	}

	public <T> T read(Class<T> clazz, String query, String errorMessage, Object... params) {
		PreparedStatement statement = getPreparedStatement(query);
		try {
			return read(clazz, statement, errorMessage, params);
		} finally {
			closeQuietly(statement);
		}
	}

	/**
	 * @return the rows, or null on error
	 */
	public <T> List<T> readList(Class<T> clazz, PreparedStatement statement, String errorMessage, Object... params) {
		return query(clazz, statement, errorMessage, Integer.MAX_VALUE, params);
	}

	public <T> List<T> readList(Class<T> clazz, String query, String errorMessage, Object... params) {
		PreparedStatement statement = getPreparedStatement(query);
		try {
			return readList(clazz, statement, errorMessage, params);
		} finally {
			closeQuietly(statement);
		}
	}

	public boolean executeUpdate(String query, String errorMessage, Object... params) {
		PreparedStatement statement = getPreparedStatement(query);
		try {
			return execute(statement, errorMessage, params) >= 0;
		} finally {
			closeQuietly(statement);
		}
	}

	public boolean executeUpdate(SQL query, String errorMessage, Object... params) {
		return execute(query.prepared(), errorMessage, params) >= 0;
	}

	/**
	 * Runs a writing statement. A failure is logged, marks an open transaction for rollback and
	 * gives -1; otherwise the number of rows changed.
	 */
	private int execute(PreparedStatement statement, String errorMessage, Object... params) {
		if (statement == null) {
			log.error(errorMessage + ": no statement");
			markFailed();
			return -1;
		}
		lock.lock();
		try {
			bind(statement, params);
			return statement.executeUpdate();
		} catch (SQLException e) {
			log.error(errorMessage, e);
			markFailed();
			return -1;
		} finally {
			lock.unlock();
		}
	}

	private void markFailed() {
		lock.lock();
		try {
			if (transactionDepth > 0) {
				rollbackOnly = true;
			}
		} finally {
			lock.unlock();
		}
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> query(Class<T> clazz, PreparedStatement statement, String errorMessage, int maxRows, Object... params) {
		if (statement == null) {
			log.error(errorMessage + ": no statement");
			return null;
		}
		List<String> labels = new ArrayList<String>();
		List<Object[]> rows = new ArrayList<Object[]>();
		lock.lock();
		try {
			bind(statement, params);
			ResultSet rs = statement.executeQuery();
			try {
				ResultSetMetaData meta = rs.getMetaData();
				int count = meta.getColumnCount();
				for (int i = 1; i <= count; i++) {
					labels.add(meta.getColumnLabel(i));
				}
				while (rows.size() < maxRows && rs.next()) {
					Object[] row = new Object[count];
					for (int i = 0; i < count; i++) {
						row[i] = rs.getObject(i + 1);
					}
					rows.add(row);
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			log.error(errorMessage, e);
			return null;
		} finally {
			lock.unlock();
		}

		// Objects are filled outside the lock: setters and processAfterHydration may use the
		// database themselves.
		List<T> result = new ArrayList<T>(rows.size());
		try {
			if (isScalar(clazz)) {
				for (Object[] row : rows) {
					result.add((T) RowMapper.convert(row.length > 0 ? row[0] : null, clazz));
				}
				return result;
			}
			RowMapper mapper = RowMapper.get(clazz);
			java.lang.reflect.Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			for (Object[] row : rows) {
				T object = constructor.newInstance();
				for (int i = 0; i < row.length; i++) {
					RowMapper.Property property = mapper.byColumn.get(labels.get(i).toLowerCase(Locale.ENGLISH));
					if (property != null) {
						property.setter.invoke(object, RowMapper.convert(row[i], property.getType()));
					}
				}
				if (object instanceof DBOps) {
					((DBOps) object).processAfterHydration();
				}
				result.add(object);
			}
			return result;
		} catch (InvocationTargetException e) {
			log.error(errorMessage + ": could not fill " + clazz.getName(), e.getCause());
		} catch (Exception e) {
			log.error(errorMessage + ": could not fill " + clazz.getName(), e);
		}
		return null;
	}

	private static boolean isScalar(Class<?> clazz) {
		return clazz.isPrimitive() || Number.class.isAssignableFrom(clazz) || clazz == String.class
				|| clazz == Boolean.class || clazz == byte[].class;
	}

	private static void bind(PreparedStatement statement, Object... params) throws SQLException {
		statement.clearParameters();
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
		}
	}

	private static void closeQuietly(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				// nothing to do
			}
		}
	}

	/*
	 * Row mapping of DBOps objects. The table must have a column for every mapped property.
	 */

	boolean insert(DBOps object, boolean gather) {
		RowMapper mapper = RowMapper.get(object.getClass());
		List<RowMapper.Property> columns = new ArrayList<RowMapper.Property>();
		for (RowMapper.Property property : mapper.properties) {
			if (!property.autoGenerated) {
				columns.add(property);
			}
		}
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (RowMapper.Property property : columns) {
			names.append(names.length() == 0 ? "" : ", ").append(property.column);
			marks.append(marks.length() == 0 ? "?" : ", ?");
		}
		String query = "INSERT INTO " + mapper.table + " (" + names + ") VALUES (" + marks + ")";
		RowMapper.Property id = gather ? mapper.getAutoGenerated() : null;
		// The getters run before the lock is taken: they may lock the object themselves.
		Object[] values = values(object, columns);
		Long rowId = null;

		lock.lock();
		try {
			if (values == null || !checkColumns(mapper, object)) {
				markFailed();
				return false;
			}
			PreparedStatement statement = writeStatement(query);
			bind(statement, values);
			statement.executeUpdate();
			if (id != null) {
				rowId = read(Long.class, SQL.CALL_IDENTITY.prepared(), "Could not read the new id of " + mapper.table);
			}
		} catch (SQLException e) {
			// A taken unique key is an expected outcome that callers handle; it changes nothing,
			// so the transaction it is in can still be committed.
			if (e.getErrorCode() == SQLITE_CONSTRAINT) {
				log.debug("Insert into " + mapper.table + " refused: " + e.getMessage());
			} else {
				log.error("Could not insert into " + mapper.table, e);
				markFailed();
			}
			return false;
		} catch (Exception e) {
			log.error("Could not insert into " + mapper.table, e);
			markFailed();
			return false;
		} finally {
			lock.unlock();
		}
		if (rowId != null) {
			try {
				id.setter.invoke(object, RowMapper.convert(rowId, id.getType()));
			} catch (Exception e) {
				log.error("Could not set the new id of " + object.getClass().getName(), e);
			}
		}
		return true;
	}

	boolean update(DBOps object) {
		RowMapper mapper = RowMapper.get(object.getClass());
		Object[] all = values(object, mapper.properties);
		lock.lock();
		try {
			List<RowMapper.Property> keys = keys(mapper);
			if (all == null || keys == null || !checkColumns(mapper, object)) {
				markFailed();
				return false;
			}
			List<RowMapper.Property> columns = new ArrayList<RowMapper.Property>(mapper.properties);
			columns.removeAll(keys);
			StringBuilder query = new StringBuilder("UPDATE " + mapper.table + " SET ");
			for (int i = 0; i < columns.size(); i++) {
				query.append(i == 0 ? "" : ", ").append(columns.get(i).column).append("=?");
			}
			query.append(where(keys));
			columns.addAll(keys);
			PreparedStatement statement = writeStatement(query.toString());
			bind(statement, pick(mapper, all, columns));
			return statement.executeUpdate() > 0;
		} catch (Exception e) {
			log.error("Could not update " + mapper.table, e);
			markFailed();
			return false;
		} finally {
			lock.unlock();
		}
	}

	boolean delete(DBOps object) {
		RowMapper mapper = RowMapper.get(object.getClass());
		Object[] all = values(object, mapper.properties);
		lock.lock();
		try {
			List<RowMapper.Property> keys = keys(mapper);
			if (all == null || keys == null) {
				markFailed();
				return false;
			}
			PreparedStatement statement = writeStatement("DELETE FROM " + mapper.table + where(keys));
			bind(statement, pick(mapper, all, keys));
			statement.executeUpdate();
			return true;
		} catch (Exception e) {
			log.error("Could not delete from " + mapper.table, e);
			markFailed();
			return false;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The values of the given properties, out of the values of all the mapper's properties.
	 */
	private static Object[] pick(RowMapper mapper, Object[] all, List<RowMapper.Property> properties) {
		Object[] values = new Object[properties.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = all[mapper.properties.indexOf(properties.get(i))];
		}
		return values;
	}

	private static String where(List<RowMapper.Property> keys) {
		StringBuilder where = new StringBuilder(" WHERE ");
		for (int i = 0; i < keys.size(); i++) {
			where.append(i == 0 ? "" : " AND ").append(keys.get(i).column).append("=?");
		}
		return where.toString();
	}

	private PreparedStatement writeStatement(String query) throws SQLException {
		PreparedStatement statement = writeStatements.get(query);
		if (statement == null) {
			statement = connection.prepareStatement(query);
			writeStatements.put(query, statement);
		}
		return statement;
	}

	private static Object[] values(Object object, List<RowMapper.Property> properties) {
		Object[] values = new Object[properties.size()];
		try {
			for (int i = 0; i < values.length; i++) {
				values[i] = properties.get(i).getter.invoke(object);
			}
			return values;
		} catch (Exception e) {
			log.error("Could not read the properties of " + object.getClass().getName(), e);
			return null;
		}
	}

	/**
	 * The row key: the auto-generated property, else the table's primary key columns.
	 */
	private List<RowMapper.Property> keys(RowMapper mapper) throws SQLException {
		List<RowMapper.Property> keys = new ArrayList<RowMapper.Property>();
		RowMapper.Property id = mapper.getAutoGenerated();
		if (id != null) {
			keys.add(id);
			return keys;
		}
		loadTable(mapper.table);
		List<String> pk = tableKeys.get(mapper.table.toLowerCase(Locale.ENGLISH));
		for (String column : pk != null ? pk : new ArrayList<String>()) {
			RowMapper.Property property = mapper.byColumn.get(column);
			if (property == null) {
				log.error("Table " + mapper.table + " has no key that its class maps");
				return null;
			}
			keys.add(property);
		}
		if (keys.isEmpty()) {
			log.error("Table " + mapper.table + " has no key");
			return null;
		}
		return keys;
	}

	private boolean checkColumns(RowMapper mapper, Object object) throws SQLException {
		loadTable(mapper.table);
		Set<String> columns = tableColumns.get(mapper.table.toLowerCase(Locale.ENGLISH));
		if (columns == null) {
			log.error("No table " + mapper.table + " for " + object.getClass().getName());
			return false;
		}
		for (RowMapper.Property property : mapper.properties) {
			if (!columns.contains(property.column.toLowerCase(Locale.ENGLISH))) {
				log.error("Table " + mapper.table + " has no column " + property.column + " for " + object.getClass().getName());
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads a table's columns and primary key; a table that does not exist is not remembered, so
	 * it is seen once created.
	 */
	private void loadTable(String table) throws SQLException {
		String key = table.toLowerCase(Locale.ENGLISH);
		if (tableColumns.containsKey(key)) {
			return;
		}
		Set<String> columns = new HashSet<String>();
		List<String> pk = new ArrayList<String>();
		Statement statement = connection.createStatement();
		try {
			ResultSet rs = statement.executeQuery("PRAGMA table_info(" + table + ")");
			while (rs.next()) {
				String column = rs.getString("name").toLowerCase(Locale.ENGLISH);
				columns.add(column);
				if (rs.getInt("pk") > 0) {
					pk.add(column);
				}
			}
			rs.close();
		} finally {
			statement.close();
		}
		if (!columns.isEmpty()) {
			tableColumns.put(key, columns);
			tableKeys.put(key, pk);
		}
	}
}
