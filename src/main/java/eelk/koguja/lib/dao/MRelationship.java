/*
 * Reads and writes relationships between pairs of persons. Reads use the v_relationships view and
 * the f_get_relationship function; writes use the set_relationship and end_relationship
 * procedures. A single shared instance hands these statements to MBaseDao. Each public write has
 * two forms: one opens its own service connection and commits, and one takes the caller's
 * connection and a commit flag. Every write binds the congregation from the global
 * Configuration.congregation as its first parameter.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Configuration;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomRelationship;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.RelationshipExpression;
import eelk.koguja.lib.search.RelationshipResult;
import eelk.koguja.lib.service.DefaultServiceSessionProvider;
import eelk.koguja.lib.service.ServiceConnections;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MRelationship extends MBaseDao<DomRelationship, RelationshipExpression, RelationshipResult>
{

	private static final Logger logger = LogManager.getLogger(MRelationship.class);
	
	private static MRelationship theInstance;

	private DataSource dataSource;
	
	private MRelationship() 
	{
		// The create and end procedure calls and the get query go to MBaseDao; the second and
		// fifth slots stay null.
		super("{call set_relationship(?, ?, ?, ?, ?)}", null,"{call end_relationship(?, ?, ?)}",
				"SELECT * FROM f_get_relationship(?, ?)", null);
	}
	
	public static MRelationship instance() {
		// Built on the first call and then reused by every later caller.
		if (theInstance == null) theInstance = new MRelationship();
		return theInstance;
	}
	
	@Override
	public void setDataSource(DataSource ds) {
		dataSource = ds;
	}
	
	@Override
	public List<RelationshipResult> search(Connection connection, PreparedStatement s, RelationshipExpression object, String... fields) throws SQLException
	{
		return null;
	}

	/**
     * Lists relationships of a given person. Uses ServiceConnections factory; errors are logged and rethrown.
     *
     * @param personId the person id to filter on; null to list all
     * @return list of relationships (never null)
     * @throws SQLException on database errors
     */
	public static List<DomRelationship> listMyRelationships(Integer personId) throws SQLException {
		// The connection is closed once the delegate returns. Any SQLException is logged and
		// rethrown unchanged.
		try (Connection conn = ServiceConnections.openSessionDataSourceConnection()) {
			return listMyRelationships(conn, personId);
		} catch (SQLException e) {
			logger.error("Failed to list relationships", e);
			throw e;
		}
	}

	/**
	 * With a null personId the query has no WHERE clause and returns every row in the view. With
	 * an id, it matches rows where that person is on either side. For example, personId 7 binds 7
	 * to both placeholders. If no statement could be prepared, the list comes back empty.
	 */
	public static List<DomRelationship> listMyRelationships(Connection connection, Integer personId) throws SQLException {
		List<DomRelationship> lst = new ArrayList<>();
		String sql = "SELECT * FROM v_relationships";
		if (personId != null) {
			sql += " WHERE person1_id = ? or  person2_id = ?";
		}
		try (PreparedStatement ps = Session.prepareStatement(connection, sql)) {
			if (ps != null) {
				int id = 0;
				if (personId != null) {
					ps.setObject(++id, personId, java.sql.Types.INTEGER);
					ps.setObject(++id, personId, java.sql.Types.INTEGER);
				}
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						lst.add(new DomRelationship(rs));
					}
				}
			}
		}
		return lst;
	}

	/**
	 * The two ids are packed into an Integer array and passed to the base get, which reaches the
	 * get override below and binds them in the given order. ObjectNotFound is logged and turned
	 * into a null return.
	 */
	public DomRelationship get(int person1Id, int person2Id) throws SQLException {
		final String sql = "SELECT * FROM f_get_relationship(?, ?)";
		Integer[] o = { person1Id, person2Id };
		try {
			return get(o, sql);
		} catch (ObjectNotFound e) {
			logger.error("Failed to load relationship", e);
			return null;
		}
	}

	/**
	 * Opens a connection through DefaultServiceSessionProvider, always commits, and closes the
	 * connection on exit.
	 */
	public void set(DomRelationship relationship) throws SQLException {
		// Use default service session provider
		try (Connection conn = Session.sconnection(new DefaultServiceSessionProvider())) {
			set(conn, relationship, true);
		} catch (SQLException e) {
			logger.error("Failed to open connection for relationship update", e);
			throw e;
		}
	}


	/**
	 * A null connection returns silently. Parameters are bound in the procedure's order:
	 * congregation, person1, person2, type, comment. Nullable ids go through setNull because
	 * setInt takes a primitive. Passing commit=false lets a caller group several writes into one
	 * transaction.
	 */
	public void set(Connection connection, DomRelationship relationship, boolean commit) throws SQLException {
		final String sql = "{call set_relationship(?, ?, ?, ?, ?)}";

		if (connection == null) return;

		try (CallableStatement cs = Session.prepareCall(connection, sql)) {
			if (cs != null) {
				int id = 0;
				cs.setObject(++id, resolveCongregationId(null), java.sql.Types.INTEGER);
				if (relationship.getPerson1Id() == null) {
					cs.setNull(++id, java.sql.Types.INTEGER);
				} else {
					cs.setInt(++id, relationship.getPerson1Id());
				}
				if (relationship.getPerson2Id() == null) {
					cs.setNull(++id, java.sql.Types.INTEGER);
				} else {
					cs.setInt(++id, relationship.getPerson2Id());
				}
				if (relationship.getTypeId() == null) {
					cs.setNull(++id, java.sql.Types.INTEGER);
				} else {
					cs.setInt(++id, relationship.getTypeId());
				}
				cs.setString(++id, relationship.getComment());
				cs.execute();
				if (commit) {
					connection.commit();
				}
			}
		} catch (SQLException e) {
			// The rollback undoes all uncommitted work on the connection, including earlier
			// statements when the caller passed commit=false. The error is then rethrown.
			connection.rollback();
			logger.error("Failed to set relationship", e);
			throw e;
		}
	}

	/**
	 * An explicit id wins, then the configured congregation's id, otherwise null. For example, 5
	 * gives 5; null with a configured congregation of id 12 gives 12.
	 */
	private static Integer resolveCongregationId(Integer explicitCongregationId)
	{
		if (explicitCongregationId != null)
			return explicitCongregationId;

		if (Configuration.congregation != null)
			return Configuration.congregation.getId();

		return null;
	}

	public void end(int person1Id, int person2Id) throws SQLException {
		try (Connection conn = Session.sconnection(new DefaultServiceSessionProvider())) {
			end(conn, person1Id, person2Id, true);
		} catch (SQLException e) {
			logger.error("Failed to open connection for ending relationship", e);
			throw e;
		}
	}


	/**
	 * Binds congregation, person1 and person2 for end_relationship. It follows the same
	 * null-connection, commit and rollback rules as set.
	 */
	public void end(Connection connection, int person1Id, int person2Id, boolean commit) throws SQLException {
		final String sql = "{call end_relationship(?, ?, ?)}";
		if (connection == null) return;
		try (CallableStatement cs = Session.prepareCall(connection, sql)) {
			if (cs != null) {
				int id = 0;
				cs.setObject(++id, resolveCongregationId(null), java.sql.Types.INTEGER);
				cs.setInt(++id, person1Id);
				cs.setInt(++id, person2Id);
				cs.execute();
				if (commit) connection.commit();
			}
		} catch (SQLException e) {
			connection.rollback();
			logger.error("Failed to end relationship", e);
			throw e;
		}
	}

	/**
	 * Binds the same five parameters as set, on the statement MBaseDao prepares, but neither
	 * commits nor rolls back. It always returns -1 because the procedure yields no id.
	 */
	@Override
	public int create(Connection connection, PreparedStatement s, DomRelationship object) throws SQLException
	{
		if (s != null) {
			int id = 0;
			CallableStatement cs = (CallableStatement) s;
			cs.setObject(++id, resolveCongregationId(null), java.sql.Types.INTEGER);
			// Handle null person1Id and person2Id like other DAO patterns
			if (object.getPerson1Id() == null) {
				cs.setNull(++id, java.sql.Types.INTEGER);
			} else {
				cs.setInt(++id, object.getPerson1Id());
			}
			if (object.getPerson2Id() == null) {
				cs.setNull(++id, java.sql.Types.INTEGER);
			} else {
				cs.setInt(++id, object.getPerson2Id());
			}
			if (object.getTypeId() == null) {
				cs.setNull(++id, java.sql.Types.INTEGER);
			} else {
				cs.setInt(++id, object.getTypeId());
			}
			cs.setString(++id, object.getComment());
			cs.execute();
		}
		return -1;
	}

	@Override
	public DomRelationship modify(Connection connection, PreparedStatement s, DomRelationship object)
			throws SQLException
	{
		return null;
	}

	@Override
	public int delete(Connection connection, PreparedStatement s, Object object) throws SQLException
	{
		return 0;
	}

	/**
	 * Expects an Integer array of two ids, each bound with setObject so either may be null. Only
	 * the first row is read; no row gives null.
	 */
	@Override
	public DomRelationship get(Connection connection, PreparedStatement ps, Object object, String... fields) throws SQLException
	{
		if (ps != null) {
			int id = 0;
			Integer[] o = (Integer[]) object;
			ps.setObject(++id, o[0], java.sql.Types.INTEGER);
			ps.setObject(++id, o[1], java.sql.Types.INTEGER);
			try (ResultSet rs = ps.executeQuery()) {
				DomRelationship result = null;
				if (rs.next()) {
					result = new DomRelationship(rs);
				}
				return result;
			}
		}
		return null;
	}

	/**
	 * Binds the same pair as get but returns every row. When field names are given, each
	 * DomRelationship is built from only those columns.
	 */
	@Override
	public List<DomRelationship> find(Connection connection, PreparedStatement ps, Object object, String... fields) throws SQLException
	{
		if (ps != null) {
			int id = 0;
			Integer[] o = (Integer[]) object;
			ps.setObject(++id, o[0], java.sql.Types.INTEGER);
			ps.setObject(++id, o[1], java.sql.Types.INTEGER);
			try (ResultSet rs = ps.executeQuery()) {
				List<DomRelationship> lst = new ArrayList<>();
				while (rs.next()) {
					// convert fields varargs to Set if provided
					lst.add(fields.length == 0 ? new DomRelationship(rs) : new DomRelationship(rs, Util.createStringSet(fields)));
				}
				return lst;
			} catch (SQLException e) {
				logger.error("Failed to find relationships", e);
				throw e;
			}
		}
		return null;
	}
}
