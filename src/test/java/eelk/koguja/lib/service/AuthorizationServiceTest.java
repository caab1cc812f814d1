/*
 * The permission checks of AuthorizationService for the clerk, who administers congregation 1
 * and only reads congregation 2, and for the superuser.
 */
package eelk.koguja.lib.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.util.IDbUtil.Permission;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class AuthorizationServiceTest {
	private final AuthorizationService checks = new AuthorizationService();

	@Test
	void checksAnswerForTheRightsTheUserHolds() throws SQLException {
		TestDb.loginAdmin();
		assertTrue(checks.isSuperuser().getValue());
		int[] inOne = records(1);
		int[] inTwo = records(2);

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

		assertFalse(checks.checkUserBaptism(Permission.Write, inTwo[0]).getValue());
		assertFalse(checks.checkUserWedding(Permission.Write, inTwo[1]).getValue());
		assertFalse(checks.checkUserConfirmation(Permission.Write, inTwo[2]).getValue());
		assertFalse(checks.checkUserFuneral(Permission.Write, inTwo[3]).getValue());
		assertFalse(checks.checkUserDonation(Permission.Write, inTwo[4]).getValue());
		assertTrue(checks.checkUserBaptism(Permission.Read, inTwo[0]).getValue());

		TestDb.login(TestDb.CLERK, TestDb.CLERK_PASSWORD, 2);
		assertFalse(checks.checkUserCong(Permission.Write).getValue());
		assertTrue(checks.checkUserCong(Permission.Read).getValue());
	}

	@Test
	void failsWithoutSession() {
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
		assertEquals("Checking person access failed: no active session.", result.getError().getMessage());
		assertTrue(checks.isSuperuser(none).isFailure());
	}

	/** A baptism, wedding, confirmation, funeral and donation of the congregation. */
	private static int[] records(int congregation) throws SQLException {
		String[] inserts = { "INSERT INTO baptisms (congregation_id) VALUES (" + congregation + ")",
				"INSERT INTO weddings (congregation_id) VALUES (" + congregation + ")",
				"INSERT INTO confirmations (congregation_id) VALUES (" + congregation + ")",
				"INSERT INTO funerals (congregation_id) VALUES (" + congregation + ")",
				"INSERT INTO donations (congregation_id, amount) VALUES (" + congregation + ", 1)" };
		int[] ids = new int[inserts.length];
		try (Connection connection = ServiceConnections.openSessionDataSourceConnection();
				Statement statement = connection.createStatement()) {
			for (int i = 0; i < inserts.length; i++) {
				try (ResultSet rs = statement.executeQuery(inserts[i] + " RETURNING id")) {
					rs.next();
					ids[i] = rs.getInt(1);
				}
			}
			connection.commit();
		}
		return ids;
	}
}
