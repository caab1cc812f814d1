/*
 * Base of the DAOs. It holds the five statement texts a DAO hands over (create, modify, delete,
 * get, search), prepares them on a session connection and passes the statement to the subclass,
 * which only binds parameters and reads rows. Create, modify and delete are prepared as calls;
 * an empty or null text gives the subclass a null statement. The transaction handling is here:
 * a write commits only when asked, and rolls the connection back on failure when asked.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.service.DefaultServiceSessionProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class MBaseDao<T, E, R> implements IDao<T, E, R> {
	private static final Logger logger = LogManager.getLogger(MBaseDao.class);

	private final String createSql;
	private final String modifySql;
	private final String deleteSql;
	private final String getSql;
	private final String searchSql;

	protected MBaseDao(String createSql, String modifySql, String deleteSql, String getSql, String searchSql) {
		this.createSql = createSql;
		this.modifySql = modifySql;
		this.deleteSql = deleteSql;
		this.getSql = getSql;
		this.searchSql = searchSql;
	}

	@Override
	public abstract void setDataSource(DataSource ds);

	public abstract int create(Connection connection, PreparedStatement s, T object) throws SQLException;

	public abstract T modify(Connection connection, PreparedStatement s, T object) throws SQLException;

	public abstract int delete(Connection connection, PreparedStatement s, Object object) throws SQLException;

	public abstract T get(Connection connection, PreparedStatement s, Object id, String... fields) throws SQLException;

	public abstract List<T> find(Connection connection, PreparedStatement s, Object where, String... fields) throws SQLException;

	public abstract List<R> search(Connection connection, PreparedStatement s, E expression, String... fields) throws SQLException;

	/**
	 * Opens a session connection of its own and returns the new id.
	 */
	@Override
	public int create(T object, boolean commit) throws SQLException {
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			return create(connection, object, commit, true);
		}
	}

	/**
	 * Runs on the caller's connection: commit makes the write permanent at once, and rollback
	 * undoes the connection's uncommitted work when the write fails.
	 */
	public int create(Connection connection, T object, boolean commit, boolean rollback) throws SQLException {
		try (PreparedStatement s = Session.prepareCall(connection, createSql)) {
			int id = create(connection, s, object);
			if (commit)
				connection.commit();
			return id;
		} catch (SQLException e) {
			failed(connection, rollback, "create", e);
			throw e;
		}
	}

	@Override
	public T modify(T object, boolean commit) throws SQLException {
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			return modify(connection, object, commit, true);
		}
	}

	public T modify(Connection connection, T object, boolean commit, boolean rollback) throws SQLException {
		try (PreparedStatement s = Session.prepareCall(connection, modifySql)) {
			T result = modify(connection, s, object);
			if (commit)
				connection.commit();
			return result;
		} catch (SQLException e) {
			failed(connection, rollback, "modify", e);
			throw e;
		}
	}

	/**
	 * A database error is logged and reported as ObjectNotFound, with the error as its cause.
	 */
	@Override
	public int delete(Object id) throws ObjectNotFound {
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			return delete(connection, id, true);
		} catch (SQLException e) {
			logger.error("Failed to delete " + id, e);
			throw new ObjectNotFound("Failed to delete " + id, e);
		}
	}

	public int delete(Connection connection, Object id, boolean commit) throws SQLException {
		try (PreparedStatement s = Session.prepareCall(connection, deleteSql)) {
			int result = delete(connection, s, id);
			if (commit)
				connection.commit();
			return result;
		} catch (SQLException e) {
			failed(connection, true, "delete", e);
			throw e;
		}
	}

	@Override
	public T get(Object id) throws ObjectNotFound {
		return get(id, getSql);
	}

	/**
	 * Runs sql with the id bound by the subclass. No row, or a database error, is ObjectNotFound.
	 */
	public T get(Object id, String sql) throws ObjectNotFound {
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			return get(connection, id, sql);
		} catch (SQLException e) {
			logger.error("Failed to load " + id, e);
			throw new ObjectNotFound("Failed to load " + id, e);
		}
	}

	public T get(Connection connection, Object id) throws SQLException, ObjectNotFound {
		return get(connection, id, getSql);
	}

	private T get(Connection connection, Object id, String sql) throws SQLException, ObjectNotFound {
		try (PreparedStatement s = Session.prepareStatement(connection, sql)) {
			T result = get(connection, s, id);
			if (result == null)
				throw new ObjectNotFound("No record for " + id);
			return result;
		}
	}

	/**
	 * A database error is logged and gives an empty list.
	 */
	public List<T> find(Object where, String sql, String... fields) {
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider());
				PreparedStatement s = Session.prepareStatement(connection, sql)) {
			return find(connection, s, where, fields);
		} catch (SQLException e) {
			logger.error("Failed to find rows for " + where, e);
			return new ArrayList<>();
		}
	}

	/**
	 * The search text's {0} is replaced by the field list, or by * when no fields are named.
	 */
	@Override
	public List<R> search(E expression, String... fields) throws SQLException {
		String sql = searchSql == null || searchSql.isEmpty() ? null
				: MessageFormat.format(searchSql, fields.length == 0 ? "*" : String.join(", ", fields));
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider());
				PreparedStatement s = Session.prepareStatement(connection, sql)) {
			return search(connection, s, expression, fields);
		}
	}

	private static void failed(Connection connection, boolean rollback, String operation, SQLException e) throws SQLException {
		logger.error("Failed to " + operation, e);
		if (rollback)
			connection.rollback();
	}
}
