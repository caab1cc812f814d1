/*
 * Tests the baptism search and change history of MBaptism against the test database.
 */
package eelk.koguja.lib.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomBaptismHistory;
import eelk.koguja.lib.search.BaptismExpression;
import eelk.koguja.lib.search.BaptismResult;
import eelk.koguja.lib.service.ServiceConnections;
import eelk.koguja.lib.service.SessionService;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MBaptismTest {
	/**
	 * A last name unique to this run, so the searches see only the rows this class inserts, even
	 * on a test database that earlier runs have filled.
	 */
	private static final String NAME = "Otsing" + System.nanoTime();

	@BeforeEach
	void login() {
		// A fresh admin login in congregation 1 before each test, which also closes the session
		// the previous test left open.
		TestDb.loginAdmin();
	}

	/** A baptism of a new person named NAME, born on birthDate. */
	private static int baptism(String firstName, Date birthDate, Date eventDate) throws Exception {
		int personId;
		// The person is committed on its own connection before MBaptism.create runs, so the DAO's
		// connection can see the new person id.
		try (Connection c = ServiceConnections.openSessionDataSourceConnection();
				PreparedStatement ps = c.prepareStatement(
						"INSERT INTO persons (firstname, lastname, sex, birthdate) VALUES (?, ?, 1, ?) RETURNING id")) {
			ps.setString(1, firstName);
			ps.setString(2, NAME);
			ps.setDate(3, birthDate);
			var rs = ps.executeQuery();
			rs.next();
			personId = rs.getInt(1);
			c.commit();
		}
		DomBaptism b = new DomBaptism();
		b.setCongregationId(1);
		b.setPersonId(personId);
		b.setEventDate(eventDate);
		// Returns the id of the new baptism in congregation 1.
		return MBaptism.instance().create(b, true);
	}

	@Test
	void searchFiltersByNameDateRangeAndAge() throws Exception {
		int june = baptism("Anna", Date.valueOf("2000-01-10"), Date.valueOf("2010-06-01"));
		baptism("Berta", Date.valueOf("2009-01-10"), Date.valueOf("2010-09-01"));
		baptism("Anneli", Date.valueOf("2011-01-10"), Date.valueOf("2012-06-01"));

		BaptismExpression e = new BaptismExpression();
		// Lower case on purpose, so the search is shown to match the last name regardless of case.
		e.lastName.setValue(NAME.toLowerCase());
		// 'an*' becomes 'an%', which keeps Anna and Anneli and drops Berta. The 2010 range then
		// drops Anneli, whose event is in 2012, and only Anna's baptism of 2010-06-01 is left.
		e.firstName.setValue("an*");
		e.eventDateStart.setValue(Date.valueOf("2010-01-01"));
		e.eventDateEnd.setValue(Date.valueOf("2010-12-31"));
		// The trailing arguments name the columns to fetch. The event date comes back as
		// dd.MM.yyyy text.
		List<BaptismResult> rows = MBaptism.instance().search(e, "id", "person_firstname", "event_date");
		assertEquals(1, rows.size());
		assertEquals(june, rows.get(0).getId());
		assertEquals("Anna", rows.get(0).personFirstName);
		assertEquals("01.06.2010", rows.get(0).eventDate);

		// Age in full years at the event: Anna 10, Berta 1, Anneli 1.
		e = new BaptismExpression();
		e.lastName.setValue(NAME);
		// An age range of exactly 1. Anna, born 2000-01-10 and baptised 2010-06-01, is 10 and
		// falls out. Sex 1 keeps everyone, since baptism() gives every person sex 1.
		e.ageFrom.setValue(1);
		e.ageTo.setValue(1);
		e.sex.setValue(1);
		// Sorted, because the test does not check the search's own order.
		assertEquals(List.of("Anneli", "Berta"), MBaptism.instance().search(e).stream()
				.map(r -> r.personFirstName).sorted().toList());
	}

	@Test
	void writesWithNoCongregationAnywhere() throws Exception {
		// Clearing the congregation empties both the session's choice and
		// Configuration.congregation. The new baptism sets none either, so create and modify both
		// run with no congregation anywhere.
		new SessionService().setCongregation(TestDb.loginAdmin(), null);
		DomBaptism b = new DomBaptism();
		b.setEventDate(Date.valueOf("2016-06-06"));
		b = MBaptism.instance().get(MBaptism.instance().create(b, true));
		b.setComment("kogudusest väljas");
		MBaptism.instance().modify(b, true);
		b = MBaptism.instance().get(b.getId());
		assertEquals("kogudusest väljas", b.getComment());
		// The modify keeps the congregation null instead of filling one in.
		assertNull(b.getCongregationId());
	}

	@Test
	void historyKeepsARowForEachChange() throws Exception {
		// The person gets a null birth date, which the insert accepts.
		int id = baptism("Ajalugu", null, Date.valueOf("2015-05-05"));
		DomBaptism b = MBaptism.instance().get(id);
		b.setComment("uus");
		b.setModifiedComment("parandus");
		MBaptism.instance().modify(b, true);

		List<DomBaptismHistory> history = MBaptism.instance().getBaptismHistory(id);
		// One history row comes from the create and one from the modify.
		assertEquals(2, history.size());
		// The modify's row is found by its change comment rather than by its position in the list.
		DomBaptismHistory last = history.stream().filter(h -> "parandus".equals(h.getModifiedComment())).findFirst().get();
		assertEquals(id, last.getBaptismId());
		assertEquals("uus", last.getComment());
		// modifiedBy holds the database login name of the session that made the change.
		assertEquals(TestDb.ADMIN, last.getModifiedBy());
	}
}
