/*
 * The permission checks of AuthorizationService for the clerk, who administers congregation 1
 * and only reads congregation 2, and for the superuser; and the writes refused to the clerk in
 * congregation 2.
 */
package eelk.koguja.lib.service;

import static eelk.koguja.lib.TestDb.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.dao.MWedding;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomAttribute;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.util.IDbUtil.Permission;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * Each test logs in by itself. The admin creates the records first because the clerk cannot write
 * in congregation 2.
 */
class AuthorizationServiceTest {
	private final AuthorizationService checks = new AuthorizationService();

	@Test
	void checksAnswerForTheRightsTheUserHolds() throws SQLException {
		TestDb.loginAdmin();
		assertTrue(checks.isSuperuser().getValue());
		// Ids come back in the order baptism, wedding, confirmation, funeral, donation, so index 1
		// is the wedding.
		int[] inOne = records(1);
		int[] inTwo = records(2);

		// Logged into congregation 1, the clerk holds admin rights there and write rights on its
		// records.
		TestDb.login(TestDb.CLERK, TestDb.CLERK_PASSWORD, 1);
		assertFalse(checks.isSuperuser().getValue());
		assertTrue(checks.canManageAddresses().getValue());
		assertTrue(checks.checkUserCong(Permission.Admin).getValue());
		assertTrue(checks.checkUserPerson(Permission.Write, 2).getValue());
		assertTrue(checks.checkUserBaptism(Permission.Write, inOne[0]).getValue());
		assertTrue(checks.checkUserWedding(Permission.Write, inOne[1]).getValue());
		assertTrue(checks.checkUserConfirmation(Permission.Write, inOne[2]).getValue());
		assertTrue(checks.checkUserFuneral(Permission.Write, inOne[3]).getValue());
		assertTrue(checks.checkUserDonation(Permission.Write, inOne[4]).getValue());

		// On the records of congregation 2 a write check answers false rather than failing, while
		// a read check still answers true.
		assertFalse(checks.checkUserBaptism(Permission.Write, inTwo[0]).getValue());
		assertFalse(checks.checkUserWedding(Permission.Write, inTwo[1]).getValue());
		assertFalse(checks.checkUserConfirmation(Permission.Write, inTwo[2]).getValue());
		assertFalse(checks.checkUserFuneral(Permission.Write, inTwo[3]).getValue());
		assertFalse(checks.checkUserDonation(Permission.Write, inTwo[4]).getValue());
		assertTrue(checks.checkUserBaptism(Permission.Read, inTwo[0]).getValue());

		// The congregation check follows the congregation chosen at login: in 2, only read passes.
		TestDb.login(TestDb.CLERK, TestDb.CLERK_PASSWORD, 2);
		assertFalse(checks.checkUserCong(Permission.Write).getValue());
		assertTrue(checks.checkUserCong(Permission.Read).getValue());
	}

	@Test
	void failsWithoutSession() {
		// A provider with no token and no session context. requireCongregationId still answers 1,
		// so the failure can only come from the missing session.
		ServiceSessionProvider none = new ServiceSessionProvider() {
			public String getSessionToken() {
				return null;
			}

			public Optional<SessionContext> getSessionContext() {
				return Optional.empty();
			}

			public int requireCongregationId() {
				return 1;
			}
		};
		ServiceResult<Boolean> result = checks.checkUserPerson(none, Permission.Read, 1);
		assertTrue(result.isFailure());
		// The message is matched exactly, so changing its wording breaks this test.
		assertEquals("Checking person access failed: no active session.", result.getError().getMessage());
		assertTrue(checks.isSuperuser(none).isFailure());
	}

	@Test
	void writesNeedTheRightOnWhatTheyChange() throws Exception {
		TestDb.loginAdmin();
		// Setup as admin: a person of congregation 2 with citizenship 1, an attribute, a wedding
		// of congregation 1, and one address in each congregation, each with phone 111.
		int reader = (Integer) sql("INSERT INTO persons (lastname, citizenship_id) VALUES ('Loetav', 1) RETURNING id");
		sql("INSERT INTO person_congregations VALUES (" + reader + ", 2) RETURNING 0");
		DomAttribute attribute = new DomAttribute();
		attribute.setId((Integer) sql("INSERT INTO attributes (name) VALUES ('Keelatud') RETURNING id"));
		int wedding = records(1)[1];
		int address = (Integer) sql("INSERT INTO addresses (phone, congregation_id) VALUES ('111', 2) RETURNING id");
		int ownAddress = (Integer) sql("INSERT INTO addresses (phone, congregation_id) VALUES ('111', 1) RETURNING id");
		TestDb.login(TestDb.CLERK, TestDb.CLERK_PASSWORD, 1);

		// A person of the congregation the clerk only reads, and a new person saved into it.
		PersonSaveRequest r = new PersonSaveRequest();
		r.setPerson(new DomPerson());
		r.getPerson().setId(reader);
		r.setCitizenshipId(2);
		r.setCongregationId(1);
		r.setAttributes(List.of(attribute));
		// Editing the person of congregation 2 fails, although the request asks for congregation
		// 1, citizenship 2 and an attribute.
		assertTrue(new PersonSaveService().saveCorePerson(r, null).isFailure());
		r.setPerson(new DomPerson());
		r.getPerson().setLastName("Keelatud");
		r.setCreateMode(true);
		r.setCongregationId(2);
		// The same request as a new person in congregation 2 also fails.
		assertTrue(new PersonSaveService().saveCorePerson(r, null).isFailure());
		// Neither refused save wrote anything: citizenship is still 1, the only membership is 2,
		// there are no attributes and no person named Keelatud, which gives "1 2 0 0".
		assertEquals("1 2 0 0", sql("SELECT citizenship_id || ' ' || (SELECT string_agg(congregation_id::text, ',') FROM person_congregations "
				+ "WHERE person_id = p.id) || ' ' || (SELECT count(*) FROM person_attributes WHERE person_id = p.id) || ' ' "
				+ "|| (SELECT count(*) FROM persons WHERE lastname = 'Keelatud') FROM persons p WHERE id = " + reader));
		r.setCongregationId(1);
		// Changing only the congregation to 1 lets the new person be saved, so the earlier
		// refusals came from congregation 2.
		assertTrue(new PersonSaveService().saveCorePerson(r, null).isSuccess());

		// A wedding moved into that congregation; the refusal reaches the caller.
		DomWedding w = new DomWedding();
		w.setId(wedding);
		w.setCongregationId(2);
		// The DAO throws instead of returning a result, and the wedding stays in congregation 1.
		assertThrows(SQLException.class, () -> MWedding.modifyForPerson(w));
		assertEquals(1, sql("SELECT congregation_id FROM weddings WHERE id = " + wedding));

		// An address of that congregation, which list_all_addresses shows as not modifiable.
		AddressEditService addresses = new AddressEditService();
		for (int id : new int[] { address, ownAddress }) {
			DomAddress a = addresses.loadAddress(id).getValue();
			a.setPhone("222");
			// Only the address of congregation 1 saves with the new phone.
			assertEquals(id == ownAddress, addresses.saveAddress(a, false).isSuccess());
		}
		assertTrue(addresses.deleteAddress(address).isFailure());
		// The refused delete and save left the phone of the congregation-2 address at 111.
		assertEquals("111", sql("SELECT phone FROM addresses WHERE id = " + address));
	}

	/** A baptism, wedding, confirmation, funeral and donation of the congregation. */
	private static int[] records(int congregation) throws SQLException {
		// One insert per table, with the congregation as the only value; donations also need an
		// amount.
		String[] inserts = { "INSERT INTO baptisms (congregation_id) VALUES (" + congregation + ")",
				"INSERT INTO weddings (congregation_id) VALUES (" + congregation + ")",
				"INSERT INTO confirmations (congregation_id) VALUES (" + congregation + ")",
				"INSERT INTO funerals (congregation_id) VALUES (" + congregation + ")",
				"INSERT INTO donations (congregation_id, amount) VALUES (" + congregation + ", 1)" };
		int[] ids = new int[inserts.length];
		try (Connection connection = ServiceConnections.openSessionDataSourceConnection();
				Statement statement = connection.createStatement()) {
			for (int i = 0; i < inserts.length; i++) {
				// RETURNING id turns each insert into a query with one row holding the new id.
				try (ResultSet rs = statement.executeQuery(inserts[i] + " RETURNING id")) {
					rs.next();
					ids[i] = rs.getInt(1);
				}
			}
			// One commit after all five inserts, so the rows are stored before the permission
			// checks read them.
			connection.commit();
		}
		return ids;
	}
}
