/*
 * Logs the tests in to the test database that src/test/resources/db/setup-test-db.sh prepares, over
 * TCP with a password, as the program itself does.
 */
package eelk.koguja.lib;

import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.model.DomConnectionConfiguration;
import eelk.koguja.lib.service.CongregationAdminService;
import eelk.koguja.lib.service.DefaultServiceSessionProvider;
import eelk.koguja.lib.service.LoginService;
import eelk.koguja.lib.service.ServiceResult;
import eelk.koguja.lib.service.SessionManager;
import eelk.koguja.lib.service.SessionService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public final class TestDb {
	public static final String ADMIN = "koguja_admin";
	public static final String ADMIN_PASSWORD = "admin-pass";
	public static final String CLERK = "koguja_clerk";
	public static final String CLERK_PASSWORD = "clerk-pass";
	/** A login role without a users row. */
	public static final String STRANGER = "koguja_stranger";
	public static final String STRANGER_PASSWORD = "stranger-pass";

	private TestDb() {
	}

	public static DomConnectionConfiguration configuration() {
		String db = System.getenv().getOrDefault("KOGUJA_TEST_DB", "koguja_test");
		DomConnectionConfiguration configuration = new DomConnectionConfiguration();
		configuration.setDriver("org.postgresql.Driver");
		configuration.setUrl("jdbc:postgresql://127.0.0.1:5432/" + db);
		return configuration;
	}

	/**
	 * Closes the current session, so the tests don't hold a connection pool per login, then logs
	 * in and chooses the congregation; returns the session token.
	 */
	public static String login(String user, String password, int congregationId) {
		if (Configuration.sessionToken != null)
			SessionManager.instance().closeSession(Configuration.sessionToken);
		ServiceResult<String> token = new LoginService().login(configuration(), user, password);
		assertTrue(token.isSuccess(), () -> "login failed: " + token.getError().getMessage());
		new SessionService().setCongregation(token.getValue(),
				new CongregationAdminService().getCongregation(congregationId).getValue());
		return token.getValue();
	}

	/** The superuser, working in congregation 1. */
	public static String loginAdmin() {
		return login(ADMIN, ADMIN_PASSWORD, 1);
	}

	/** Runs sql in the current session and commits; the first value of a result, or null. */
	public static Object sql(String sql) throws Exception {
		try (Connection c = Session.sconnection(new DefaultServiceSessionProvider()); Statement s = c.createStatement()) {
			ResultSet rs = s.execute(sql) ? s.getResultSet() : null;
			Object value = rs != null && rs.next() ? rs.getObject(1) : null;
			c.commit();
			return value;
		}
	}
}
