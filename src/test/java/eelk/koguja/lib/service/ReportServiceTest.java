/*
 * Runs the report queries of ReportService against the test database. Each test writes its own
 * persons, events and donations with plain JDBC, mostly in a congregation and deanery of its own.
 */
package eelk.koguja.lib.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.model.DomReportField;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.postgresql.util.PSQLException;

/**
 * Rows are written with plain JDBC on the session's data source and committed, so the service's
 * queries can see them. Most tests use a fresh congregation so that their counts are not mixed
 * with other data.
 */
class ReportServiceTest {
	private final ReportService service = new ReportService();

	@BeforeEach
	void login() {
		TestDb.loginAdmin();
	}

	/** Inserts one row and returns its first column, the id. */
	private static int insert(String sql, Object... values) throws SQLException {
		try (Connection c = ServiceConnections.openSessionDataSourceConnection();
				PreparedStatement ps = c.prepareStatement(sql + " RETURNING *")) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				int id = rs.getInt(1);
				// The commit is needed because the session connection does not autocommit; it
				// comes after the id has been read.
				c.commit();
				return id;
			}
		}
	}

	/** A new congregation in a deanery of its own (its id + 100000). */
	private static int congregation() throws SQLException {
		// nextval is read once as n and used for both columns. For example, congregation 57 lands
		// in deanery 100057, which is why the tests pass cong + 100000 as the deanery.
		return insert("INSERT INTO congregations (id, name, deanery_id) SELECT n, 'Report test', n + 100000 FROM nextval('congregations_id_seq') n");
	}

	/**
	 * Every test person has the last name 'Report'. Birth date and death date may be null.
	 */
	private static int person(String name, LocalDate born, LocalDate died, boolean fullyQualified) throws SQLException {
		return insert("INSERT INTO persons (firstname, lastname, birthdate, deathdate, is_fully_qualified) VALUES (?, 'Report', ?, ?, ?)",
				name, born, died, fullyQualified);
	}

	private static void member(int person, int congregation, LocalDate since) throws SQLException {
		// The insert is positional: person, congregation, then the membership start date.
		insert("INSERT INTO person_congregations VALUES (?, ?, ?)", person, congregation, since);
	}

	private static int donation(int congregation, int person, Integer type, String amount, LocalDate start, LocalDate end) throws SQLException {
		// The amount is built from a string so it keeps its scale. "15.50" has scale 2, and
		// BigDecimal.equals compares scale, which matters for the amount assertions.
		return insert("INSERT INTO donations (congregation_id, person_id, donation_type_id, amount, start_date, end_date) VALUES (?, ?, ?, ?, ?, ?)",
				congregation, person, type, new BigDecimal(amount), start, end);
	}

	private static List<DomReportField> fields(String... names) {
		List<DomReportField> fields = new ArrayList<>();
		for (String name : names) {
			fields.add(new DomReportField(name));
		}
		return fields;
	}

	/**
	 * A row that lacks the column adds null.
	 */
	private static List<Object> column(List<Map<String, Object>> rows, String name) {
		List<Object> values = new ArrayList<>();
		rows.forEach(row -> values.add(row.get(name)));
		return values;
	}

	/**
	 * The expected value for the *_day columns: the same month and day in the current year.
	 */
	private static Date thisYear(int month, int day) {
		return Date.valueOf(LocalDate.of(LocalDate.now().getYear(), month, day));
	}

	@Test
	void personContactsComeInIdOrderWithEventSortColumns() throws SQLException {
		int a = person("Anu", LocalDate.of(1980, 3, 15), null, false);
		int b = person("Berit", LocalDate.of(1950, 7, 1), LocalDate.of(2020, 1, 10), false);
		member(a, 1, LocalDate.of(1980, 4, 20));
		insert("INSERT INTO baptisms (congregation_id, person_id, event_date) VALUES (1, ?, '1980-04-20')", a);
		insert("INSERT INTO confirmations (congregation_id, person_id, event_date) VALUES (1, ?, '1995-05-06')", a);
		insert("INSERT INTO weddings (congregation_id, bride_id, event_date) VALUES (1, ?, '2005-06-07')", a);
		insert("INSERT INTO funerals (congregation_id, person_id, event_date) VALUES (1, ?, '2020-01-15')", b);

		// The ids a, -1, b, a show how lookup works. The missing -1 is dropped, the repeated a
		// appears twice, and the rows follow the given order: Anu, Berit, Anu. The second field
		// list holds the extra sort columns.
		List<Map<String, Object>> rows = ReportService.unwrap(service.getPersonContacts(List.of(a, -1, b, a),
				fields("contact_firstname", "birthdate", "contact_congregation_name"),
				fields("birthdate", "birth_day", "baptism", "baptism_day", "confirmation", "confirmation_day",
						"wedding", "wedding_day", "funeral", "funeral_day")));

		assertEquals(List.of("Anu", "Berit", "Anu"), column(rows, "contact_firstname"));
		Map<String, Object> anu = rows.get(0);
		// There are 3 selected fields and 10 sort fields, but birthdate is in both lists, so a row
		// has 3 + 10 - 1 = 12 keys.
		assertEquals(12, anu.size());
		assertEquals("Tallinna Jaani", anu.get("contact_congregation_name"));
		assertEquals(thisYear(3, 15), anu.get("birth_day"));
		assertEquals(Date.valueOf("1980-04-20"), anu.get("baptism"));
		assertEquals(thisYear(4, 20), anu.get("baptism_day"));
		assertEquals(Date.valueOf("1995-05-06"), anu.get("confirmation"));
		assertEquals(thisYear(5, 6), anu.get("confirmation_day"));
		assertEquals(Date.valueOf("2005-06-07"), anu.get("wedding"));
		assertEquals(thisYear(6, 7), anu.get("wedding_day"));
		// Anu has no funeral row, so the column is present but null.
		assertEquals(null, anu.get("funeral"));
		assertEquals(Date.valueOf("2020-01-15"), rows.get(1).get("funeral"));
		assertEquals(thisYear(1, 15), rows.get(1).get("funeral_day"));
	}

	@Test
	void dayColumnsPlaceTheTwentyNinthOfFebruaryInAnyYear() throws SQLException {
		LocalDate leapDay = LocalDate.of(2000, 2, 29);
		int p = person("Liigaasta", leapDay, null, false);
		insert("INSERT INTO baptisms (congregation_id, person_id, event_date) VALUES (1, ?, ?)", p, leapDay);
		Map<String, Object> row = ReportService.unwrap(service.getPersonContacts(List.of(p), fields("contact_firstname"),
				fields("birth_day", "baptism_day"))).get(0);
		// java.time's withYear turns 29 February into 28 February in a non-leap year, so the
		// service must match that rule whatever the current year is.
		Date day = Date.valueOf(leapDay.withYear(LocalDate.now().getYear()));
		assertEquals(day, row.get("birth_day"));
		assertEquals(day, row.get("baptism_day"));
	}

	@Test
	void membersByAgeFiltersByDeaneryCongregationAndFullMembership() throws SQLException {
		int cong = congregation();
		LocalDate now = LocalDate.now();
		// The four members are a child of 10, a full member aged 40, a non-full member aged 40 and
		// a full member who has died.
		member(person("Child", now.minusYears(10), null, false), cong, now);
		member(person("Adult", now.minusYears(40), null, true), cong, now);
		member(person("Adult", now.minusYears(40), null, false), cong, now);
		member(person("Dead", now.minusYears(80), now.minusYears(1), true), cong, now);
		List<DomReportField> fields = fields("congregation_id", "is_fully_qualified", "age_0_17", "age_30_44", "total");

		// With only the deanery set, the rows come out with the non-full row first. The non-full
		// row counts the child and one adult, a total of 2; the full row counts only the living
		// adult, so the dead member is left out.
		List<Map<String, Object>> rows = ReportService.unwrap(service.getMembersByAge(fields, cong + 100000, null, null));
		assertEquals(List.of(
				Map.of("congregation_id", cong, "is_fully_qualified", false, "age_0_17", 1, "age_30_44", 1, "total", 2),
				Map.of("congregation_id", cong, "is_fully_qualified", true, "age_0_17", 0, "age_30_44", 1, "total", 1)), rows);

		// Filtering by the congregation and by full membership leaves one row, with a total of 1.
		rows = ReportService.unwrap(service.getMembersByAge(fields, null, cong, true));
		assertEquals(List.of(true), column(rows, "is_fully_qualified"));
		assertEquals(List.of(1), column(rows, "total"));
	}

	@Test
	void donationReportsFilterByDateRange() throws SQLException {
		int cong = congregation();
		int type = insert("INSERT INTO donation_types (name) VALUES ('Liikmeannetus')");
		int a = person("Aino", null, null, false);
		int b = person("Bruno", null, null, false);
		LocalDate from = LocalDate.of(2024, 1, 1);
		LocalDate to = LocalDate.of(2024, 12, 31);
		// d1 spans the whole range and d2 starts inside it with no end. The third donation lies
		// wholly in 2023, outside the range.
		int d1 = donation(cong, a, type, "10.00", from, to);
		int d2 = donation(cong, b, type, "15.50", LocalDate.of(2024, 3, 1), null);
		donation(cong, a, type, "7.00", LocalDate.of(2023, 1, 1), LocalDate.of(2023, 12, 31));

		List<Map<String, Object>> list = ReportService.unwrap(service.getDonationList(
				fields("id", "firstname", "type_name", "amount"), cong + 100000, cong, Date.valueOf(from), Date.valueOf(to)));
		// The 2023 donation is absent, and d1 comes before d2.
		assertEquals(List.of(d1, d2), column(list, "id"));
		assertEquals(List.of("Aino", "Bruno"), column(list, "firstname"));
		assertEquals("Liikmeannetus", list.get(0).get("type_name"));

		List<Map<String, Object>> stats = ReportService.unwrap(service.getDonationStatistics(
				fields("type_name", "donation_count", "amount_sum"), null, cong, Date.valueOf(from), Date.valueOf(to)));
		// Two rows come back even though both donations share one type, with sums of 10.00 and
		// then 15.50.
		assertEquals(2, stats.size());
		assertEquals(new BigDecimal("10.00"), stats.get(0).get("amount_sum"));
		assertEquals(new BigDecimal("15.50"), stats.get(1).get("amount_sum"));
	}

	@Test
	void rowsByIdsAndForeignKeyFollowTheCallersOrder() throws SQLException {
		int cong = congregation();
		int a = person("Aare", null, null, false);
		int b = person("Berta", null, null, false);
		// A null donation type is accepted.
		int d1 = donation(cong, a, null, "1.00", LocalDate.of(2024, 1, 1), null);
		int d2 = donation(cong, b, null, "2.00", LocalDate.of(2024, 2, 1), null);
		int d3 = donation(cong, a, null, "3.00", LocalDate.of(2024, 3, 1), null);

		// As with persons, the missing id -1 is dropped, the repeated d3 appears twice, and the
		// rows follow the given id order.
		List<Map<String, Object>> rows = ReportService.unwrap(service.getRowsByIds("v_report_donationlist",
				fields("amount"), List.of(d3, -1, d1, d3)));
		assertEquals(List.of(new BigDecimal("3.00"), new BigDecimal("1.00"), new BigDecimal("3.00")), column(rows, "amount"));

		rows = ReportService.unwrap(service.getRowsByForeignKey("v_report_donationlist", "person_id", fields("id"), List.of(b, a)));
		// Person b's donation comes first, following the key order b, a. Person a's two donations
		// then come as d1 and d3.
		assertEquals(List.of(d2, d1, d3), column(rows, "id"));
	}

	@Test
	void membersByYearCountsEachGivenYear() throws SQLException {
		int x = congregation();
		// The second congregation takes the default id and sits in x's deanery, so the deanery
		// filter covers both congregations.
		int y = insert("INSERT INTO congregations (name, deanery_id) VALUES ('Report test', ?)", x + 100000);
		member(person("Died", LocalDate.of(1950, 1, 1), LocalDate.of(2015, 3, 1), false), x, LocalDate.of(2000, 5, 1));
		member(person("Born", LocalDate.of(2010, 6, 1), null, false), x, LocalDate.of(2010, 6, 1));
		int moved = person("Moved", LocalDate.of(1990, 1, 1), null, false);
		member(moved, x, LocalDate.of(2005, 1, 1));
		member(moved, y, LocalDate.of(2012, 9, 1));
		Map<String, Object> constraints = new HashMap<>();
		// year1 to year10 carry repeats and 1999, a year before any membership. No 1999 key
		// appears in the counts, so a year with no members gives no row.
		int[] years = { 1999, 2000, 2005, 2010, 2012, 2015, 2016, 2016, 2005, 1999 };
		for (int i = 0; i < years.length; i++) {
			constraints.put("year" + (i + 1), years[i]);
		}
		constraints.put("deanery_id", x + 100000);

		Map<String, Object> counts = new HashMap<>();
		for (Map<String, Object> row : ReportService.unwrap(service.getMembersByYear(fields("congregation_id", "year", "members"), constraints))) {
			counts.put(row.get("congregation_id") + "/" + row.get("year"), row.get("members"));
		}
		// For x: in 2000 only Died has joined (from 2000-05-01); 2005 adds Moved; 2010 adds Born,
		// for 3. In 2012 Moved counts for y instead. 2015 still counts Died, who died that year,
		// and 2016 has only Born.
		assertEquals(Map.of(x + "/2000", 1, x + "/2005", 2, x + "/2010", 3, x + "/2012", 2, x + "/2015", 2,
				x + "/2016", 1, y + "/2012", 1, y + "/2015", 1, y + "/2016", 1), counts);

		// A single year, put in slot year3 with the other slots unset, and a congregation instead
		// of a deanery.
		constraints = new HashMap<>(Map.of("year3", 2012, "congregation_id", y));
		List<Map<String, Object>> rows = ReportService.unwrap(service.getMembersByYear(fields("year", "members"), constraints));
		assertEquals(List.of(Map.of("year", 2012, "members", 1)), rows);
	}

	@Test
	void executeSelectBindsParametersAndUnwrapThrowsFailures() throws SQLException {
		// The parameters are bound in order, so 2 + 3 gives the integer 5 in column s.
		assertEquals(List.of(Map.of("s", 5)), ReportService.unwrap(service.executeSelect("SELECT ? + ? AS s", List.of(2, 3))));

		SQLException e = assertThrows(SQLException.class,
				() -> ReportService.unwrap(service.executeSelect("SELECT no_such_column FROM v_report_donationlist", null)));
		// unwrap throws a failed result as an SQLException with this message, and the driver's
		// PSQLException is kept as the cause.
		assertEquals("Failed to execute report query.", e.getMessage());
		assertTrue(e.getCause() instanceof PSQLException);
		// A null result also makes unwrap throw.
		assertThrows(SQLException.class, () -> ReportService.unwrap(null));
	}

	@Test
	void namesThatAreNotPlainIdentifiersFailBeforeAnySql() {
		// Each call passes one name that is not a plain identifier: a semicolon in the table, an
		// OR expression as the column, a dotted field and a function call as a sort field.
		List<ServiceResult<List<Map<String, Object>>>> results = List.of(
				service.getRowsByIds("v_report_donationlist;DROP", null, List.of(1)),
				service.getRowsByForeignKey("v_report_donationlist", "person_id OR true", null, List.of(1)),
				service.getMembersByAge(fields("total", "p.total"), null, null, null),
				service.getPersonContacts(List.of(1), fields("contact_firstname"), fields("lower(birthdate)")));
		for (ServiceResult<List<Map<String, Object>>> result : results) {
			assertTrue(result.isFailure());
			assertEquals(ServiceErrorType.INFRASTRUCTURE, result.getError().getType());
			// A plain SQLException from the name check, not an error of the server.
			assertFalse(result.getError().getCause() instanceof PSQLException);
			assertTrue(result.getError().getCause().getMessage().startsWith("Invalid "));
		}
	}

	@Test
	void reportsShowOnlyTheUsersCongregations() throws SQLException {
		// The donation is in congregation 3; as admin the row is visible.
		int d = donation(3, 1, null, "5.00", LocalDate.of(2024, 1, 1), null);
		assertEquals(1, ReportService.unwrap(service.getRowsByIds("v_report_donationlist", null, List.of(d))).size());

		TestDb.login(TestDb.CLERK, TestDb.CLERK_PASSWORD, 1);
		// For the clerk on congregation 1 the same row is filtered out, and the result is an empty
		// list rather than a failure.
		assertEquals(List.of(), ReportService.unwrap(service.getRowsByIds("v_report_donationlist", null, List.of(d))));
	}
}
