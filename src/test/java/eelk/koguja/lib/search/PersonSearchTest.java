/*
 * Tests PersonResult rows from v_persons and from a person, and the criterion texts of PersonExpression.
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

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PersonSearchTest {
	private static int choir, singer, donor;

	@BeforeAll
	static void setUp() throws Exception {
		Resources.loadResources();
		TestDb.loginAdmin();
		// The group and attribute caches load once, on their first lookup, so the rows go in first.
		choir = insert("INSERT INTO groups (name) VALUES ('Kirikukoor') RETURNING id");
		singer = insert("INSERT INTO attributes (name) VALUES ('Laulja') RETURNING id");
		donor = insert("INSERT INTO attributes (name) VALUES ('Annetaja') RETURNING id");
	}

	private static int insert(String sql) throws Exception {
		try (Connection c = Session.sconnection(new DefaultServiceSessionProvider());
				ResultSet rs = c.createStatement().executeQuery(sql)) {
			rs.next();
			c.commit();
			return rs.getInt(1);
		}
	}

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
		insert("WITH a AS (INSERT INTO addresses (city, street, house, postcode, county) VALUES ('Tartu', 'Ülikooli', '18', '50090', "
				+ "'Tartumaa') RETURNING id) INSERT INTO person_addresses (person_id, address_id) SELECT " + id + ", id FROM a RETURNING 0");
		insert("INSERT INTO person_congregations VALUES (" + id + ", 2) RETURNING 0");

		PersonResult row = select(PersonResult.fieldList(), id);
		assertEquals(id, row.getId());
		assertEquals("Otsitav Ülikooli 18 50090 Tartu Tartumaa 04.03.1950 Tartu Pauluse", row.lastName + " " + row.street
				+ " " + row.house + " " + row.postCode + " " + row.city + " " + row.county + " " + row.birthDate + " " + row.congregationName);
		// The fuzzy birth date widens the age to a range.
		assertEquals("49-50", row.age);
		assertNull(select(PersonResult.baseFieldList(), id).congregationName);

		DomAddress home = new DomAddress();
		home.setCity("Tartu");
		row = new PersonResult(person, home);
		assertEquals(id + " Otsitav Tartu 1950-03-04 49-50", row.getId() + " " + row.lastName + " " + row.city + " " + row.birthDate + " " + row.age);
		assertNull(new PersonResult(person, null).city);
	}

	@Test
	void criterionTexts() {
		PersonExpression e = new PersonExpression();
		assertEquals("", e.toString());
		int year = Calendar.getInstance().get(Calendar.YEAR);
		e.lastName.setValue("Tamm");
		e.congregation.setValue(1);
		e.positiveAttributes.setValue(singer + ";" + donor);
		e.negativeAttributes.setValue(String.valueOf(donor));
		e.group.setValue(choir);
		e.sex.setValue(1);
		e.fullMemberThisYear.setValue(true);
		assertEquals("Perekonnanimi=Tamm, Kogudus=Tallinna Jaani, " + year + " täisliige=Jah, Sugu=Naine, "
				+ "Tunnused olemas=Laulja,Annetaja, Tunnused puuduvad=Annetaja, Grupp=Kirikukoor, Kogudus=Tallinna Jaani", e.toString());
		e.sex.setValue(0);
		assertEquals("Sugu=Mees", e.sex.toString());
		e.fullMemberLastYear.setValue(true);
		assertEquals((year - 1) + " täisliige=Jah", e.fullMemberLastYear.toString());

		// Nothing to show: unknown ids, no attributes, an unchecked year.
		e = new PersonExpression();
		e.congregation.setValue(9999);
		e.group.setValue(9999);
		e.positiveAttributes.setValue("");
		assertEquals("", e.congregation.toString() + e.group.toString() + e.positiveAttributes.toString() + e.fullMemberThisYear);
		assertEquals("", e.toString());
	}
}
