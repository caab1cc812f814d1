/*
 * Tests wedding editing through WeddingEditService against the test database: loading, the
 * transactional save with participants and its person updates, and the lookups around it.
 */
package eelk.koguja.lib.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.dao.MWedding;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomWedding;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * person and query are public and static, so other tests can use them too.
 */
public class WeddingEditServiceTest {
	private final WeddingEditService service = new WeddingEditService();

	@BeforeEach
	void login() {
		TestDb.loginAdmin();
	}

	/** Inserts a person without congregation and returns the id. */
	public static int person(String lastName, int sex) throws Exception {
		// The nanoTime first name makes each person distinct, even when several share a last name.
		// The last name is spliced into the SQL as given.
		return Integer.parseInt(query("INSERT INTO persons (firstname, lastname, sex, birthdate) "
				+ "VALUES ('F" + System.nanoTime() + "', '" + lastName + "', " + sex + ", '1990-01-02') RETURNING id", true));
	}

	/** The first column of the first row as text (rows joined by commas), on a session connection. */
	public static String query(String sql, boolean commit) throws Exception {
		// Nothing is committed unless commit is true, which is all the read-only queries need.
		try (Connection c = ServiceConnections.openSessionDataSourceConnection();
				PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			List<String> values = new ArrayList<>();
			while (rs.next())
				values.add(rs.getString(1));
			if (commit)
				c.commit();
			// With no rows the result is "", as the rollback test expects.
			return String.join(",", values);
		}
	}

	private static DomParticipant participant(int personId, int role) {
		DomParticipant p = new DomParticipant();
		p.setPersonId(personId);
		p.setRoleId(role);
		return p;
	}

	private static WeddingSaveRequest request(DomWedding w, int groom, int bride, List<DomParticipant> parts, boolean create) {
		WeddingSaveRequest r = new WeddingSaveRequest();
		r.setWedding(w);
		r.setGroomPersonId(groom);
		r.setBridePersonId(bride);
		r.setParticipants(parts);
		r.setCreateMode(create);
		return r;
	}

	/** Saves a new state 1 wedding; without its own congregation it goes to the session's, 1. */
	private int create(int groom, int bride, List<DomParticipant> parts) {
		// load(null) provides the empty wedding, with id -1 and the next document number, which
		// create then fills in.
		DomWedding w = service.load(null).getValue().getWedding();
		w.setState(1);
		w.setEventDate(Date.valueOf("2024-06-01"));
		w.setGroomId(groom);
		w.setBrideId(bride);
		// The marital status of 2 on both sides is written to the two persons by the save.
		w.setGroomMaritalStatus(2);
		w.setBrideMaritalStatus(2);
		ServiceResult<Integer> id = service.save(request(w, groom, bride, parts, true));
		assertTrue(id.isSuccess(), () -> id.getError().getMessage());
		return id.getValue();
	}

	@Test
	void loadGivesEmptyWeddingWithNextNumberOrTheStoredWedding() throws Exception {
		WeddingEditLoadResult empty = service.load(null).getValue();
		assertEquals(-1, empty.getWedding().getId());
		assertTrue(empty.getParticipants().isEmpty());
		// The number is parsed as an integer further down, so it must consist of digits. The
		// created wedding takes it, and the next empty load offers it plus one; for example "41"
		// then "42".
		String next = empty.getNextDocumentNumber();

		int groom = person("Peigmees", 0), bride = person("Pruut", 1), guest = person("Tunnistaja", 0);
		int id = create(groom, bride, List.of(participant(guest, 3)));

		WeddingEditLoadResult loaded = service.load(id).getValue();
		assertEquals(next, loaded.getWedding().getDocumentNumber());
		assertEquals(1, loaded.getWedding().getCongregationId());
		assertEquals("Peigmees", loaded.getWedding().getGroomLastName());
		assertEquals(groom, loaded.getGroom().getId());
		assertEquals(bride, loaded.getBride().getId());
		assertEquals(guest, loaded.getParticipants().get(0).getPersonId());
		assertEquals(String.valueOf(Integer.parseInt(next) + 1), service.load(null).getValue().getNextDocumentNumber());
	}

	@Test
	void saveCreatesAndModifiesWithParticipantsAndPersonUpdates() throws Exception {
		int groom = person("Mees", 0), bride = person("Naine", 1);
		int a = person("Osaline", 0), b = person("Osaline", 1), c = person("Osaline", 0);
		int id = create(groom, bride, List.of(participant(a, 1), participant(b, 2)));
		// The create wrote marital status 2 from the wedding to both persons.
		assertEquals("2,2", query("SELECT marital_status FROM persons WHERE id IN (" + groom + ", " + bride + ")", false));

		WeddingEditLoadResult loaded = service.load(id).getValue();
		DomWedding w = loaded.getWedding();
		w.setState(2);
		w.setNewCongregationId(2);
		w.setGroomMaritalStatus(5);
		List<DomParticipant> parts = new ArrayList<>();
		// Only participant a is kept, with its role changed to 7. Leaving b out of the list
		// removes b, and c is added with role 4.
		for (DomParticipant p : loaded.getParticipants())
			if (p.getPersonId() == a) {
				p.setRoleId(7);
				parts.add(p);
			}
		parts.add(participant(c, 4));
		assertTrue(service.save(request(w, groom, bride, parts, false)).isSuccess());

		// The result "a:7,c:4" shows that b was removed and a's role updated.
		assertEquals(a + ":7," + c + ":4", query("SELECT person_id || ':' || role_id FROM v_weddings_participants "
				+ "WHERE wedding_id = " + id + " ORDER BY person_id", false));
		// State 2 moves both persons and leaves the marital statuses alone.
		assertEquals("2,2", query("SELECT congregation_id FROM person_congregations WHERE person_id IN (" + groom + ", " + bride + ")", false));
		assertEquals("2,2", query("SELECT marital_status FROM persons WHERE id IN (" + groom + ", " + bride + ")", false));
	}

	@Test
	void saveIsOneTransactionAndNeedsWritePermission() throws Exception {
		int groom = person("Kirjutaja", 0), bride = person("Kirjutaja", 1);
		TestDb.login(TestDb.CLERK, TestDb.CLERK_PASSWORD, 1);
		DomWedding w = service.load(null).getValue().getWedding();
		// The clerk is logged in on congregation 1, but the wedding is set to congregation 2,
		// where writing is denied.
		w.setCongregationId(2);
		w.setState(1);
		w.setGroomMaritalStatus(2);
		w.setBrideMaritalStatus(2);
		ServiceResult<Integer> saved = service.save(request(w, groom, bride, new ArrayList<>(), true));
		// The cause's message names the permission number and the congregation that refused the
		// write.
		assertTrue(saved.getError().getCause().getMessage().contains("permission 1 denied in congregation 2"));
		// The marital statuses were written before create_wedding failed, and are rolled back.
		assertEquals("", query("SELECT marital_status FROM persons WHERE id = " + groom + " AND marital_status IS NOT NULL", false));
	}

	@Test
	void isDirtyLoadForPersonAndDelete() throws Exception {
		int groom = person("Muutja", 0), bride = person("Muutja", 1);
		int id = create(groom, bride, new ArrayList<>());
		// Two loads give separate objects. old keeps the version from before the save below.
		DomWedding old = service.load(id).getValue().getWedding();
		DomWedding w = service.load(id).getValue().getWedding();
		// A freshly loaded wedding is not dirty. After the comment is saved, the older copy is.
		assertFalse(service.isDirty(w).getValue());
		w.setComment("muudetud");
		assertTrue(service.save(request(w, groom, bride, new ArrayList<>(), false)).isSuccess());
		assertTrue(service.isDirty(old).getValue());

		// The names stored from the persons match the groom only as a person of sex 0.
		DomWedding stored = service.load(id).getValue().getWedding();
		DomPerson p = new DomPerson();
		p.setId(groom);
		p.setFirstName(stored.getGroomFirstName());
		p.setLastName("Muutja");
		p.setBirthDate(Date.valueOf("1990-01-02"));
		p.setSex(0);
		// The lookup matches on the date, the person's names, the birth date and the sex.
		assertEquals(id, service.loadWeddingForPerson(Date.valueOf("2024-06-01"), p).getValue().getId());
		p.setSex(1);
		assertNull(service.loadWeddingForPerson(Date.valueOf("2024-06-01"), p).getValue());

		// deleteWedding returns the id it deleted. After that, load fails and the history holds
		// one entry marked deleted.
		assertEquals(id, service.deleteWedding(id).getValue());
		assertTrue(service.load(id).isFailure());
		assertEquals(1, MWedding.instance().getWeddingHistory(id).stream().filter(h -> h.getDeleted()).count());
	}
}
