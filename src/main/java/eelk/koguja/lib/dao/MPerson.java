/*
 * Reads and writes persons and the data hung on them: citizenship, congregation membership,
 * addresses, attributes, relatives, events and histories. The base class receives the
 * create_person, modify_person and delete_person calls, a select from v_my_persons, the persons
 * of the user's congregations, and the f_search_person search; v_persons holds every person that
 * is not deleted. The overrides bind the person's fields in the functions' order. The set* writers
 * take the caller's connection and return a negative number on failure, so one transaction can
 * hold a whole person save.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.mapper.AddressMapper;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomAttribute;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.model.DomPersonEventHistory;
import eelk.koguja.lib.model.DomPersonHistory;
import eelk.koguja.lib.model.DomPersonWithRelationType;
import eelk.koguja.lib.model.DomShortEvent;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.PersonExpression;
import eelk.koguja.lib.search.PersonResult;
import eelk.koguja.lib.service.DefaultServiceSessionProvider;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MPerson extends MBaseDao<DomPerson, PersonExpression, PersonResult>
{
	private static final Logger logger = LogManager.getLogger(MPerson.class);

	private static final String PERSON_BY_ID = "SELECT * FROM v_persons WHERE id = ?";
	/** Active relationships joined with the related person; each placeholder takes the person id. */
	private static final String RELATIVES = "SELECT p.*, r.type_id AS relation_type_id, r.type_name AS relation_type_name "
			+ "FROM v_relationships r JOIN v_persons p ON p.id = CASE WHEN r.person1_id = ? THEN r.person2_id ELSE r.person1_id END "
			+ "WHERE (r.person1_id = ? OR r.person2_id = ?) ";
	private static final int SPOUSE = 1;
	private static final int PARENT = 2;

	private static MPerson theInstance;

	private DataSource dataSource;

	private MPerson()
	{
		// The create call takes the 21 person fields; modify takes the id and the same fields.
		super("{?=call create_person(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}",
				"{call modify_person(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}",
				"{call delete_person(?)}",
				"SELECT * FROM v_my_persons WHERE id = ?",
				"SELECT {0} FROM f_search_person(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
	}

	public static MPerson instance() {
		if (theInstance == null)
			theInstance = new MPerson();
		return theInstance;
	}

	@Override
	public void setDataSource(DataSource ds) {
		dataSource = ds;
	}

	/**
	 * Returns the new id without writing it into the person, so a caller that rolls back keeps
	 * the person unsaved.
	 */
	@Override
	public int create(Connection connection, PreparedStatement s, DomPerson person) throws SQLException {
		if (s == null)
			return -1;
		CallableStatement cs = (CallableStatement) s;
		cs.registerOutParameter(1, Types.INTEGER);
		bindFields(cs, 1, person);
		cs.execute();
		return cs.getObject(1) == null ? -1 : cs.getInt(1);
	}

	@Override
	public DomPerson modify(Connection connection, PreparedStatement s, DomPerson person) throws SQLException {
		if (s != null) {
			s.setInt(1, person.getId());
			bindFields(s, 1, person);
			s.execute();
		}
		return person;
	}

	/**
	 * Binds the 21 fields after the given index, in the order of create_person.
	 */
	private static void bindFields(PreparedStatement s, int id, DomPerson p) throws SQLException {
		s.setString(++id, p.getFirstName());
		s.setString(++id, p.getLastName());
		s.setString(++id, p.getMaidenName());
		s.setString(++id, p.getCode());
		s.setObject(++id, p.getSex(), Types.INTEGER);
		s.setObject(++id, p.getMaritalStatus(), Types.INTEGER);
		s.setString(++id, p.getBirthPlace());
		s.setDate(++id, p.getBirthDate());
		s.setDate(++id, p.getBirthDateFuzzyEnd());
		s.setDate(++id, p.getDeathDate());
		s.setDate(++id, p.getDeathDateFuzzyEnd());
		s.setString(++id, p.getMembercard());
		s.setString(++id, p.getProfession());
		s.setString(++id, p.getEmail());
		s.setString(++id, p.getLink());
		s.setString(++id, p.getPhone());
		s.setObject(++id, p.getNationalityId(), Types.INTEGER);
		s.setObject(++id, p.getReligionId(), Types.INTEGER);
		s.setString(++id, p.getComment());
		s.setString(++id, p.getBook());
		s.setString(++id, p.getPage());
	}

	/**
	 * Accepts a DomPerson or an Integer id. The person is marked deleted, not removed, so the
	 * records that name it keep their history.
	 */
	@Override
	public int delete(Connection connection, PreparedStatement s, Object object) throws SQLException {
		if (s == null)
			return -1;
		int objectID = object instanceof DomPerson ? ((DomPerson) object).getId() : (Integer) object;
		s.setInt(1, objectID);
		s.execute();
		return objectID;
	}

	@Override
	public DomPerson get(Connection connection, PreparedStatement ps, Object id, String... fields) throws SQLException {
		if (ps == null)
			return null;
		ps.setObject(1, id, Types.INTEGER);
		try (ResultSet rs = ps.executeQuery()) {
			return rs.next() ? (fields.length > 0 ? new DomPerson(rs, Util.createStringSet(fields)) : new DomPerson(rs)) : null;
		}
	}

	@Override
	public List<DomPerson> find(Connection connection, PreparedStatement ps, Object where, String... fields) throws SQLException {
		return null;
	}

	/**
	 * Binds the 29 criteria in the parameter order of f_search_person; an unset criterion is sent as
	 * SQL NULL, which the function takes as no filter.
	 */
	@Override
	public List<PersonResult> search(Connection connection, PreparedStatement ps, PersonExpression e, String... fields) throws SQLException {
		if (ps == null)
			return null;
		int id = 0;
		ps.setString(++id, Util.metaToDb(e.lastName.getValue()));
		ps.setString(++id, Util.metaToDb(e.firstName.getValue()));
		ps.setString(++id, Util.metaToDb(e.code.getValue()));
		ps.setObject(++id, e.congregation.getValue(), Types.INTEGER);
		ps.setObject(++id, e.fullMemberLastYear.getValue(), Types.BOOLEAN);
		ps.setObject(++id, e.fullMemberThisYear.getValue(), Types.BOOLEAN);
		ps.setObject(++id, e.ageFrom.getValue(), Types.INTEGER);
		ps.setObject(++id, e.ageTo.getValue(), Types.INTEGER);
		ps.setObject(++id, e.dayOfBirthFrom.getValue(), Types.INTEGER);
		ps.setObject(++id, e.monthOfBirthFrom.getValue(), Types.INTEGER);
		ps.setObject(++id, e.dayOfBirthTo.getValue(), Types.INTEGER);
		ps.setObject(++id, e.monthOfBirthTo.getValue(), Types.INTEGER);
		ps.setString(++id, Util.metaToDb(e.city.getValue()));
		ps.setString(++id, Util.metaToDb(e.postcode.getValue()));
		ps.setString(++id, Util.metaToDb(e.comment.getValue()));
		ps.setObject(++id, e.sex.getValue(), Types.INTEGER);
		ps.setString(++id, Util.emptyToNull(e.positiveAttributes.getValue()));
		ps.setString(++id, Util.emptyToNull(e.negativeAttributes.getValue()));
		ps.setObject(++id, e.group.getValue(), Types.INTEGER);
		ps.setObject(++id, e.donationFrom.getValue(), Types.DOUBLE);
		ps.setObject(++id, e.donationTo.getValue(), Types.DOUBLE);
		ps.setDate(++id, e.donationDateFrom.getValue());
		ps.setDate(++id, e.donationDateTo.getValue());
		ps.setObject(++id, e.donationType.getValue(), Types.INTEGER);
		ps.setDate(++id, e.deathDateFrom.getValue());
		ps.setDate(++id, e.deathDateTo.getValue());
		ps.setObject(++id, e.eventType.getValue(), Types.INTEGER);
		ps.setDate(++id, e.eventDateFrom.getValue());
		ps.setDate(++id, e.eventDateTo.getValue());
		try (ResultSet rs = ps.executeQuery()) {
			return PersonResult.fromResultSet(rs);
		}
	}

	public static List<DomPerson> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
		List<DomPerson> result = new ArrayList<>();
		while (rs.next())
			result.add(new DomPerson(rs, fields));
		return result;
	}

	/**
	 * Full years from birth to death, or to today for the living. Where a fuzzy end widens the
	 * birth or death date, the text is a range such as "40-42"; without a birth date it is empty.
	 */
	public static String getAge(DomPerson person) {
		if (person.getBirthDate() == null)
			return "";
		Date end = person.getDeathDate() != null ? person.getDeathDate() : Date.valueOf(LocalDate.now());
		Date latestEnd = person.getDeathDateFuzzyEnd() != null ? person.getDeathDateFuzzyEnd() : end;
		Date latestBirth = person.getBirthDateFuzzyEnd() != null ? person.getBirthDateFuzzyEnd() : person.getBirthDate();
		int min = years(latestBirth, end);
		int max = years(person.getBirthDate(), latestEnd);
		return min == max ? String.valueOf(max) : min + "-" + max;
	}

	private static int years(Date from, Date to) {
		return Period.between(from.toLocalDate(), to.toLocalDate()).getYears();
	}

	/**
	 * The default lookup sees only the persons of the user's congregations; this one sees every
	 * person.
	 */
	public DomPerson getFromAll(int personId) throws SQLException {
		return firstPerson(PERSON_BY_ID, personId);
	}

	public DomPerson getProfile(int personId) throws ObjectNotFound {
		return get(personId, PERSON_BY_ID);
	}

	public Integer getCitizenshipId(int personId) throws SQLException {
		return readInteger("SELECT citizenship_id FROM v_persons WHERE id = ?", personId);
	}

	public Integer getCongregation(int personId) throws SQLException {
		return readInteger("SELECT congregation_id FROM person_congregations WHERE person_id = ? ORDER BY since DESC", personId);
	}

	/**
	 * The address whose validity period holds today, with the address's own id.
	 */
	public DomAddress getPersonsActiveAddress(int personId) throws SQLException {
		String sql = "SELECT address_id AS id, country, county, city, street, house, postcode, phone, comment "
				+ "FROM v_person_addresses WHERE person_id = ? "
				+ "AND (valid_from IS NULL OR valid_from <= CURRENT_DATE) AND (valid_to IS NULL OR valid_to >= CURRENT_DATE)";
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider());
				PreparedStatement ps = Session.prepareStatement(connection, sql)) {
			if (ps == null)
				return null;
			ps.setInt(1, personId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? AddressMapper.instance().mapData(rs, null) : null;
			}
		}
	}

	public static List<DomPersonAddress> getPersonAddresses(Connection connection, int personId) throws SQLException {
		try (PreparedStatement ps = Session.prepareStatement(connection, "SELECT * FROM v_person_addresses WHERE person_id = ?")) {
			if (ps == null)
				return new ArrayList<>();
			ps.setInt(1, personId);
			try (ResultSet rs = ps.executeQuery()) {
				return MPersonAddress.fromResultSet(rs, Util.createStringSet());
			}
		}
	}

	public DomPerson getSpouse(int personId) throws SQLException {
		return firstPerson(RELATIVES + "AND r.type_id = " + SPOUSE, personId);
	}

	public DomPerson getFather(int personId) throws SQLException {
		return firstPerson(RELATIVES + "AND r.type_id = " + PARENT + " AND r.person2_id = ? AND p.sex = 0", personId);
	}

	public DomPerson getMother(int personId) throws SQLException {
		return firstPerson(RELATIVES + "AND r.type_id = " + PARENT + " AND r.person2_id = ? AND p.sex <> 0", personId);
	}

	public List<DomPerson> getChildren(int personId) throws SQLException {
		return new ArrayList<>(listRelatives(RELATIVES + "AND r.type_id = " + PARENT + " AND r.person1_id = ? ORDER BY p.birthdate", personId));
	}

	/**
	 * Every relative other than spouse, parents and children, with the relation's type.
	 */
	public List<DomPersonWithRelationType> getOtherRelatives(int personId) throws SQLException {
		return listRelatives(RELATIVES + "AND r.type_id NOT IN (" + SPOUSE + ", " + PARENT + ")", personId);
	}

	public static List<DomAttribute> getAttributes(int personId) throws SQLException {
		List<DomAttribute> result = new ArrayList<>();
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider());
				ResultSet rs = query(connection, "SELECT id, name FROM v_person_attributes WHERE person_id = ? ORDER BY name", personId)) {
			while (rs != null && rs.next())
				result.add(new DomAttribute(rs));
		}
		return result;
	}

	public static List<DomShortEvent> listEvents(int personId) throws SQLException {
		List<DomShortEvent> result = new ArrayList<>();
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider());
				ResultSet rs = query(connection, "SELECT * FROM v_person_events WHERE person_id = ? ORDER BY event_date", personId)) {
			while (rs != null && rs.next())
				result.add(new DomShortEvent(rs));
		}
		return result;
	}

	public static List<DomPersonEventHistory> listEventHistory(int personId) throws SQLException {
		List<DomPersonEventHistory> result = new ArrayList<>();
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider());
				ResultSet rs = query(connection, "SELECT * FROM v_person_event_history WHERE person_id = ? ORDER BY modified_on", personId)) {
			while (rs != null && rs.next())
				result.add(new DomPersonEventHistory(rs));
		}
		return result;
	}

	public static List<DomPersonHistory> getPersonHistory(int personId) throws SQLException {
		List<DomPersonHistory> result = new ArrayList<>();
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider());
				ResultSet rs = query(connection, "SELECT * FROM v_persons_history WHERE person_id = ? ORDER BY modified_on", personId)) {
			while (rs != null && rs.next())
				result.add(new DomPersonHistory(rs));
		}
		return result;
	}

	public void setMaritalStatus(Connection connection, int personId, Integer maritalStatus, boolean commit) throws SQLException {
		call(connection, "{call set_person_marital_status(?, ?)}", commit, personId, maritalStatus);
	}

	/**
	 * Makes the congregation the person's only one, a member since the given date or today; a
	 * null congregation ends the membership.
	 */
	public int setCongregation(Connection connection, int personId, Integer congregationId, Date since, boolean commit) throws SQLException {
		return call(connection, "{call set_person_congregation(?, ?, ?)}", commit, personId, congregationId, since);
	}

	public int setCitizenship(Connection connection, int personId, Integer citizenshipId, boolean commit) throws SQLException {
		return call(connection, "{call set_person_citizenship(?, ?)}", commit, personId, citizenshipId);
	}

	/**
	 * Replaces the person's attributes with the given ones; a null list leaves them as they are.
	 */
	public int setAttributes(Connection connection, int personId, List<DomAttribute> attributes, boolean commit) throws SQLException {
		if (attributes == null)
			return 0;
		Integer[] ids = attributes.stream().map(DomAttribute::getId).toArray(Integer[]::new);
		return call(connection, "{call set_person_attributes(?, ?)}", commit, personId, connection.createArrayOf("integer", ids));
	}

	/**
	 * Moves the congregation memberships of one person to another, as when two persons merge.
	 */
	public void alterPersonCongregations(Connection connection, int fromPersonId, int toPersonId, boolean commit) throws SQLException {
		call(connection, "{call move_person_congregations(?, ?)}", commit, fromPersonId, toPersonId);
	}

	/**
	 * Saves the list as the person's addresses: links not in the list are deleted, new ones
	 * created and the rest updated, in one commit.
	 */
	public int setPersonAddresses(int personId, List<DomPersonAddress> addresses) throws SQLException {
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			List<Integer> deleted = new ArrayList<>();
			for (DomPersonAddress stored : getPersonAddresses(connection, personId))
				if (addresses.stream().noneMatch(a -> a.getId() == stored.getId()))
					deleted.add(stored.getId());
			return setPersonAddresses(connection, personId, addresses, deleted, true);
		}
	}

	/**
	 * Deletes the links with the given ids, then saves each entry: a new or changed address is
	 * written first, a new link is created, and an existing one gets its validity period, for all
	 * persons on the address when the entry asks for that. Returns the number of entries saved.
	 */
	public int setPersonAddresses(Connection connection, int personId, List<DomPersonAddress> addresses,
			List<Integer> deletedAddressIds, boolean commit) throws SQLException {
		MPersonAddress links = MPersonAddress.instance();
		for (Integer id : deletedAddressIds)
			links.delete(connection, id, false);
		int saved = 0;
		for (DomPersonAddress link : addresses == null ? new ArrayList<DomPersonAddress>() : addresses) {
			DomAddress address = link.getAddress();
			if (address.getId() < 0)
				MAddress.instance().create(connection, address, false, true);
			else if (link.isAddressChanged())
				MAddress.instance().modify(connection, address, false, true);
			link.setPersonId(personId);
			if (link.getId() < 0)
				links.create(connection, link, false, true);
			else if (link.isValidityForAll())
				links.modifyAll(connection, address.getId(), link.getValidFrom(), link.getValidTo());
			else
				links.modify(connection, link, false, true);
			saved++;
		}
		if (commit)
			connection.commit();
		return saved;
	}

	private DomPerson firstPerson(String sql, int personId) throws SQLException {
		List<DomPersonWithRelationType> persons = listRelatives(sql, personId);
		return persons.isEmpty() ? null : new DomPerson(persons.get(0));
	}

	/**
	 * Runs sql with the person id bound to every placeholder.
	 */
	private static List<DomPersonWithRelationType> listRelatives(String sql, int personId) throws SQLException {
		List<DomPersonWithRelationType> result = new ArrayList<>();
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider());
				ResultSet rs = query(connection, sql, personId)) {
			while (rs != null && rs.next())
				result.add(new DomPersonWithRelationType(rs));
		}
		return result;
	}

	private static Integer readInteger(String sql, int personId) throws SQLException {
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider());
				ResultSet rs = query(connection, sql, personId)) {
			return rs != null && rs.next() && rs.getObject(1) != null ? rs.getInt(1) : null;
		}
	}

	/**
	 * The rows of sql with the id bound to each placeholder, or null without a statement; the
	 * statement closes with the result set.
	 */
	private static ResultSet query(Connection connection, String sql, int id) throws SQLException {
		PreparedStatement ps = Session.prepareStatement(connection, sql);
		if (ps == null)
			return null;
		ps.closeOnCompletion();
		long placeholders = sql.chars().filter(c -> c == '?').count();
		for (int i = 1; i <= placeholders; i++)
			ps.setInt(i, id);
		return ps.executeQuery();
	}

	/**
	 * Runs a person function with the values in order, committing when asked; the result is 0, or
	 * -1 without a statement.
	 */
	private static int call(Connection connection, String sql, boolean commit, Object... values) throws SQLException {
		try (CallableStatement cs = Session.prepareCall(connection, sql)) {
			if (cs == null)
				return -1;
			// Untyped, so a null reaches the function as a NULL of the argument's own type.
			for (int i = 0; i < values.length; i++)
				cs.setObject(i + 1, values[i]);
			cs.execute();
			if (commit)
				connection.commit();
			return 0;
		} catch (SQLException e) {
			logger.error("Failed to run " + sql, e);
			throw e;
		}
	}
}
