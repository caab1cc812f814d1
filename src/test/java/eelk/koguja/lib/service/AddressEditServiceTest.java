/*
 * Edits, finds, lists and merges addresses through AddressEditService and MAddress against the
 * test database. Each test makes its own addresses in a city of its own.
 */
package eelk.koguja.lib.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.dao.MAddress;
import eelk.koguja.lib.dao.MPersonAddress;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomAddressUsers;
import eelk.koguja.lib.model.DomDuplicateAddress;
import eelk.koguja.lib.model.DomPersonAddress;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * JUnit makes a new instance for each test method, so every test gets its own service and its own
 * city. Rows from earlier tests stay in the shared database, and the city is what keeps the id
 * lists and counts down to the rows this test made.
 */
class AddressEditServiceTest {
	private final AddressEditService service = new AddressEditService();
	/**
	 * System.nanoTime makes the suffix differ between instances; mine and the toString checks
	 * depend on it.
	 */
	private final String city = "Linn-" + System.nanoTime();

	@BeforeEach
	void login() {
		// Every service call below reads the session set here. Tests that log in as the clerk
		// switch it later within the test.
		TestDb.loginAdmin();
	}

	/**
	 * Creates an address in Eesti and this test's city and returns its new id. The true flag is
	 * used for new records here, and false is used where a loaded record is saved again.
	 */
	private int save(String street, String house, String phone) {
		DomAddress a = new DomAddress();
		a.setCountry("Eesti");
		a.setCity(city);
		a.setStreet(street);
		a.setHouse(house);
		a.setPhone(phone);
		return service.saveAddress(a, true).getValue();
	}

	/** A new person (plain JDBC: no person writer in this area) linked to the address. */
	private static int livesAt(String name, int addressId, Date from, Date to, boolean deleted) throws SQLException {
		int id;
		// The person row is committed on this connection before MPersonAddress.create runs, so the
		// person is stored before the link is written. The deleted flag gives the person counted
		// as deleted in listsTheUsersOfEachAddress.
		try (Connection c = Session.sconnection(new DefaultServiceSessionProvider());
				PreparedStatement ps = c.prepareStatement("INSERT INTO persons (firstname, lastname, deleted) VALUES (?, 'Test', ?) RETURNING id")) {
			ps.setString(1, name);
			ps.setBoolean(2, deleted);
			try (ResultSet rs = ps.executeQuery()) {
				// RETURNING id yields one row for the single insert, so the result of next is not
				// checked.
				rs.next();
				id = rs.getInt(1);
			}
			c.commit();
		}
		// The empty DomAddress only carries the link. The link points at the stored address
		// through setAddressId, and from or to may be null, as most callers pass.
		DomPersonAddress link = new DomPersonAddress(id, new DomAddress());
		link.setAddressId(addressId);
		link.setValidFrom(from);
		link.setValidTo(to);
		MPersonAddress.instance().create(link, true);
		return id;
	}

	private List<DomDuplicateAddress> mine(List<DomDuplicateAddress> rows) {
		// Keeps only the rows of this instance's city and drops the addresses other tests left in
		// the same lists.
		return rows.stream().filter(a -> city.equals(a.getCity())).collect(Collectors.toList());
	}

	@Test
	void savesAnAddressWithNoCongregationChosen() {
		// Clearing the chosen congregation with null checks that loading and resaving an existing
		// address works without one.
		new SessionService().setCongregation(TestDb.loginAdmin(), null);
		DomAddress a = service.loadAddress(save("Vaba", "2", null)).getValue();
		a.setPhone("555");
		assertEquals(a.getId(), service.saveAddress(a, false).getValue());
		assertEquals("555", service.loadAddress(a.getId()).getValue().getPhone());
	}

	@Test
	void createsModifiesLoadsAndDeletesAnAddress() {
		int id = save("Pikk", "1", null);
		DomAddress loaded = service.loadAddress(id).getValue();
		// toString joins street and house, then city and country, as in "Pikk 1, Linn-…, Eesti".
		assertEquals("Pikk 1, " + city + ", Eesti", loaded.toString());

		loaded.setStreet("Lai");
		loaded.setComment("hoov");
		assertEquals(id, service.saveAddress(loaded, false).getValue());
		DomAddress modified = service.loadAddress(id).getValue();
		assertEquals("Lai", modified.getStreet());
		assertEquals("hoov", modified.getComment());

		assertTrue(service.deleteAddress(id).isSuccess());
		// Loading a deleted id reports failure, not an empty address.
		assertTrue(service.loadAddress(id).isFailure());
	}

	@Test
	void anAddressInUseIsNotDeletedAndWritesNeedWritePermission() throws SQLException {
		int id = save("Pikk", "2", null);
		// One link from a person is enough to block deletion, and the later load still succeeding
		// shows the row remains.
		livesAt("Kasutaja", id, null, null, false);
		assertTrue(service.deleteAddress(id).isFailure());
		assertTrue(service.loadAddress(id).isSuccess());

		// The clerk only reads congregation 2.
		TestDb.login(TestDb.CLERK, TestDb.CLERK_PASSWORD, 2);
		// An address with only a city. The same unsaved object is saved twice, and because the
		// first save fails it is still new on the second.
		DomAddress a = new DomAddress();
		a.setCity(city);
		assertTrue(service.saveAddress(a, true).isFailure());
		TestDb.login(TestDb.CLERK, TestDb.CLERK_PASSWORD, 1);
		assertTrue(service.saveAddress(a, true).isSuccess());
	}

	@Test
	void duplicatesMatchTheLocationOnly() {
		int first = save("Pikk", "3", null);
		// Same street, house and city as first, but with a phone. The Pikk 4 address differs in
		// house and must not match.
		int second = save("Pikk", "3", "555 1234");
		save("Pikk", "4", null);
		DomAddress probe = service.loadAddress(second).getValue();
		probe.setPhone(null);
		// The probe's phone and comment are changed, so a match can only come from the location.
		// The probe's own id comes back as well, in ascending id order.
		probe.setComment("ei loe");

		List<Integer> ids = service.findDuplicateAddresses(probe).getValue().stream().map(DomAddress::getId).collect(Collectors.toList());
		assertEquals(List.of(first, second), ids);
	}

	@Test
	void listsTheUsersOfEachAddress() throws SQLException {
		int home = save("Pikk", "5", null);
		int empty = save("Pikk", "6", null);
		// Three links to home: one open since 2000, one that ended in 2001 and one from a deleted
		// person. Only the first is listed by name; the other two are counted in otherCount and
		// deletedCount.
		int now = livesAt("Praegu", home, Date.valueOf("2000-01-01"), null, false);
		livesAt("Varem", home, null, Date.valueOf("2001-01-01"), false);
		livesAt("Kustutatud", home, null, null, true);

		Map<Integer, DomAddressUsers> users = service.listAddressUsers(List.of(home, empty)).getValue();
		DomAddressUsers atHome = users.get(home);
		assertEquals(1, atHome.getPersons().size());
		assertEquals(now, atHome.getPersons().get(0).getId());
		assertEquals("Praegu", atHome.getPersons().get(0).getFirstName());
		assertEquals(1, atHome.getOtherCount());
		assertEquals(1, atHome.getDeletedCount());
		// An address with no users still gets an entry in the map, with a total of zero.
		assertEquals(0, users.get(empty).getTotal());
	}

	@Test
	void listsGroupsAndMergesThem() throws SQLException {
		// a, b and c share one location and form one group, while single differs by house. The
		// person counts become 0 for a, 2 for b and 1 for c.
		int a = save("Pikk", "7", null);
		int b = save("Pikk", "7", "555");
		int c = save("Pikk", "7", null);
		int single = save("Pikk", "8", null);
		int p1 = livesAt("Esimene", b, null, null, false);
		livesAt("Teine", b, null, null, false);
		int p3 = livesAt("Kolmas", c, null, null, false);

		List<DomDuplicateAddress> group = mine(service.listDuplicateAddressGroups().getValue());
		assertEquals(List.of(a, b, c), group.stream().map(DomDuplicateAddress::getId).collect(Collectors.toList()));
		// The group number is positive and equal for all three, and the admin may modify each one.
		assertTrue(group.stream().allMatch(x -> x.getDupGroup() > 0 && x.getDupGroup() == group.get(0).getDupGroup() && x.isModifiable()));
		assertEquals(List.of(0L, 2L, 1L), group.stream().map(DomDuplicateAddress::getPersonsCount).collect(Collectors.toList()));

		// The plan keeps b, the address with the most persons (2 against 1 and 0). The others are
		// merged into it one at a time.
		AddressMergePlan plan = AddressMergePlan.of(group).get();
		assertEquals(b, plan.getKeep().getId());
		for (DomDuplicateAddress removed : plan.getRemove())
			assertTrue(service.mergeAddress(plan.getKeep().getId(), removed.getId()).isSuccess());

		assertTrue(service.loadAddress(a).isFailure());
		assertTrue(service.loadAddress(c).isFailure());
		List<DomDuplicateAddress> after = mine(service.listAllAddresses().getValue());
		// Only b and single remain in the city. With a and c gone, neither is in a group any more,
		// so dupGroup is 0.
		assertEquals(List.of(b, single), after.stream().map(DomDuplicateAddress::getId).collect(Collectors.toList()));
		assertTrue(after.stream().allMatch(x -> x.getDupGroup() == 0 && x.isModifiable()));
		List<Integer> users = service.listAddressUsers(List.of(b)).getValue().get(b).getPersons().stream()
				.map(p -> p.getId()).collect(Collectors.toList());
		// b now has three users: its own two and p3, who moved over from c.
		assertTrue(users.size() == 3 && users.contains(p1) && users.contains(p3));
	}

	@Test
	@SuppressWarnings("deprecation")
	void readsRelativesAddressesAndUsedCount() throws SQLException {
		// parent has an open link to home and an old link to old that ended in 2001. child lives
		// at Lai 1 and is tied to parent by a relationship of type 2.
		int home = save("Pikk", "9", null);
		int old = save("Pikk", "10", null);
		int parent = livesAt("Vanem", home, null, null, false);
		DomPersonAddress past = new DomPersonAddress(parent, new DomAddress());
		past.setAddressId(old);
		past.setValidTo(Date.valueOf("2001-01-01"));
		MPersonAddress.instance().create(past, true);
		int child = livesAt("Laps", save("Lai", "1", null), null, null, false);
		try (Connection conn = Session.sconnection(new DefaultServiceSessionProvider());
				PreparedStatement ps = conn.prepareStatement("INSERT INTO relationships (person1_id, person2_id, type_id) VALUES (?, ?, 2)")) {
			ps.setInt(1, parent);
			ps.setInt(2, child);
			ps.execute();
			conn.commit();
		}

		// Only the parent's open link counts; old is not returned although the parent is linked to
		// it.
		List<DomAddress> relatives = MAddress.instance().listRelativesAddresses(child);
		assertEquals(1, relatives.size());
		assertEquals(home, relatives.get(0).getId());
		assertEquals("Pikk 9, " + city + ", Eesti", relatives.get(0).toString());

		// home has one user, the parent, and a newly saved address has none.
		assertEquals(1, MAddress.instance().getAddressUsedCount(home));
		assertEquals(0, MAddress.instance().getAddressUsedCount(save("Lai", "2", null)));
	}
}
