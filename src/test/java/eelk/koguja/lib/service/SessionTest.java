/*
 * Session status, configuration, congregation and closing through ConnectionService and
 * SessionService, and SessionManager's reconnect and idle expiry.
 */
package eelk.koguja.lib.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.Configuration;
import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.dao.MAddress;
import eelk.koguja.lib.model.DomAddress;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;

/**
 * Each test logs in first and then inspects the session state that SessionManager and
 * Configuration hold.
 */
class SessionTest {
	private final ConnectionService connections = new ConnectionService();

	@Test
	void statusConfigurationAndClosing() {
		String token = TestDb.loginAdmin();
		assertTrue(connections.isSessionActive(token).getValue());
		// Without a token the call checks the current session, which is the one just opened.
		assertTrue(connections.isSessionActive().getValue());
		assertEquals(TestDb.ADMIN, connections.getConnectionConfiguration(token).getValue().getUser());
		// All but the first five characters of the test URL must end the session's URL, so the two
		// may differ only in that prefix.
		assertTrue(connections.getConnectionConfiguration().getValue().getUrl().endsWith(TestDb.configuration().getUrl().substring(5)));

		assertTrue(connections.closeSession(token).isSuccess());
		assertFalse(connections.isSessionActive(token).getValue());
		// Closing the same token a second time fails, as does asking for its configuration.
		assertTrue(connections.closeSession(token).isFailure());
		assertTrue(connections.getConnectionConfiguration(token).isFailure());

		TestDb.loginAdmin();
		// Without a token the call closes the current session.
		assertTrue(connections.closeSession().isSuccess());
		assertFalse(connections.isSessionActive().getValue());
	}

	@Test
	void chosenCongregationReachesTheWrites() throws SQLException {
		String token = TestDb.loginAdmin();
		assertTrue(connections.setCongregation(token, new CongregationAdminService().getCongregation(2).getValue()).isSuccess());
		// Setting the congregation also updates Configuration.congregation.
		assertEquals(2, Configuration.congregation.getId());

		DomAddress address = new DomAddress();
		address.setCity("Tartu");
		// The address object carries no congregation, yet the stored row gets 2, the session's
		// chosen congregation.
		int id = MAddress.instance().create(address, true);
		try (Connection connection = ServiceConnections.openSessionDataSourceConnection();
				var rs = connection.createStatement().executeQuery("SELECT congregation_id FROM addresses WHERE id = " + id)) {
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
		}
		// An unknown token fails instead of touching the current session.
		assertTrue(new SessionService().setCongregation("no-such-token", Configuration.congregation).isFailure());
	}

	@Test
	void reconnectsAClosedConnection() throws Exception {
		String token = TestDb.loginAdmin();
		SessionContext context = SessionManager.instance().getSession(token).orElseThrow();
		Connection old = context.getConnection();
		// The connection held by the context is closed directly, behind the manager's back.
		old.close();

		// getConnection notices the closed connection and hands out a new one.
		Connection renewed = SessionManager.instance().getConnection(token).orElseThrow();
		assertNotSame(old, renewed);
		assertTrue(renewed.isValid(2));

		// A connection the server dropped is still open but not valid; it goes back to the pool.
		try (var rs = renewed.createStatement().executeQuery("SELECT pg_backend_pid()")) {
			rs.next();
			// The backend is terminated through TestDb.sql, so the session's own connection is
			// left open but broken.
			TestDb.sql("SELECT pg_terminate_backend(" + rs.getInt(1) + ")");
		}
		assertTrue(SessionManager.instance().getConnection(token).orElseThrow().isValid(2));
		// Only one pool connection is active, so the dropped connection was returned instead of
		// leaked.
		assertEquals(1, context.getDataSource().getNumActive());
	}

	@Test
	void dropsSessionsIdlePastThirtyMinutes() {
		SessionManager sessions = SessionManager.instance();
		String idle = TestDb.loginAdmin();
		String fresh = new LoginService().login(TestDb.configuration(), TestDb.ADMIN, TestDb.ADMIN_PASSWORD).getValue();
		// Backdating by 31 minutes puts the session past the 30-minute idle limit.
		sessions.getSession(idle).orElseThrow().setLastAccessed(Instant.now().minus(Duration.ofMinutes(31)));
		sessions.cleanupExpiredSessions();
		assertTrue(sessions.getSession(idle).isEmpty());
		assertTrue(sessions.getSession(fresh).isPresent());

		// getSession judges expiry before reading the connection refreshes the access time.
		sessions.getSession(fresh).orElseThrow().setLastAccessed(Instant.now().minus(Duration.ofMinutes(31)));
		// The backdated session is dropped on this lookup, without cleanupExpiredSessions being
		// called.
		assertTrue(sessions.getSession(fresh).isEmpty());
	}
}
