/*
 * Manages login users and their per-congregation access rights. A single shared instance hands
 * MBaseDao the create_user, modify_user and delete_user calls. The overrides bind parameters in
 * each procedure's order and read results from the v_my_users and v_current_user views. The static
 * helpers open their own service connection through DefaultServiceSessionProvider. They list a
 * user's congregation rights, search congregation users by name, and write rights in one batch
 * through set_user_cong.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomUser;
import eelk.koguja.lib.model.DomUserCongregation;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.UserExpression;
import eelk.koguja.lib.search.UserResult;
import eelk.koguja.lib.service.DefaultServiceSessionProvider;
import eelk.koguja.lib.util.IDbUtil;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MUser extends MBaseDao<DomUser, UserExpression, UserResult>
{

	private static final Logger logger = LogManager.getLogger(MUser.class);

	private static MUser theInstance;

	private DataSource dataSource;

	/**
	 * Protected rather than private, so subclasses can construct it; normal callers go through
	 * instance().
	 */
	protected MUser()
	{
		super("{?=call create_user(?,?,?,?,?)}", "{?=call modify_user(?,?,?,?,?)}", "{call delete_user(?)}",
				null, null);
	}

	public static MUser instance() {
		if (theInstance == null) {
			theInstance = new MUser();
		}
		return theInstance;
	}

	@Override
	public void setDataSource(DataSource ds) {
		dataSource = ds;
	}

	/**
	 * Returns only users the current session has admin access to. The key 0 is ignored, because
	 * the find override binds no parameters. The column names tell DomUser which five columns to
	 * read.
	 */
	public List<DomUser> listMyUsers() throws SQLException
	{
		String sql =
			"SELECT id, username, person_id, access_level, congregation_id " +
				"  FROM v_my_users " +
				" WHERE admin_access = TRUE";
		return find(0, sql, "id", "username", "person_id", "access_level", "congregation_id");
	}


	/**
	 * One column set builds the SELECT list and also tells DomUserCongregation what to read, so
	 * the two cannot drift apart. No rows, or no statement, gives an empty list.
	 */
	public static List<DomUserCongregation> listUserCongregations(int userId) throws SQLException
	{
		List<DomUserCongregation> lst = new ArrayList<>();
		Set<String> cols = Util.createStringSet(
			"congregation_id", "congregation_name", "user_id", "read_access", "write_access", "admin_access");
		String sql =
			" SELECT " + Util.setToStr(cols) +
			" FROM v_user_cong_admin_access " +
			" WHERE user_id = ?";
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider()); PreparedStatement ps = Session.prepareStatement(connection, sql)) {
			if (ps != null) {
				int id = 0;
				ps.setObject(++id, userId, java.sql.Types.INTEGER);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						lst.add(new DomUserCongregation(rs, cols));
				}
			}
		} catch (SQLException e) {
			logger.error("Failed to list user congregations", e);
			throw e;
		}
		return lst;
	}

	/**
	 * First and last names match as case-insensitive substrings, each wrapped in % wildcards. The
	 * congregation condition is added only when cong_id is given, and that shifts the name
	 * placeholders from positions 1–2 to 2–3. If no statement is prepared, the result is null, not
	 * an empty list.
	 */
	public static List<DomPerson> congregationUsers(Integer cong_id, String firstName, String lastName) throws SQLException
	{
		List<DomPerson> lst = null;
		String sql =
			"SELECT id, firstname, lastname, birthdate " +
			"FROM v_cong_users_persons " +
			"WHERE ";

		if (cong_id != null)
			sql += "congregation_id = ? AND ";

		sql += "LOWER(firstname) LIKE LOWER(?) AND LOWER(lastname) LIKE LOWER(?)";

		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider()); PreparedStatement ps = Session.prepareStatement(connection, sql)) {
			if (ps != null) {
				int id = 0;
				// The congregation id is bound first because its placeholder comes first in the
				// SQL.
				if (cong_id != null) {
					ps.setInt(++id, cong_id);
					ps.setString(++id, "%" + Util.nullToEmpty(firstName) + "%");
					ps.setString(++id, "%" + Util.nullToEmpty(lastName) + "%");
				} else {
					ps.setString(++id, "%" + Util.nullToEmpty(firstName) + "%");
					ps.setString(++id, "%" + Util.nullToEmpty(lastName) + "%");
				}
				try (ResultSet rs = ps.executeQuery()) {
					lst = MPerson.fromResultSet(rs, Util.createStringSet("id", "firstname", "lastname", "birthdate"));
				}
			}
		} catch (SQLException e) {
			logger.error("Failed to load congregation users", e);
			throw e;
		}
		return lst;
	}

	/**
	 * A null or empty list returns 0 without opening a connection. One prepared call is reused for
	 * every entry, with a single commit at the end, so either all entries apply or none do. The
	 * result is always 0; a failed entry rolls the batch back and its error is thrown.
	 */
	public static int setUserCong(List<DomUserCongregation> list) throws SQLException
	{
		if (list == null || list.isEmpty()) { return 0; }

		String sql = "{call set_user_cong(?,?,?)}";
		Integer permission = null;
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			if (connection != null) {
				try (CallableStatement cs = Session.prepareCall(connection, sql)) {
					if (cs != null) {
						for (DomUserCongregation object : list) {
							int id = 0;
							cs.setObject(++id, object.getUserId(), java.sql.Types.INTEGER);
							cs.setObject(++id, object.getCongregationId(), java.sql.Types.INTEGER);
							// Permission is reset for each entry, and later checks overwrite
							// earlier ones, so the highest right wins. Read and write gives Write,
							// admin gives Admin, and no flag binds null.
							permission = null;
							if (object.isReadAccess()) permission = IDbUtil.Permission.Read.getCode();
							if (object.isWriteAccess()) permission = IDbUtil.Permission.Write.getCode();
							if (object.isAdminAccess()) permission = IDbUtil.Permission.Admin.getCode();
							cs.setObject(++id, permission, java.sql.Types.INTEGER);
							cs.execute();
						}
						// Commits only after every entry has run without error.
						connection.commit();
					}
				} catch (SQLException e) {
					// roll back and rethrow; the outer catch logs
					connection.rollback();
					throw e;
				}
			}
		} catch (SQLException e) {
			logger.error("Failed to update user congregation access", e);
			throw e;
		}
		return 0;

	}

	/**
	 * Consumes the result set from its current position to the end.
	 */
	public static List<DomUser> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException
	{
		List<DomUser> result = new ArrayList<>();
		while (rs.next()) {
			result.add(new DomUser(rs, fields));
		}
		return result;
	}

	/**
	 * Out parameter 1 receives the new user id, which is the return value. Access level 1 maps to
	 * true and any other level to false. The order is out, congregation, person, username, flag,
	 * password.
	 */
	@Override
	public int create(Connection connection, PreparedStatement s, DomUser object) throws SQLException
	{
		if (s != null) {
			int id = 0;
			CallableStatement cs = (CallableStatement) s;
			cs.registerOutParameter(++id, java.sql.Types.INTEGER);
			cs.setObject(++id, object.getCongregationId(), java.sql.Types.INTEGER);
			cs.setObject(++id, object.getPersonId(), java.sql.Types.INTEGER);
			cs.setString(++id, object.getUsername());
			if (object.getAccessLevel() == 1) {
				cs.setObject(++id, true, java.sql.Types.BOOLEAN);
			} else {
				cs.setObject(++id, false, java.sql.Types.BOOLEAN);
			}
			cs.setString(++id, object.getPassword());
			cs.execute();
			return cs.getInt(1);
		}
		return -1;
	}

	/**
	 * The order differs from create: out, id, password passed through Util.emptyToNull,
	 * congregation, person, flag. The out value is never read, and the same object passed in is
	 * returned.
	 */
	@Override
	public DomUser modify(Connection connection, PreparedStatement s, DomUser object) throws SQLException
	{
		if (s != null) {
			int id = 0;
			CallableStatement cs = (CallableStatement) s;
			cs.registerOutParameter(++id, java.sql.Types.INTEGER);
			cs.setObject(++id, object.getId(), java.sql.Types.INTEGER);
			cs.setString(++id, Util.emptyToNull(object.getPassword()));
			cs.setObject(++id, object.getCongregationId(), java.sql.Types.INTEGER);
			cs.setObject(++id, object.getPersonId(), java.sql.Types.INTEGER);
			if (object.getAccessLevel() == 1) {
				cs.setObject(++id, true, java.sql.Types.BOOLEAN);
			} else {
				cs.setObject(++id, false, java.sql.Types.BOOLEAN);
			}
			cs.execute();
		}
		return object;
	}

	/**
	 * The key 0 makes the get override bind nothing, so v_current_user is queried without
	 * parameters. ObjectNotFound becomes null.
	 */
	public DomUser getCurrent() throws SQLException {
		String sql = "select * from v_current_user";
		try {
			return get(0, sql);
		} catch (ObjectNotFound e) {
			logger.error("Failed to load current user", e);
			return null;
		}
	}

	/**
	 * Accepts either a DomUser or a bare int id and returns the id deleted. It returns -1 when no
	 * statement is available.
	 */
	@Override
	public int delete(Connection connection, PreparedStatement cs, Object object) throws SQLException
	{
		if (cs != null) {
			int id = 0;
			int objectID = object instanceof DomUser ? ((DomUser) object).getId() : (int) object;
			cs.setObject(++id, objectID, java.sql.Types.INTEGER);
			cs.execute();
			return objectID;
		}
		return -1;
	}

	/**
	 * Binds the key only when it is a positive Integer; otherwise the query runs as written. Only
	 * the first row is used, and no row gives null.
	 */
	@Override
	public DomUser get(Connection connection, PreparedStatement ps, Object object, String... fields) throws SQLException
	{
		if (ps != null) {
			int id = 0;
			if (object instanceof Integer && (Integer) object > 0)
				ps.setObject(++id, object, java.sql.Types.INTEGER);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) return null;
				return new DomUser(rs);
			}
			catch (SQLException e) {
				logger.error("Failed to load user", e);
				throw e;
			}
		}
		return null;
	}

	@Override
	public List<DomUser> find(Connection connection, PreparedStatement ps, Object object, String... fields) throws SQLException
	{
		// The object argument is ignored; the statement runs exactly as prepared.
		if (ps != null) {
			try (ResultSet rs = ps.executeQuery()) {
				return fromResultSet(rs, Util.createStringSet(fields));
			} catch (SQLException e) {
				logger.error("Failed to list users", e);
				throw e;
			}
		}
		return null;
	}

	@Override
	public List<UserResult> search(Connection connection, PreparedStatement s, UserExpression object, String... fields)
			throws SQLException
	{
		return null;
	}
	/**
	 * Goes through the base get with personId as the key; ObjectNotFound is logged and gives null.
	 */
	public DomUser getByPersonId(int personId)
	{
		String sql = "SELECT * FROM v_my_users WHERE person_id=?";
		try {
			return get(personId, sql);
		} catch (ObjectNotFound e) {
			logger.error("Failed to load user by person id", e);
			return null;
		}
	}

	/**
	 * Uses the caller's connection and closes only the statement, leaving the connection open.
	 */
	public DomUser getByPersonId(Connection connection, int personId) throws SQLException
	{
		String sql = "SELECT * FROM v_my_users WHERE person_id=?";
		try (PreparedStatement ps = Session.prepareStatement(connection,sql)) {
			return get(connection, ps, personId);
		}
	}

}
