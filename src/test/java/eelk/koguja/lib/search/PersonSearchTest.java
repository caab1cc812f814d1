/*
 * Tests PersonResult rows from v_persons and from a person, the criterion texts of PersonExpression
 * and the person search.
 */
package eelk.koguja.lib.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.service.DefaultServiceSessionProvider;
import eelk.koguja.lib.util.Resources;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PersonSearchTest {
	/**
	 * A group and two attributes, inserted once for all the tests; their ids are used in criteria
	 * and links.
	 */
	private static int choir, singer, donor;

	@BeforeAll
	static void setUp() throws Exception {
		// Loaded before any expression turns its criteria into text.
		Resources.loadResources();
		TestDb.loginAdmin();
		// The group and attribute caches load once, on their first lookup, so the rows go in first.
		choir = insert("INSERT INTO groups (name) VALUES ('Kirikukoor') RETURNING id");
		singer = insert("INSERT INTO attributes (name) VALUES ('Laulja') RETURNING id");
		donor = insert("INSERT INTO attributes (name) VALUES ('Annetaja') RETURNING id");
	}

	/**
	 * Runs a statement that returns a row, takes its first column as an int and commits. The link
	 * inserts and the UPDATE end in RETURNING 0 only so they fit this helper.
	 */
	private static int insert(String sql) throws Exception {
		try (Connection c = Session.sconnection(new DefaultServiceSessionProvider());
				ResultSet rs = c.createStatement().executeQuery(sql)) {
			rs.next();
			c.commit();
			return rs.getInt(1);
		}
	}

	/** A person of the congregation; returns the id. */
	private static int person(String firstName, String lastName, String birthDate, String deathDate, int congregation) throws Exception {
		// The death date is pasted in as raw SQL, so callers pass 'null' or a quoted date.
		int id = insert("INSERT INTO persons (firstname, lastname, sex, birthdate, deathdate) VALUES ('" + firstName + "', '" + lastName
				+ "', 1, '" + birthDate + "', " + deathDate + ") RETURNING id");
		// Membership in the congregation. The clerk's search below depends on it.
		insert("INSERT INTO person_congregations VALUES (" + id + ", " + congregation + ") RETURNING 0");
		return id;
	}

	/** The first names of the persons that the criteria find among the Leitav-*, in the search's order. */
	private static String found(Consumer<PersonExpression> criteria) throws Exception {
		PersonExpression e = new PersonExpression();
		// Every search here is kept to last names starting 'leitav-', so the plain 'Leitav'
		// persons of the other test stay out.
		e.lastName.setValue("leitav-*");
		criteria.accept(e);
		// Names are joined with spaces, so an empty text means nothing was found.
		return MPerson.instance().search(e, PersonResult.baseFieldList()).stream().map(r -> r.firstName).collect(Collectors.joining(" "));
	}

	/**
	 * Builds a PersonResult from one v_persons row with the given columns, the way the search
	 * does.
	 */
	private static PersonResult select(String fields, int id) throws Exception {
		try (Connection c = Session.sconnection(new DefaultServiceSessionProvider());
				ResultSet rs = c.createStatement().executeQuery("SELECT " + fields + " FROM v_persons WHERE id = " + id)) {
			return PersonResult.fromResultSet(rs).get(0);
		}
	}

	@Test
	void resultsFromViewRowsAndFromPerson() throws Exception {
		DomPerson person = new DomPerson();
		person.setLastName("Otsitav");
		person.setBirthDate(Date.valueOf("1950-03-04"));
		person.setBirthDateFuzzyEnd(Date.valueOf("1951-03-04"));
		person.setDeathDate(Date.valueOf("2000-03-04"));
		int id = MPerson.instance().create(person, true);
		person.setId(id);
		// A single statement inserts the address and links it to the person.
		insert("WITH a AS (INSERT INTO addresses (city, street, house, postcode, county) VALUES ('Tartu', 'Ülikooli', '18', '50090', "
				+ "'Tartumaa') RETURNING id) INSERT INTO person_addresses (person_id, address_id) SELECT " + id + ", id FROM a RETURNING 0");
		// Membership in congregation 2, whose name the full field list shows.
		insert("INSERT INTO person_congregations VALUES (" + id + ", 2) RETURNING 0");

		// The full field list adds the address and the congregation name and gives the birth date
		// as dd.MM.yyyy. The age 49-50 is the death date, 2000-03-04, measured from each end of
		// the birth span, 1951-03-04 and 1950-03-04.
		PersonResult row = select(PersonResult.fieldList(), id);
		assertEquals(id, row.getId());
		assertEquals("Otsitav Ülikooli 18 50090 Tartu Tartumaa 04.03.1950 Tartu Pauluse", row.lastName + " " + row.street
				+ " " + row.house + " " + row.postCode + " " + row.city + " " + row.county + " " + row.birthDate + " " + row.congregationName);
		// The fuzzy birth date widens the age to a range.
		assertEquals("49-50", row.age);
		// The base field list leaves the congregation name out.
		assertNull(select(PersonResult.baseFieldList(), id).congregationName);

		DomAddress home = new DomAddress();
		home.setCity("Tartu");
		// Built from the person and an address object rather than a row. Here the birth date stays
		// in ISO form, unlike the dd.MM.yyyy of a view row.
		row = new PersonResult(person, home);
		assertEquals(id + " Otsitav Tartu 1950-03-04 49-50", row.getId() + " " + row.lastName + " " + row.city + " " + row.birthDate + " " + row.age);
		// Without an address, the address fields stay null.
		assertNull(new PersonResult(person, null).city);
	}

	@Test
	void criterionTexts() {
		PersonExpression e = new PersonExpression();
		// An expression with nothing set prints as empty text.
		assertEquals("", e.toString());
		// The membership labels carry the current year, and the last-year label the year before.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		e.lastName.setValue("Tamm");
		e.congregation.setValue(1);
		// Attribute ids separated by ';' print as their names joined by commas.
		e.positiveAttributes.setValue(singer + ";" + donor);
		e.negativeAttributes.setValue(String.valueOf(donor));
		e.group.setValue(choir);
		e.sex.setValue(1);
		e.fullMemberThisYear.setValue(true);
		e.donationType.setValue(5);
		e.eventType.setValue(2);
		// Ids become names from the data: congregation 1, the group, the attributes, and sex 1 as
		// Naine. Donation and event types stay numbers.
		assertEquals("Perekonnanimi=Tamm, Kogudus=Tallinna Jaani, " + year + " täisliige=Jah, Sugu=Naine, "
				+ "Tunnused olemas=Laulja,Annetaja, Tunnused puuduvad=Annetaja, Grupp=Kirikukoor, Annetuse liik=5, Sündmuse liik=2", e.toString());
		e.sex.setValue(0);
		assertEquals("Sugu=Mees", e.sex.toString());
		e.fullMemberLastYear.setValue(true);
		assertEquals((year - 1) + " täisliige=Jah", e.fullMemberLastYear.toString());

		// Nothing to show: unknown ids, no attributes, an unchecked year.
		e = new PersonExpression();
		// Unknown ids and an empty attribute list print nothing, and neither does an unset year
		// flag.
		e.congregation.setValue(9999);
		e.group.setValue(9999);
		e.positiveAttributes.setValue("");
		assertEquals("", e.congregation.toString() + e.group.toString() + e.positiveAttributes.toString() + e.fullMemberThisYear);
		assertEquals("", e.toString());
	}

	@Test
	void searchFindsTheReadablePersonsThatMeetTheCriteria() throws Exception {
		// Three Mari Leitav persons: one in congregation 1, one in congregation 3, and one in
		// congregation 1 that is marked deleted. Kadri is in congregation 2.
		int mari = person("Mari", "Leitav", "1990-12-20", "null", 1);
		person("Mari", "Leitav", "1991-01-01", "null", 3);
		insert("UPDATE persons SET deleted = true WHERE id = " + person("Mari", "Leitav", "1992-01-01", "null", 1) + " RETURNING 0");
		person("Kadri", "Leitav", "1985-01-10", "null", 2);

		PersonExpression e = new PersonExpression();
		e.lastName.setValue("Leitav");
		e.firstName.setValue("Mari");
		List<PersonResult> rows = MPerson.instance().search(e, PersonResult.fieldList());
		// The admin finds both living Maris and not the deleted one, with the row of congregation
		// 1 first.
		assertEquals("Tallinna Jaani Pärnu Eliisabeti", rows.stream().map(r -> r.congregationName).collect(Collectors.joining(" ")));
		assertEquals(mari, rows.get(0).getId());

		// The clerk reads congregations 1 and 2 only.
		TestDb.login(TestDb.CLERK, TestDb.CLERK_PASSWORD, 1);
		e.firstName.setValue(null);
		// Without the first-name filter, the clerk gets Kadri of congregation 2 and the Mari of
		// congregation 1, but not the Mari of congregation 3.
		rows = MPerson.instance().search(e, PersonResult.baseFieldList());
		assertEquals("Kadri Mari", rows.stream().map(r -> r.firstName).collect(Collectors.joining(" ")));
		TestDb.loginAdmin();
	}

	@Test
	void searchRules() throws Exception {
		// Mari died in 2010. She has both attributes, a 2009 donation of the fee type, a
		// confirmation in 1975 and a funeral.
		int mari = person("Mari", "Leitav-Kask", "1960-12-20", "'2010-03-01'", 1);
		int liis = person("Liis", "Leitav-Kuusk", "1970-01-10", "null", 2);
		person("Ene", "Leitav-Kuusk", "1975-06-15", "null", 2);
		String liikmemaks = String.valueOf(insert("INSERT INTO donation_types (name) VALUES ('Liikmemaks') RETURNING id"));
		insert("INSERT INTO person_attributes VALUES (" + mari + ", " + singer + "), (" + mari + ", " + donor + "), (" + liis + ", " + singer + ") RETURNING 0");
		// Liis's typed donation is from 2012, and her 2009 donation has no type.
		insert("INSERT INTO donations (congregation_id, person_id, donation_type_id, amount, start_date) VALUES (1, " + mari + ", "
				+ liikmemaks + ", 50, '2009-05-01'), (2, " + liis + ", " + liikmemaks + ", 50, '2012-05-01'), (2, " + liis + ", null, 50, '2009-05-01') RETURNING 0");
		insert("INSERT INTO confirmations (congregation_id, person_id, event_date) VALUES (1, " + mari + ", '1975-06-01'), (2, " + liis
				+ ", '1985-06-01') RETURNING 0");
		insert("INSERT INTO funerals (congregation_id, person_id, event_date) VALUES (1, " + mari + ", '2010-03-05') RETURNING 0");

		// Wildcards, case-insensitive; a name without one matches whole.
		assertEquals("Ene Liis", found(e -> e.lastName.setValue("LEITAV-K??sk")));
		// No last name is exactly Leitav-K, so nothing matches.
		assertEquals("", found(e -> e.lastName.setValue("Leitav-K")));
		// A birthday span across the year's end, both ends included.
		assertEquals("Mari Liis", found(e -> {
			// From 20 December to 10 January: Mari, born 12-20, and Liis, born 01-10, sit on the
			// two ends, and Ene, born 06-15, falls outside.
			e.dayOfBirthFrom.setValue(20);
			e.monthOfBirthFrom.setValue(12);
			e.dayOfBirthTo.setValue(10);
			e.monthOfBirthTo.setValue(1);
		}));
		// All of the wanted attributes and none of the unwanted.
		assertEquals("Mari", found(e -> e.positiveAttributes.setValue(singer + ";" + donor + ";")));
		assertEquals("Liis", found(e -> {
			// Liis is a singer without the donor attribute; the donor attribute shuts Mari out.
			e.positiveAttributes.setValue(String.valueOf(singer));
			e.negativeAttributes.setValue(String.valueOf(donor));
		}));
		// One donation meets amount, date and type together.
		assertEquals("Mari", found(e -> {
			// Only Mari's 2009 donation of 50 has the fee type. Liis has a 2009 donation with no
			// type and a typed one in 2012, so neither of hers meets all the conditions.
			e.donationFrom.setValue(50.0);
			e.donationTo.setValue(50.0);
			e.donationDateFrom.setValue(Date.valueOf("2009-01-01"));
			e.donationDateTo.setValue(Date.valueOf("2009-12-31"));
			e.donationType.setValue(Integer.valueOf(liikmemaks));
		}));
		// An event kind in a span: 2 is confirmation, 4 funeral.
		assertEquals("Liis", found(e -> {
			// Liis was confirmed in 1985, after the start date; Mari's confirmation in 1975 is
			// before it.
			e.eventType.setValue(2);
			e.eventDateFrom.setValue(Date.valueOf("1980-01-01"));
		}));
		// Only Mari has a funeral.
		assertEquals("Mari", found(e -> e.eventType.setValue(4)));
	}
}
