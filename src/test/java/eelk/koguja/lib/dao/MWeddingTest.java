/*
 * Tests MWedding against the test database: the person-form create and modify, the search through
 * the base DAO and the history of a wedding.
 */
package eelk.koguja.lib.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.model.DomWeddingHistory;
import eelk.koguja.lib.search.WeddingExpression;
import eelk.koguja.lib.search.WeddingResult;
import eelk.koguja.lib.service.SessionService;
import eelk.koguja.lib.service.WeddingEditServiceTest;

import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MWeddingTest {
	@BeforeEach
	void login() {
		// Every test runs as the admin in congregation 1.
		TestDb.loginAdmin();
	}

	/**
	 * A wedding that carries the groom's and bride's names and the bride's birth date directly,
	 * with no person ids and no congregation.
	 */
	private static DomWedding personWedding(String groomLastName) {
		DomWedding w = new DomWedding();
		w.setState(1);
		w.setEventDate(Date.valueOf("2023-08-12"));
		w.setGroomFirstName("Andres");
		w.setGroomLastName(groomLastName);
		w.setBrideFirstName("Liis");
		w.setBrideLastName("Kask");
		w.setBrideBirthdate(Date.valueOf("1995-03-04"));
		w.setMarriageIsRegistered(true);
		return w;
	}

	@Test
	void createForPersonAndModifyForPerson() throws Exception {
		DomWedding w = personWedding("Isikuvorm" + System.nanoTime());
		// createForPerson returns the new id and also writes it into the wedding object.
		int id = MWedding.createForPerson(w);
		assertTrue(id > 0);
		assertEquals(id, w.getId());

		w.setBrideCode("49503040000");
		w.setMarriageConvetionVerified(false);
		MWedding.modifyForPerson(w);
		DomWedding stored = MWedding.instance().get(id);
		// Congregation 1 comes from the session, since personWedding sets none.
		assertEquals(1, stored.getCongregationId());
		assertEquals(w.getGroomLastName(), stored.getGroomLastName());
		assertEquals("49503040000", stored.getBrideCode());
		assertEquals(true, stored.getMarriageIsRegistered());
		// Both Boolean flags read back as set, false included, rather than as null.
		assertEquals(false, stored.getMarriageConvetionVerified());
	}

	@Test
	void writesWithNoCongregationAnywhere() throws Exception {
		new SessionService().setCongregation(TestDb.loginAdmin(), null);
		// With no congregation chosen, both createForPerson and create succeed, and the stored
		// wedding keeps a null congregation.
		assertTrue(MWedding.createForPerson(personWedding("Kogudusetu")) > 0);
		DomWedding w = MWedding.instance().get(MWedding.instance().create(personWedding("Kogudusetu"), true));
		w.setComment("kogudusest väljas");
		MWedding.instance().modify(w, true);
		w = MWedding.instance().get(w.getId());
		assertEquals("kogudusest väljas", w.getComment());
		assertNull(w.getCongregationId());
	}

	@Test
	void searchGivesWeddingResults() throws Exception {
		// A groom name unique to this run keeps the rows of other runs out of the search.
		String groomLastName = "Otsitav" + System.nanoTime();
		int id = MWedding.createForPerson(personWedding(groomLastName));
		DomParticipant part = new DomParticipant();
		part.setPersonId(WeddingEditServiceTest.person("Osavõtja" + groomLastName, 0));
		// The participant is a real person, tied to the first wedding only.
		MWedding.instance().setParticipants(id, List.of(part));
		// The groom name of this second wedding also matches 'otsitav*', but the wedding has no
		// participant, so only the participant filter leaves it out.
		MWedding.createForPerson(personWedding(groomLastName + "X"));

		WeddingExpression e = new WeddingExpression();
		e.groomLastName.setValue("otsitav*");
		e.participantLastName.setValue("Osavõtja" + groomLastName);
		// The trailing arguments name the columns to fetch; the event date comes back as
		// dd.MM.yyyy text.
		List<WeddingResult> found = MWedding.instance().search(e, "id", "event_date", "groom_lastname", "bride_firstname");
		assertEquals(1, found.size());
		assertEquals(id, found.get(0).getId());
		assertEquals("12.08.2023", found.get(0).eventDate);
		assertEquals(groomLastName, found.get(0).groomLastName);
		assertEquals("Liis", found.get(0).brideFirstName);
	}

	@Test
	void historyHoldsTheWeddingFieldsOfEachVersion() throws Exception {
		int groom = WeddingEditServiceTest.person("Ajalugu", 0);
		DomWedding w = new DomWedding();
		w.setCongregationId(1);
		w.setGroomId(groom);
		w.setEventDate(Date.valueOf("2022-05-05"));
		// A wedding that refers to the groom by person id rather than by typed names.
		int id = MWedding.instance().create(w, true);
		w = MWedding.instance().get(id);
		w.setMarriageCertNo("T-17");
		w.setModifiedComment("tunnistus");
		MWedding.instance().modify(w, true);

		List<DomWeddingHistory> history = MWedding.instance().getWeddingHistory(id);
		// One history row comes from the create and one from the modify.
		assertEquals(2, history.size());
		for (DomWeddingHistory h : history) {
			assertEquals(id, h.getWeddingId());
			// Each version shows the groom's last name, taken from the person the groom id points
			// to.
			assertEquals("Ajalugu", h.getGroomLastName());
			// Both versions carry the document number the wedding has now, so the modify did not
			// change it.
			assertEquals(w.getDocumentNumber(), h.getDocumentNumber());
		}
		// The modify's row is found by its certificate number, not by its position in the list.
		DomWeddingHistory last = history.stream().filter(h -> "T-17".equals(h.getMarriageCertNo())).findFirst().get();
		assertEquals("tunnistus", last.getModifiedComment());
		assertEquals(TestDb.ADMIN, last.getModifiedBy());
	}
}
