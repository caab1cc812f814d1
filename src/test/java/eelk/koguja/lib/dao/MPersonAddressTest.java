/*
 * Saves and moves the address links of persons through PersonMaintenanceService, MPerson and
 * MPersonAddress against the test database.
 */
package eelk.koguja.lib.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.service.DefaultServiceSessionProvider;
import eelk.koguja.lib.service.PersonMaintenanceService;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MPersonAddressTest {
	/**
	 * FROM and TO bound a closed past period. A link whose validTo is null counts as current.
	 */
	private static final Date FROM = Date.valueOf("2000-01-01");
	private static final Date TO = Date.valueOf("2010-12-31");
	private final PersonMaintenanceService service = new PersonMaintenanceService();

	@BeforeEach
	void login() {
		TestDb.loginAdmin();
	}

	/**
	 * Inserts a bare person and commits, so the connections of the service and the DAOs can see
	 * it.
	 */
	private static int person() throws SQLException {
		try (Connection c = Session.sconnection(new DefaultServiceSessionProvider());
				PreparedStatement ps = c.prepareStatement("INSERT INTO persons (firstname, lastname) VALUES ('Aadress', 'Test') RETURNING id");
				ResultSet rs = ps.executeQuery()) {
			rs.next();
			int id = rs.getInt(1);
			c.commit();
			return id;
		}
	}

	private static DomAddress address(String street) {
		DomAddress a = new DomAddress();
		a.setCity("Aadresslinn");
		a.setStreet(street);
		return a;
	}

	/**
	 * A new link, without an id, to the address for the given period; either end may be null.
	 */
	private static DomPersonAddress entry(DomAddress address, Date from, Date to) {
		DomPersonAddress link = new DomPersonAddress(null, address);
		link.setValidFrom(from);
		link.setValidTo(to);
		return link;
	}

	/**
	 * Reads the links back on a fresh connection, closed straight after, so each check sees only
	 * committed rows.
	 */
	private static List<DomPersonAddress> stored(int personId) throws SQLException {
		try (Connection c = Session.sconnection(new DefaultServiceSessionProvider())) {
			return MPerson.getPersonAddresses(c, personId);
		}
	}

	@Test
	void savesAPersonsAddressList() throws SQLException {
		int personId = person();
		DomAddress existing = address("Vana " + personId);
		// This address is stored before the save, so the list mixes an address that already exists
		// with one that has not been saved.
		MAddress.instance().create(existing, true);

		List<DomPersonAddress> first = List.of(entry(address("Uus " + personId), FROM, TO), entry(existing, FROM, null));
		// The service answers with the number of links it saved, here 2.
		assertEquals(2, service.setPersonAddresses(personId, first).getValue());
		List<DomPersonAddress> links = stored(personId);
		assertEquals(2, links.size());
		// The two links are told apart by validTo: the one ending at TO is the past one, and the
		// open one is current.
		DomPersonAddress past = links.stream().filter(l -> l.getValidTo() != null).findFirst().get();
		DomPersonAddress current = links.stream().filter(l -> l.getValidTo() == null).findFirst().get();
		assertEquals("Uus " + personId, past.getAddress().getStreet());
		assertEquals(FROM, past.getValidFrom());
		assertEquals(existing.getId(), current.getAddressId());
		// The open-ended link is the one that gives the person's active address.
		assertEquals(existing.getId(), MPerson.instance().getPersonsActiveAddress(personId).getId());

		// The past entry is removed, the current one changed, and a third one added.
		current.setValidTo(Date.valueOf(LocalDate.now().minusDays(1)));
		current.getAddress().setPhone("555 0000");
		// The flag makes the save write the edited address as well, so the new phone number is
		// stored. The link's end, set to yesterday, means it is no longer active.
		current.setAddressChanged(true);
		DomAddress next = address("Järgmine " + personId);
		// The past link is missing from the new list, so the save removes it. The count is 2
		// again: the kept link and the new one.
		assertEquals(2, service.setPersonAddresses(personId, List.of(current, entry(next, null, null))).getValue());
		links = stored(personId);
		assertEquals(2, links.size());
		// Compared by id, since the stored objects are fresh copies read from the database.
		assertTrue(links.stream().noneMatch(l -> l.getId() == past.getId()));
		DomPersonAddress changed = links.stream().filter(l -> l.getId() == current.getId()).findFirst().get();
		assertEquals(current.getValidTo(), changed.getValidTo());
		assertEquals("555 0000", changed.getAddress().getPhone());
		// With the kept link ended yesterday, the new undated link is now the active address. The
		// save has also written the new address's id into next.
		assertEquals(next.getId(), MPerson.instance().getPersonsActiveAddress(personId).getId());
	}

	@Test
	void modifyAllSetsThePeriodOfEveryPersonOnTheAddress() throws SQLException {
		int one = person();
		int two = person();
		DomAddress shared = address("Ühine " + one);
		// The first save stores the shared address and gives it an id. The second save links that
		// same object to person two.
		service.setPersonAddresses(one, List.of(entry(shared, null, null)));
		service.setPersonAddresses(two, List.of(entry(shared, FROM, null)));

		// Sets the same period on every link to the address, whatever period each link had before.
		MPersonAddress.instance().modifyAll(shared.getId(), FROM, TO);
		for (int personId : new int[] { one, two }) {
			DomPersonAddress link = stored(personId).get(0);
			assertEquals(FROM, link.getValidFrom());
			assertEquals(TO, link.getValidTo());
		}
		// TO lies in the past, so person one no longer has an active address.
		assertNull(MPerson.instance().getPersonsActiveAddress(one));
	}

	@Test
	void changePersonMovesTheLinks() throws SQLException {
		int from = person();
		int to = person();
		DomAddress home = address("Kolib " + from);
		service.setPersonAddresses(from, List.of(entry(home, FROM, null)));

		// Moves every address link from one person to the other and keeps each link's dates.
		MPersonAddress.instance().changePerson(from, to);
		assertTrue(stored(from).isEmpty());
		List<DomPersonAddress> moved = stored(to);
		assertEquals(1, moved.size());
		assertEquals(home.getId(), moved.get(0).getAddressId());
		assertEquals(FROM, moved.get(0).getValidFrom());
	}

	@Test
	void modifyTakesALinkWithoutAPerson() throws SQLException {
		int personId = person();
		service.setPersonAddresses(personId, List.of(entry(address("Ilma " + personId), null, null)));
		DomPersonAddress link = stored(personId).get(0);
		// Taking the person off the link and then modifying it leaves the person with no links at
		// all.
		link.setPersonId(null);
		link.setValidFrom(FROM);
		MPersonAddress.instance().modify(link, true);
		assertTrue(stored(personId).isEmpty());
	}
}
