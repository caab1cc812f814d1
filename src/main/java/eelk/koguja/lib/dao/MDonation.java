/*
 * Reads a person's donations from v_my_donations, with their type names and as sums by year, and
 * writes a donation back through modify_donation, as when two persons merge.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.DomDonationWithTypeName;
import eelk.koguja.lib.model.DomDonationsSum;
import eelk.koguja.lib.search.Expression;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.service.DefaultServiceSessionProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Reads and writes donations. The base class prepares only the modify text, as a call, and the get
 * text, as a statement, then hands them to the modify and get overrides here, which bind the
 * parameters and read the row. The two list methods read v_my_donations and v_my_donations_by_year
 * directly. listMyDonations runs on the caller's connection; listMyDonationsSumByYear opens and
 * closes a session connection of its own.
 */
public class MDonation extends MBaseDao<DomDonation, Expression, Result>
{
	private static MDonation theInstance;

	private DataSource dataSource;

	private MDonation() {
		// Only the modify and get texts are given. With a null create, delete or search text, the
		// base class hands those methods a null statement.
		super(null, "{call modify_donation(?, ?, ?, ?, ?, ?, ?, ?)}", null, "SELECT * FROM v_my_donations WHERE id = ?", null);
	}

	public static MDonation instance() {
		if (theInstance == null)
			theInstance = new MDonation();
		return theInstance;
	}

	@Override
	public void setDataSource(DataSource ds) {
		dataSource = ds;
	}

	/**
	 * The caller owns and closes the connection. If the statement cannot be prepared, the result
	 * is an empty list, not an error.
	 */
	public static List<DomDonationWithTypeName> listMyDonations(Connection connection, int personId) throws SQLException {
		List<DomDonationWithTypeName> result = new ArrayList<>();
		try (PreparedStatement ps = Session.prepareStatement(connection, "SELECT * FROM v_my_donations WHERE person_id = ? ORDER BY start_date")) {
			if (ps != null) {
				ps.setInt(1, personId);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						result.add(new DomDonationWithTypeName(rs));
				}
			}
		}
		return result;
	}

	public static List<DomDonationsSum> listMyDonationsSumByYear(int personId) throws SQLException {
		List<DomDonationsSum> result = new ArrayList<>();
		String sql = "SELECT year, amount FROM v_my_donations_by_year WHERE person_id = ? ORDER BY year";
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider());
				PreparedStatement ps = Session.prepareStatement(connection, sql)) {
			if (ps != null) {
				ps.setInt(1, personId);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						result.add(new DomDonationsSum(rs));
				}
			}
		}
		return result;
	}

	/**
	 * Binds id, person, congregation, type, amount, start and end date and comment in the
	 * function's order.
	 */
	@Override
	public DomDonation modify(Connection connection, PreparedStatement s, DomDonation object) throws SQLException {
		// A null statement, as when the call could not be prepared, skips the write and still
		// returns the object as given.
		if (s != null) {
			// The counter is incremented before each bind, so the id goes to parameter 1 and the
			// comment to parameter 8, matching the eight placeholders.
			int id = 0;
			s.setInt(++id, object.getId());
			// With setObject and Types.INTEGER, a null value is sent as an SQL NULL integer, which
			// setInt could not do.
			s.setObject(++id, object.getPersonId(), Types.INTEGER);
			s.setObject(++id, object.getCongregationId(), Types.INTEGER);
			s.setObject(++id, object.getDonationTypeId(), Types.INTEGER);
			s.setBigDecimal(++id, object.getAmount());
			s.setDate(++id, object.getStartDate());
			s.setDate(++id, object.getEndDate());
			s.setString(++id, object.getComment());
			s.execute();
		}
		return object;
	}

	@Override
	public DomDonation get(Connection connection, PreparedStatement s, Object id, String... fields) throws SQLException {
		// A null result here becomes ObjectNotFound in the base class's get.
		if (s == null)
			return null;
		s.setObject(1, id, Types.INTEGER);
		try (ResultSet rs = s.executeQuery()) {
			// Only the first row is read, since the view is queried by its id.
			return rs.next() ? new DomDonation(rs) : null;
		}
	}

	@Override
	public int create(Connection connection, PreparedStatement s, DomDonation object) throws SQLException {
		return -1;
	}

	@Override
	public int delete(Connection connection, PreparedStatement s, Object object) throws SQLException {
		return -1;
	}

	@Override
	public List<DomDonation> find(Connection connection, PreparedStatement s, Object where, String... fields) throws SQLException {
		return null;
	}

	@Override
	public List<Result> search(Connection connection, PreparedStatement s, Expression expression, String... fields) throws SQLException {
		return null;
	}
}
