/*
 * Tests the person services against the test database: save, load, preview, modify, delete, merge.
 */
package eelk.koguja.lib.service;

import static eelk.koguja.lib.TestDb.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomAttribute;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonAddress;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PersonServicesTest {
	/**
	 * JUnit creates a new test instance for each test method, so each test gets its own
	 * maintenance service.
	 */
	private final PersonMaintenanceService maintenance = new PersonMaintenanceService();

	@BeforeEach
	void login() {
		TestDb.loginAdmin();
	}

	private static void loginClerk(int congregation) {
		TestDb.login(TestDb.CLERK, TestDb.CLERK_PASSWORD, congregation);
	}

	/**
	 * The person carries only a sex. A non-null congregation adds a person_congregations row, and
	 * null leaves the person in no congregation.
	 */
	private static int person(int sex, Integer congregation) throws Exception {
		DomPerson p = new DomPerson();
		p.setSex(sex);
		int id = MPerson.instance().create(p, true);
		if (congregation != null)
			sql("INSERT INTO person_congregations VALUES (" + id + ", " + congregation + ")");
		return id;
	}

	/** A row of table for the person in congregation 1, or for addresses a link to a new address in that city. */
	private static void add(String table, int person, String value) throws Exception {
		// The value goes into the SQL as it is given. For addresses it is the city name; for the
		// event tables it is an SQL date literal or NULL, so callers pass "'2001-05-20'" or
		// "NULL". For example, add("funerals", 5, "'2020-01-10'") gives INSERT INTO funerals
		// (congregation_id, person_id, event_date) VALUES (1, 5, '2020-01-10').
		sql(table.equals("addresses") ? "WITH a AS (INSERT INTO addresses (city) VALUES ('" + value + "') RETURNING id) "
				+ "INSERT INTO person_addresses (person_id, address_id) SELECT " + person + ", id FROM a"
				: "INSERT INTO " + table + " (congregation_id, person_id, event_date) VALUES (1, " + person + ", " + value + ")");
	}

	/**
	 * The cast only succeeds for an Integer, such as the id that sql returns from an integer
	 * RETURNING id. The list holds one attribute that carries nothing but that id.
	 */
	private static List<DomAttribute> attribute(Object id) {
		DomAttribute a = new DomAttribute();
		a.setId((Integer) id);
		return List.of(a);
	}

	@Test
	void saveCreatesUpdatesAndRollsBack() throws Exception {
		// The attribute is created first so that the save can link the new person to an id that
		// exists.
		Object attr = sql("INSERT INTO attributes (name) VALUES ('Leeritatud') RETURNING id");
		DomAddress address = new DomAddress();
		address.setCity("Viljandi");
		PersonSaveRequest r = new PersonSaveRequest();
		r.setPerson(new DomPerson());
		r.setCreateMode(true);
		r.setCitizenshipId(233);
		r.setCongregationId(1);
		r.setAddresses(List.of(new DomPersonAddress(null, address)));
		r.setAttributes(attribute(attr));
		// A one-element array lets the lambda add up the progress units that saveCorePerson
		// reports.
		int[] worked = {0};
		ServiceResult<Integer> saved = new PersonSaveService().saveCorePerson(r, units -> worked[0] += units);
		assertTrue(saved.isSuccess(), () -> saved.getError().getMessage());
		int id = saved.getValue();
		PersonEditLoadResult loaded = new PersonLoadService().loadPersonEditData(id).getValue();
		// The expected string packs five checks into one. The progress units for this create add
		// up to 5, citizenship and congregation come back as the request's 233 and 1, the
		// attribute id round-trips, and the single address became the person's active one.
		assertEquals("5 233 1 " + attr + " Viljandi", worked[0] + " " + loaded.getCitizenshipId() + " " + loaded.getCongregationId()
				+ " " + loaded.getAttributes().get(0).getId() + " " + MPerson.instance().getPersonsActiveAddress(id).getCity());

		r.getPerson().setFirstName("Uuendatud");
		r.setCreateMode(false);
		r.setUpdatePersonData(true);
		r.setAddresses(null);
		// On update the request is reused with create mode off. The progress callback is null,
		// which the save accepts.
		assertTrue(new PersonSaveService().saveCorePerson(r, null).isSuccess());
		assertEquals("Uuendatud", sql("SELECT firstname FROM v_persons WHERE id = " + id));

		// An empty request, with no person set, fails validation instead of writing anything.
		assertEquals(ServiceErrorType.VALIDATION, new PersonSaveService().saveCorePerson(new PersonSaveRequest(), null).getError().getType());
		// An unknown attribute fails the last step, and the person created before it is rolled back.
		r.setPerson(new DomPerson());
		r.getPerson().setLastName("Tagasivõetud");
		r.setCreateMode(true);
		// No attribute has this id, so linking it fails after the person row has been written.
		r.setAttributes(attribute(999999));
		assertTrue(new PersonSaveService().saveCorePerson(r, null).isFailure());
		// After the failure the request's person id reads -1, and no persons row with that last
		// name is left.
		assertEquals("-1 0", r.getPerson().getId() + " " + sql("SELECT count(*) FROM persons WHERE lastname = 'Tagasivõetud'"));
	}

	@Test
	void loadFindsPersonAndRecords() throws Exception {
		int id = person(1, 1);
		// Citizenship is set through the database function rather than through the service under
		// test.
		sql("SELECT set_person_citizenship(" + id + ", 233)");
		add("confirmations", id, "'2001-05-20'");
		add("funerals", id, "'2020-01-10'");
		PersonLoadService service = new PersonLoadService();
		// Both load paths must return identical values: the id, citizenship 233, congregation 1
		// and the two event dates. Baptism and wedding were never added, so they stay null.
		for (PersonEditLoadResult r : List.of(service.loadPersonEditData(id).getValue(), service.loadPersonReadOnlyData(id).getValue()))
			assertEquals(id + " 233 1 2001-05-20 2020-01-10 null null", r.getPerson().getId() + " " + r.getCitizenshipId() + " "
					+ r.getCongregationId() + " " + r.getConfirmation().getEventDate() + " " + r.getFuneral().getEventDate() + " "
					+ r.getBaptism() + " " + r.getWedding());
		assertEquals(ServiceErrorType.NOT_FOUND, service.loadPersonEditData(999999).getError().getType());
		// The edit load sees only the persons of the user's congregations, the read-only one all.
		int other = person(0, 3);
		loginClerk(1);
		// The person is hidden from the edit load, and the result is NOT_FOUND rather than a
		// permission error.
		assertEquals(ServiceErrorType.NOT_FOUND, service.loadPersonEditData(other).getError().getType());
		assertTrue(service.loadPersonReadOnlyData(other).isSuccess());
	}

	@Test
	void previewShowsPrivateDataOnlyToWriters() throws Exception {
		// Only the first person belongs to a congregation. The sexes 0 and 1 give the preview a
		// father and a mother to tell apart.
		int id = person(1, 1), father = person(0, null), mother = person(1, null), spouse = person(0, null), child = person(0, null), godparent = person(1, null);
		DomPerson p = MPerson.instance().get(id);
		p.setPhone("555");
		p.setEmail("e@x.ee");
		// Phone and email are written through modifyPerson, so the admin's write path is also
		// exercised.
		assertTrue(maintenance.modifyPerson(p).isSuccess());
		// The father, mother and godparent rows point at the person as person2, while the spouse
		// and child rows have the person as person1.
		sql("INSERT INTO relationships (person1_id, person2_id, type_id) VALUES (" + father + ", " + id + ", 2), (" + mother + ", "
				+ id + ", 2), (" + id + ", " + spouse + ", 1), (" + id + ", " + child + ", 2), (" + godparent + ", " + id + ", 4)");
		add("addresses", id, "Haapsalu");
		// group_members is filled by position with the group id, the person id and the role text.
		sql("WITH g AS (INSERT INTO groups (name) VALUES ('Koor') RETURNING id) INSERT INTO group_members SELECT id, " + id + ", 'juht' FROM g");
		sql("WITH a AS (INSERT INTO attributes (name) VALUES ('Abiline') RETURNING id) INSERT INTO person_attributes SELECT " + id + ", id FROM a");
		add("baptisms", id, "'1970-06-01'");
		add("confirmations", id, "'1985-06-01'");
		// Both donations fall in 2020, and the preview shows them as one yearly row of 10 + 5 =
		// 15.00.
		sql("INSERT INTO donations (congregation_id, person_id, amount, start_date) VALUES (1, " + id + ", 10, '2020-01-01'), (1, " + id + ", 5, '2020-06-01')");

		PersonPreviewLoadResult r = new PersonPreviewService().loadPreview(id).getValue();
		assertTrue(r.isPrivateDataVisible());
		// The string checks, in order: phone, email, the donation year and sum, city,
		// congregation, group name and role, the first two events (baptism, then confirmation),
		// the first history entry, the person-history size of 2, the first relative's relation
		// type name and the attribute.
		assertEquals("555 e@x.ee 2020 15.00 Haapsalu Tallinna Jaani Koor juht baptism confirmation baptism 2 ristivanem Abiline",
				r.getSelectedPerson().getPhone() + " " + r.getSelectedPerson().getEmail() + " " + r.getDonations().get(0).getYear() + " "
				+ r.getDonations().get(0).getAmount() + " " + r.getAddress().getCity() + " " + r.getCongregation().getName() + " "
				+ r.getGroupMemberships().get(0).getGroupName() + " " + r.getGroupMemberships().get(0).getRole() + " "
				+ r.getEvents().get(0).getEventType() + " " + r.getEvents().get(1).getEventType() + " " + r.getHistory().get(0).getEventType()
				+ " " + r.getPersonHistory().size() + " " + r.getRelatives().get(0).getRelationTypeName() + " " + r.getAttributes().get(0));
		// The ids must come back in exactly these slots: spouse, father, mother, first child and
		// first other relative.
		assertEquals(List.of(spouse, father, mother, child, godparent), List.of(r.getSpouse().getId(), r.getFather().getId(),
				r.getMother().getId(), r.getChildren().get(0).getId(), r.getRelatives().get(0).getId()));

		// The clerk only reads congregation 2.
		loginClerk(2);
		// The preview still succeeds for a reader.
		r = new PersonPreviewService().loadPreview(id).getValue();
		assertFalse(r.isPrivateDataVisible());
		// The private fields come back blank: phone and email are null and the donations list is
		// empty.
		assertEquals("null null []", r.getSelectedPerson().getPhone() + " " + r.getSelectedPerson().getEmail() + " " + r.getDonations());
		assertEquals(ServiceErrorType.NOT_FOUND, new PersonPreviewService().loadPreview(999999).getError().getType());
	}

	@Test
	void modifyAndDeleteNeedWriteRights() throws Exception {
		// With the clerk on congregation 1, id is in a congregation the clerk can write and read
		// is in congregation 2.
		int id = person(0, 1), read = person(0, 2);
		loginClerk(1);
		for (int personId : new int[] {id, read}) {
			DomPerson p = MPerson.instance().get(personId);
			p.setProfession("köster");
			// The modification succeeds only for the person in congregation 1, and is refused for
			// the other.
			assertEquals(personId == id, maintenance.modifyPerson(p).isSuccess());
		}
		String both = " FROM v_persons WHERE id IN (" + id + ", " + read + ")";
		// count(profession) counts only non-null values, so 1 shows that just one of the two
		// updates was written.
		assertEquals(1L, sql("SELECT count(profession)" + both));
		// Deleting is refused for the person the clerk cannot write.
		assertFalse(maintenance.deletePerson(read).isSuccess());
		assertTrue(maintenance.deletePerson(id).isSuccess());
		// The minimum over both ids is now read, which shows that id no longer appears in
		// v_persons.
		assertEquals(read, sql("SELECT min(id)" + both));
	}

	@Test
	void mergeMovesEverythingToTheFirstPerson() throws Exception {
		// p1 and p2 sit in different congregations. other is the partner for p2's wedding and
		// relationship.
		int p1 = person(0, 1), p2 = person(0, 2), other = person(1, null);
		sql("UPDATE persons SET nationality_id = 7, comment = 'A' WHERE id = " + p1);
		sql("UPDATE persons SET religion_id = 3, phone = '555', comment = 'B' WHERE id = " + p2);
		// Each event row for p2 is written with a NULL date.
		for (String table : List.of("baptisms", "confirmations", "funerals"))
			add(table, p2, "NULL");
		add("addresses", p2, "Rapla");
		sql("INSERT INTO donations (congregation_id, person_id, amount) VALUES (1, " + p2 + ", 20)");
		sql("INSERT INTO weddings (congregation_id, groom_id, bride_id) VALUES (1, " + p2 + ", " + other + ")");
		sql("INSERT INTO relationships (person1_id, person2_id, type_id) VALUES (" + p2 + ", " + other + ", 3)");

		ServiceResult<Void> merged = maintenance.mergePersons(p1, p2);
		// On failure the assertion message is the error's cause, which shows the database error.
		assertTrue(merged.isSuccess(), () -> String.valueOf(merged.getError().getCause()));
		DomPerson p = MPerson.instance().get(p1);
		// person1's nationality stays; the gaps are filled from person2.
		assertEquals("7 3 555 A\n--liidetud--\nB", p.getNationalityId() + " " + p.getReligionId() + " " + p.getPhone() + " " + p.getComment());
		// Each "table.column" becomes "SELECT count(*) FROM table WHERE column = p1"; for example
		// "weddings.groom_id" gives FROM weddings WHERE groom_id = p1. person_congregations
		// expects 2 because p1 keeps congregation 1 and gains p2's congregation 2. Every other
		// table expects the one row moved over from p2.
		for (String column : List.of("baptisms.person_id", "confirmations.person_id", "funerals.person_id", "donations.person_id",
				"weddings.groom_id", "person_addresses.person_id", "v_relationships.person1_id", "person_congregations.person_id"))
			assertEquals(column.startsWith("person_c") ? 2L : 1L, sql("SELECT count(*) FROM " + column.replace(".", " WHERE ") + " = " + p1), column);
		// No relationship involving p2 survives on either side.
		assertEquals(0L, sql("SELECT count(*) FROM v_relationships WHERE " + p2 + " IN (person1_id, person2_id)"));
		assertEquals(0L, sql("SELECT count(*) FROM v_persons WHERE id = " + p2));
	}

	@Test
	void mergeIntoAPersonWithoutSexLeavesTheWedding() throws Exception {
		// p1 is inserted with plain SQL and has no sex, while p2 has sex 0 and congregation 1.
		int p1 = (Integer) sql("INSERT INTO persons (lastname) VALUES ('Soota') RETURNING id"), p2 = person(0, 1);
		Object wedding = sql("INSERT INTO weddings (congregation_id, groom_id) VALUES (1, " + p2 + ") RETURNING id");
		assertTrue(maintenance.mergePersons(p1, p2).isSuccess());
		// The merge succeeds, but the wedding still names p2 as groom, because p1 has no sex and
		// so is not moved into the groom column.
		assertEquals(p2, sql("SELECT groom_id FROM weddings WHERE id = " + wedding));
	}
}
