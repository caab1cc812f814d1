/*
 * Implements the address DAO on top of database functions. The base class receives call strings
 * for create, modify and delete plus a select-by-id, and the overridden create, modify, delete,
 * get and find methods only bind parameters to the statement they are given and run it. The
 * standalone methods open their own session connection and call database functions; these cover
 * duplicate lookup, user listing, group listing, merging and usage count. Their rows are mapped
 * through AddressMapper or DomDuplicateAddress. Every write also sends the congregation id, which
 * resolveCongregationId reads from Configuration at call time.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Configuration;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.mapper.AddressMapper;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomAddressUsers;
import eelk.koguja.lib.model.DomDuplicateAddress;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.search.AddressExpression;
import eelk.koguja.lib.search.AddressResult;
import eelk.koguja.lib.service.DefaultServiceSessionProvider;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MAddress extends MBaseDao<DomAddress, AddressExpression, AddressResult> implements IAddressDAO
{
	private static final Logger logger = LogManager.getLogger(MAddress.class);
	/**
	 * Single shared instance, created on the first call to instance().
	 */
	private static MAddress theInstance;

	private DataSource dataSource;

	private MAddress()
	{
		// Arguments in order are the create call, modify call, delete call, select by id and an
		// empty fifth statement. The create call has one out parameter plus nine inputs and modify
		// has one plus ten, which the binding order below must match.
		super("{?=call create_address(?, ?, ?, ?, ?, ?, ?, ?, ?)}",
				"{?=call modify_address(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}",
				"{call delete_address(?, ?)}", "SELECT * FROM v_address WHERE id = ?",
				"");
	}

	public static MAddress instance()
	{
		if (theInstance == null)
			theInstance = new MAddress();

		return theInstance;
	}

	@Override
	public void setDataSource(DataSource ds) 
	{
		this.dataSource = ds;
	}

	@Override
	public int create(Connection connection, PreparedStatement s, DomAddress received) throws SQLException 
	{
		if (s != null)
		{
			int id = 0;
			CallableStatement cs = (CallableStatement) s;
			// Index 1 is the function's return value, so inputs start at 2 in the order country,
			// county, city, street, house, postcode, phone, comment, congregation id.
			cs.registerOutParameter(++id, java.sql.Types.INTEGER);
			cs.setString(++id, received.getCountry());
			cs.setString(++id, received.getCounty());
			cs.setString(++id, received.getCity());
			cs.setString(++id, received.getStreet());
			cs.setString(++id, received.getHouse());
			cs.setString(++id, received.getPostcode());
			cs.setString(++id, received.getPhone());
			cs.setString(++id, received.getComment());
			cs.setObject(++id, resolveCongregationId(null), java.sql.Types.INTEGER);
			cs.execute();
			// A SQL NULL result becomes -1, the same value returned when no statement is supplied;
			// the new id is also written back into received.
			received.setId(cs.getObject(1) == null ? -1 : cs.getInt(1));
			return received.getId();
		}
		return -1;
	}

	@Override
	public DomAddress modify(Connection connection, PreparedStatement s, DomAddress received) throws SQLException 
	{
		if (s != null)
		{
			int id = 0;

			CallableStatement cs = (CallableStatement) s;
			cs.registerOutParameter(++id, java.sql.Types.INTEGER);
			// Unlike create, the address id comes right after the out parameter, giving eleven
			// placeholders in all; the registered return value is never read.
			cs.setInt(++id,received.getId());
			cs.setString(++id,received.getCountry());
			cs.setString(++id, received.getCounty());
			cs.setString(++id, received.getCity());
			cs.setString(++id, received.getStreet());
			cs.setString(++id, received.getHouse());
			cs.setString(++id, received.getPostcode());
			cs.setString(++id, received.getPhone());
			cs.setString(++id, received.getComment());
			cs.setObject(++id, resolveCongregationId(null), java.sql.Types.INTEGER);
			cs.execute();
			cs.close();
		}
		return received;
	}


	@Override
	public int delete(Connection connection, PreparedStatement s, Object o) throws SQLException 
	{
		if (s != null)
		{
			CallableStatement cs = (CallableStatement) s;
			int id = 0;
			// Accepts either a DomAddress or a bare Integer id, and any other type ends in
			// ClassCastException. For example, passing 42 binds 42 and returns 42.
			int objectID = o instanceof DomAddress ? ((DomAddress)o).getId() : (Integer)o;
			cs.setObject(++id, objectID, java.sql.Types.INTEGER);
			// Binding with setObject and an explicit type lets a null congregation id reach the
			// function as SQL NULL, as in create and modify.
			cs.setObject(++id, resolveCongregationId(null), java.sql.Types.INTEGER);
			cs.execute();
			return objectID;
		}
		return -1;
	}

	@Override
	public DomAddress get(Connection connection,PreparedStatement ps, Object id, String... withFields) throws SQLException
	{
		DomAddress m = null;

		if (ps != null)
		{
			int iStatementIndex = 0;
			ps.setObject(++iStatementIndex, id, java.sql.Types.INTEGER);

			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					// With no requested fields the mapper receives null; otherwise the named
					// attributes are passed as a set.
					Set<String> attrsToSelect = withFields.length > 0 ? Util.createStringSet(withFields) : null;
					m = AddressMapper.instance().mapData(rs, attrsToSelect);
				}
			} catch (SQLException e) {
				// return NULL if the address can't be loaded.
				logger.error("Failed to load address", e);
			}
		}
		return m;
	}

	@Override
	public List<AddressResult> search(Connection connection, PreparedStatement ps, AddressExpression what, String... fields) 
	{
		return null;
	}

	public List<DomAddress> findDuplicateAddresses(DomAddress anAddress) throws SQLException
	{
		// Opens a fresh session connection and closes it after the lookup; the two-argument
		// overload reuses a caller's connection instead.
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			return findDuplicateAddresses(connection, anAddress);
		}
	}

	public List<DomAddress> findDuplicateAddresses(Connection connection, DomAddress anAddress) throws SQLException
	{
		List<DomAddress> result;
		// Only the six location fields are sent to the function, so phone and comment never take
		// part in duplicate matching.
		String sql = "SELECT * FROM find_duplicate_address(?, ?, ?, ?, ?, ?)";

		try (PreparedStatement ps = Session.prepareStatement(connection, sql)) {
			// When Session.prepareStatement yields no statement, no duplicates are reported rather
			// than failing.
			if (ps == null)
				return Collections.emptyList();

			int ndx = 0;
			ps.setString (++ndx, anAddress.getCountry());
			ps.setString (++ndx, anAddress.getCounty());
			ps.setString (++ndx, anAddress.getCity());
			ps.setString (++ndx, anAddress.getStreet());
			ps.setString (++ndx, anAddress.getHouse());
			ps.setString (++ndx, anAddress.getPostcode());

			try (ResultSet rs = ps.executeQuery()) {
				// Passes null as the field set, as get does when no fields are requested.
				result = fromResultSet(rs, null);
			}
		}

		return result;
	}

	public Map<Integer, DomAddressUsers> listAddressUsers(Collection<Integer> addressIds) throws SQLException {
		// Null or empty input returns an empty modifiable map without touching the database.
		if (addressIds == null || addressIds.isEmpty()) {
			return new LinkedHashMap<>();
		}
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			return listAddressUsers(connection, addressIds);
		}
	}

	Map<Integer, DomAddressUsers> listAddressUsers(Connection connection, Collection<Integer> addressIds) throws SQLException {
		// Seeding every requested id keeps the caller's iteration order and guarantees an entry
		// even for addresses that have no rows.
		Map<Integer, DomAddressUsers> result = new LinkedHashMap<>();
		for (Integer id : addressIds) {
			result.put(id, new DomAddressUsers(id));
		}
		String sql = "SELECT * FROM list_address_users(?)";
		try (PreparedStatement ps = Session.prepareStatement(connection, sql)) {
			if (ps == null) {
				return result;
			}
			// All ids go to the function as one integer array parameter, so the query runs once
			// however many ids are asked for.
			ps.setArray(1, connection.createArrayOf("integer", addressIds.toArray()));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					DomAddressUsers users =
							result.computeIfAbsent(rs.getInt("address_id"), DomAddressUsers::new);
					// Each row counts once, and deleted takes precedence over visible. Visible
					// rows become a DomPerson with id, names and birth date, and the rest are only
					// counted as other. For example, rows marked deleted, visible for person 7,
					// and neither give one deleted, one person and one other.
					if (rs.getBoolean("deleted")) {
						users.addDeleted();
					} else if (rs.getBoolean("visible")) {
						DomPerson person = new DomPerson();
						person.setId(rs.getInt("person_id"));
						person.setFirstName(rs.getString("firstname"));
						person.setLastName(rs.getString("lastname"));
						person.setBirthDate(rs.getDate("birthdate"));
						users.getPersons().add(person);
					} else {
						users.addOther();
					}
				}
			}
		}
		return result;
	}

	@Override
	public List<DomAddress> find(Connection connection, PreparedStatement ps, Object where, String... withFields) throws SQLException {
		if (ps != null) {
			List<DomAddress> list = null;
			int iStatementIndex = 0;
			// The caller's SQL has a single placeholder, which receives the where value as an
			// integer, such as the person id from listRelativesAddresses.
			ps.setObject(++iStatementIndex, where, java.sql.Types.INTEGER);

			try (ResultSet rs = ps.executeQuery()) {
				list = fromResultSet(rs, withFields.length > 0 ? Util.createStringSet(withFields) : null);
			}
			return list;
		}
		// No statement gives null here, not an empty list.
		return null;
	}

	@Override
	public List<DomAddress> listRelativesAddresses(int personId) 
	{		
		String sql = "SELECT * FROM v_relatives_addresses WHERE person_id = ?";
		// Selects the relatives' address rows for the given person id, naming the address columns
		// to map.
		return find(personId, sql, "id", "country", "county", "city", "street", "house", "postcode", "phone", "comment");
	}

	@Override
	public List<DomAddress> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException
	{
		List<DomAddress> result = new ArrayList<DomAddress>();

		// Reads the cursor from its current position to the end, so rows already consumed by the
		// caller are not included.
		while (rs.next())
		{
			DomAddress address = AddressMapper.instance().mapData(rs, fields);
			result.add(address);
		}
		return result;
	}


	/**
	 * An explicit id wins, then the globally configured congregation, else null. Every call site
	 * in this class passes null, so the configured congregation decides.
	 */
	private static Integer resolveCongregationId(Integer explicitCongregationId)
	{
		if (explicitCongregationId != null)
			return explicitCongregationId;
		if (Configuration.congregation != null)
			return Configuration.congregation.getId();
		return null;
	}

	/**
	 * Returns duplicate-address groups (0..N rows).
	 * @return list of duplicate-address groups
	 */
	@Override
	public List<DomDuplicateAddress> listDuplicateAddressGroups() throws SQLException {
		return queryDuplicateAddresses("SELECT * FROM list_duplicate_address_groups()");
	}

	/**
	 * Returns all addresses (0..N rows).
	 * @return list of all addresses
	 */
	@Override
	public List<DomDuplicateAddress> listAllAddresses() throws SQLException {
		return queryDuplicateAddresses("SELECT * FROM list_all_addresses()");
	}

	/**
	 * Shared by both listing methods: each row goes to the DomDuplicateAddress constructor, and a
	 * missing statement yields an empty list.
	 */
	private List<DomDuplicateAddress> queryDuplicateAddresses(String sql) throws SQLException {
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			try (PreparedStatement ps = Session.prepareStatement(connection, sql)) {
				if (ps == null) {
					return Collections.emptyList();
				}
				try (ResultSet rs = ps.executeQuery()) {
					List<DomDuplicateAddress> result = new ArrayList<>();
					while (rs.next()) {
						result.add(new DomDuplicateAddress(rs));
					}
					return result;
				}
			}
		}
	}

	/**
	 * Merges address {@code fromAddressId} into {@code toAddressId}
	 * via the merge_address SQL function.
	 *
	 * @param toAddressId id of the address to keep
	 * @param fromAddressId id of the address to merge away
	 * @throws SQLException on database errors
	 */
	@Override
	public void mergeAddress(int toAddressId, int fromAddressId) throws SQLException {
		String sql = "SELECT merge_address(?, ?)";
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			try (PreparedStatement ps = Session.prepareStatement(connection, sql)) {
				// With no statement the merge is skipped without any error.
				if (ps == null) {
					return;
				}
				ps.setInt(1, toAddressId);
				ps.setInt(2, fromAddressId);
				ps.execute();
				// Committed explicitly before the connection is closed; the function's result
				// value is not read.
				connection.commit();
			}
		}
	}

	/**
	 * Returns how often the address is used.
	 *
	 * @param addressId the id of the address
	 * @return the usage count of the address
	 * @deprecated This just calls the get_address_used_count(id) SQL function.
	 */
	@Deprecated
	@Override
	public int getAddressUsedCount(int addressId) throws SQLException {
		int result = 0;
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			String sql = "{?=call get_address_used_count(?)}";
			try (CallableStatement cs = Session.prepareCall(connection, sql)) {
				if (cs != null) {
					int ndx = 0;
					cs.registerOutParameter(++ndx, java.sql.Types.INTEGER);
					cs.setInt(++ndx, addressId);
					cs.execute();
					// A SQL NULL result is reported as zero usages.
					result = cs.getObject(1) == null ? 0 : cs.getInt(1);
				}
			} catch (SQLException e) {
				// The failure is logged and rethrown, whereas get logs and returns null.
				logger.error("Failed to load address usage count", e);
				throw e;
			}
			return result;
		}
	}

}
