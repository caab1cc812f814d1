/*
 * Opens database sessions from a connection configuration and credentials, and provides session
 * status, configuration lookup and closing. openSession builds a pooled data source, opens a first
 * connection and registers everything with SessionManager, making the new token current. The other
 * methods delegate to SessionService, using either an explicit token or one taken from a session
 * provider.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.DbConfiguration;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomConnectionConfiguration;
import eelk.koguja.lib.model.DomUser;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp2.BasicDataSource;

public class ConnectionService {
	private final SessionService sessionService;

	public ConnectionService() {
		this(new SessionService());
	}

	/**
	 * Package-private so that a different SessionService can be supplied instead of the default.
	 */
	ConnectionService(SessionService sessionService) {
		this.sessionService = sessionService;
	}

	public ServiceResult<String> openSession(
			DomConnectionConfiguration connConfig,
			String username,
			String password) {
		try {
			// If the driver fails to load, the call ends before any data source is created; the
			// error carries the driver name and no cause.
			if (!Session.loadDriver(connConfig)) {
				return ServiceResult.failure(ServiceError.infrastructure(
						"Failed to load DB driver: " + connConfig.getDriver(), null));
			}

			// A non-empty username overwrites the user on the passed configuration, which is
			// changed in place and then stored with the session.
			if (username != null && !username.isEmpty())
				connConfig.setDatabaseUser(username);

			BasicDataSource dataSource = Session.createDataSource(connConfig, password);
			DbConfiguration dbConfig = Session.createDbConfiguration(dataSource);

			DomUser currentUser = new DomUser();
			currentUser.setUsername(username);

			Connection conn;
			try {
				conn = dataSource.getConnection();
			} catch (SQLException e) {
				// No session keeps the data source, so it is closed here.
				dataSource.close();
				throw e;
			}

			String token = SessionManager.instance().createSession(
					conn,
					currentUser,
					dbConfig,
					connConfig,
					password,
					dataSource);
			// The token is made current before it is returned, so it is the session SessionManager
			// reports as current.
			SessionManager.instance().setCurrentSession(token);
			return ServiceResult.success(token);
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to create DB session.", e));
		}
	}

	public ServiceResult<Boolean> isSessionActive(String token) {
		return sessionService.isSessionActive(token);
	}

	@Deprecated
	public ServiceResult<Void> setCongregation(String token, DomCongregation congregation) {
		return sessionService.setCongregation(token, congregation);
	}

	@Deprecated
	public ServiceResult<Void> setUser(String token, DomUser user) {
		return sessionService.setUser(token, user);
	}

	public ServiceResult<Void> closeSession(String token) {
		return sessionService.closeSession(token);
	}

	public ServiceResult<DbConfiguration> getConnectionConfiguration(String token) {
		return sessionService.getConnectionConfiguration(token);
	}

	public ServiceResult<Void> closeSession() {
		String token = new DefaultServiceSessionProvider().getSessionToken();
		// Empty tokens count as missing here, while the provider-based overloads below check only
		// for null.
		if (token == null || token.isEmpty())
			return ServiceResult.failure(ServiceError.infrastructure("No active session.", null));

		return closeSession(token);
	}

	public ServiceResult<Boolean> isSessionActive(ServiceSessionProvider sessionProvider) {
		String token = sessionProvider.getSessionToken();
		// A missing token gives a normal answer of false, not a failure, unlike
		// getConnectionConfiguration.
		if (token == null)
			return ServiceResult.success(false);

		return sessionService.isSessionActive(token);
	}

	public ServiceResult<DbConfiguration> getConnectionConfiguration(
			ServiceSessionProvider sessionProvider) {
		String token = sessionProvider.getSessionToken();
		if (token == null)
			return ServiceResult.failure(ServiceError.infrastructure("No active session.", null));

		return sessionService.getConnectionConfiguration(token);
	}

	public ServiceResult<Boolean> isSessionActive() {
		return isSessionActive(new DefaultServiceSessionProvider());
	}

	public ServiceResult<DbConfiguration> getConnectionConfiguration() {
		return getConnectionConfiguration(new DefaultServiceSessionProvider());
	}

}
