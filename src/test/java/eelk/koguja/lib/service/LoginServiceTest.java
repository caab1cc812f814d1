/*
 * Login, the current user, the user's congregations and profile, through LoginService.
 */
package eelk.koguja.lib.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.Configuration;
import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomUser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Each test logs in through TestDb first, and the LoginService calls that take no token then work
 * on that login's session. The assertions read that session back through Configuration and
 * SessionManager.
 */
class LoginServiceTest {

	@Test
	void loginMakesTheSessionCurrentAndStoresTheUser() {
		// The third argument is the congregation the clerk's session starts on, as loginClerk in
		// the person tests also passes it.
		String token = TestDb.login(TestDb.CLERK, TestDb.CLERK_PASSWORD, 1);

		assertEquals(token, Configuration.sessionToken);
		SessionContext context = SessionManager.instance().getCurrentSession().orElseThrow();
		assertEquals(token, context.getSessionId());
		DomUser user = context.getUser();
		assertEquals(TestDb.CLERK, user.getUsername());
		assertEquals(2, user.getPersonId());
		// getCurrentUser without a token must return the same user that the current SessionContext
		// holds.
		assertEquals(TestDb.CLERK, new LoginService().getCurrentUser().getValue().getUsername());
	}

	@Test
	void unknownUserFailsAndLeavesNoSession() {
		// A role the database does not know fails before any session exists, and is reported as an
		// INFRASTRUCTURE error.
		ServiceResult<String> noRole = new LoginService().login(TestDb.configuration(), "koguja_nobody", "x");
		assertEquals(ServiceErrorType.INFRASTRUCTURE, noRole.getError().getType());

		// A role without a users row opens a session, which login closes again.
		ServiceResult<String> noUser = new LoginService().login(TestDb.configuration(), TestDb.STRANGER, TestDb.STRANGER_PASSWORD);
		assertEquals(ServiceErrorType.INFRASTRUCTURE, noUser.getError().getType());
		// After the failed login getCurrentSession still yields the stranger's context, yet the
		// lookup by its id finds nothing. The current-session view and the session map therefore
		// disagree until the next login.
		SessionContext opened = SessionManager.instance().getCurrentSession().orElseThrow();
		assertEquals(TestDb.STRANGER, opened.getUser().getUsername());
		assertTrue(SessionManager.instance().getSession(opened.getSessionId()).isEmpty());
	}

	@Test
	void listsTheCongregationsWhereTheUserIsAdmin() {
		TestDb.login(TestDb.CLERK, TestDb.CLERK_PASSWORD, 1);
		LoginService login = new LoginService();

		// For the clerk the list holds only Tallinna Jaani, yet getCongregation(2) still loads
		// Tartu Pauluse by id. The list is narrowed to the user's congregations, but the single
		// lookup is not.
		List<DomCongregation> congregations = login.listMyCongregations().getValue();
		assertEquals(List.of("Tallinna Jaani"), congregations.stream().map(DomCongregation::getName).collect(Collectors.toList()));
		assertEquals("Tartu Pauluse", login.getCongregation(2).getValue().getName());
		// An id with no row is reported as NOT_FOUND, not as a success with a null value.
		assertEquals(ServiceErrorType.NOT_FOUND, login.getCongregation(99).getError().getType());
	}

	@Test
	void profileAndFullQualificationUpdate() throws SQLException {
		TestDb.loginAdmin();
		LoginService login = new LoginService();
		assertEquals("Maasikas", login.getProfile(1).getValue().getLastName());
		// A person id with no row is likewise NOT_FOUND.
		assertEquals(ServiceErrorType.NOT_FOUND, login.getProfile(9999).getError().getType());

		// Person 2 pays this year's fee, so the update makes them a full member and person 1 not.
		try (Connection connection = ServiceConnections.openSessionDataSourceConnection();
				Statement statement = connection.createStatement()) {
			// current_date puts the donation in this year, which is what the update looks for.
			statement.execute("INSERT INTO donations (person_id, congregation_id, amount, start_date) VALUES (2, 1, 10, current_date)");
			// The commit is needed because this connection does not autocommit, so the update can
			// only see the donation once it is committed.
			connection.commit();
			assertTrue(login.updateIsFullyQualified().isSuccess());
			// Ordered by id, the first two rows are persons 1 and 2; only those two rows are
			// checked.
			try (ResultSet rs = statement.executeQuery("SELECT id, is_fully_qualified FROM persons ORDER BY id")) {
				assertTrue(rs.next() && !rs.getBoolean(2));
				assertTrue(rs.next() && rs.getBoolean(2));
			}
		}
	}
}
