/*
 * Keeps a process-wide registry of database login sessions. Each session is keyed by a random UUID
 * token and holds a connection, datasource, user and congregation. createSession stores the
 * context under its token together with a reconnect record made of the connection configuration
 * and the password as a char array. getSession checks the connection and rebuilds it from the
 * datasource, or else from the reconnect record, when it is closed or invalid. It closes sessions
 * that cannot reconnect or have been idle past 30 minutes, and refreshes the access time
 * otherwise. closeSession and the idle sweep release the connection, datasource and stored
 * password, and a thread-local slot lets a thread keep one context without passing its token.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.DbConfiguration;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomConnectionConfiguration;
import eelk.koguja.lib.model.DomUser;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * Central session registry for service-layer usage.
 *
 * <p>Thread-safe. Sessions time out after idle period (30 minutes by default).</p>
 */
public class SessionManager {
	/**
	 * The only instance; with the private constructor, every caller reaches the same two maps
	 * through instance().
	 */
	private static final SessionManager INSTANCE = new SessionManager();

	/** All live sessions keyed by session token. */
	private final Map<String, SessionContext> sessions =
			Collections.synchronizedMap(new HashMap<>());
	/**
	 * Reconnect records per token; createSession and closeSession always add and remove entries
	 * here together with the matching entry in sessions.
	 */
	private final Map<String, SessionReconnectSupport> reconnectSupports =
			Collections.synchronizedMap(new HashMap<>());

	/** Thread-local default session (single-user desktop fast path). */
	private final ThreadLocal<SessionContext> currentSession = new ThreadLocal<>();

	/** How long a session may be idle before it is eligible for eviction. */
	private final Duration idleTimeout = Duration.ofMinutes(30);

	private SessionManager() {
	}

	public static SessionManager instance() {
		return INSTANCE;
	}

	// ------------------------------------------------------------------
	// Session lifecycle
	// ------------------------------------------------------------------

	/**
	 * Creates a new session after a successful login, stores it, and returns the token.
	 *
	 * @param connection open JDBC connection (owned by the session)
	 * @param user       authenticated user
	 * @param dbConfig   DB configuration
	 * @param connectionConfiguration config used to create the session connection, when available
	 * @param password plaintext password captured for this session (held in memory only)
	 * @param dataSource session datasource backing the connection
	 * @return newly created session token
	 */
	public String createSession(Connection connection,
	                            DomUser user,
	                            DbConfiguration dbConfig,
	                            DomConnectionConfiguration connectionConfiguration,
	                            String password,
	                            BasicDataSource dataSource) {
		// A random UUID string, such as one of 36 characters with hyphens, so tokens are not
		// derived from the user or database.
		String token = UUID.randomUUID().toString();
		SessionContext ctx = new SessionContext(token, connection, user, dbConfig, dataSource);
		DomConnectionConfiguration configCopy = connectionConfiguration == null
				? null : new DomConnectionConfiguration(connectionConfiguration);
		// The context is stored before the reconnect record, so a lookup from another thread
		// between the two puts can only reconnect through the datasource.
		sessions.put(token, ctx);
		reconnectSupports.put(token, new SessionReconnectSupport(configCopy, password));
		return token;
	}

	/**
	 * Returns the session context for the given token, or empty if not found or expired.
	 */
	public synchronized Optional<SessionContext> getSession(String token) {
		// An unknown token returns empty at once, without touching any connection.
		SessionContext context = sessions.get(token);
		if (context == null) {
			return Optional.empty();
		}
		// Expiry is judged before the connection is read, because reading it counts as activity;
		// refresh below then resets the idle clock only for sessions that passed every check.
		if (isExpired(context)) {
			closeSession(token);
			return Optional.empty();
		}
		Connection connection = context.getConnection();
		boolean needsReconnect = (connection == null);
		if (!needsReconnect) {
			try {
				// isValid waits at most 2 seconds, and any SQLException raised here also counts as
				// a broken connection.
				if (connection.isClosed() || !connection.isValid(2)) {
					needsReconnect = true;
				}
			} catch (SQLException ignored) {
				needsReconnect = true;
			}
		}
		// A failed reconnect closes the whole session, so the token stops working for all later
		// calls.
		if (needsReconnect && !reconnectContext(token, context)) {
			closeSession(token);
			return Optional.empty();
		}
		context.refresh();
		return Optional.of(context);
	}

	/**
	 * Convenience: returns the live JDBC connection for a token.
	 */
	public Optional<Connection> getConnection(String token) {
		// Goes through getSession, so the connection returned has been validated or rebuilt and
		// the idle clock refreshed.
		return getSession(token).map(SessionContext::getConnection);
	}

	/**
	 * Returns the session context bound to the calling thread, if set.
	 */
	public Optional<SessionContext> getCurrentSession() {
		return Optional.ofNullable(currentSession.get());
	}

	/**
	 * Binds the given token's session to the current thread for fast lookups.
	 */
	public void setCurrentSession(String token) {
		// If the token is unknown or the session fails its checks, nothing is set and any earlier
		// binding on this thread stays.
		getSession(token).ifPresent(currentSession::set);
	}

	/** Clears the thread-local session binding. */
	public void clearCurrentSession() {
		currentSession.remove();
	}

	/**
	 * Closes the session identified by {@code token} and releases all resources.
	 *
	 * @return {@code true} if the session was found and closed; {@code false} if not found.
	 */
	public boolean closeSession(String token) {
		// Both entries are removed before any closing, so other threads stop finding the token
		// while its resources are being released.
		SessionContext ctx = sessions.remove(token);
		SessionReconnectSupport reconnectSupport = reconnectSupports.remove(token);
		if (ctx == null) {
			return false;
		}
		// Errors while closing are ignored, so the datasource is still closed and the call still
		// returns true.
		try {
			Connection conn = ctx.getConnection();
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
		} catch (Exception ignored) {
		}
		try {
			BasicDataSource ds = ctx.getDataSource();
			if (ds != null) {
				ds.close();
			}
		} catch (Exception ignored) {
		}
		if (reconnectSupport != null) {
			reconnectSupport.clear();
		}
		return true;
	}

	/**
	 * Updates the scoped congregation for an existing session.
	 *
	 * @param token session token
	 * @param congregation selected congregation
	 * @return {@code true} when session existed and was updated, otherwise {@code false}
	 */
	public boolean setCongregation(String token, DomCongregation congregation) {
		// Reads the map directly, without the connection check, expiry check or access refresh
		// done by getSession.
		SessionContext context = sessions.get(token);
		if (context == null) {
			return false;
		}
		context.setCongregation(congregation);
		return true;
	}

	/**
	 * Updates the authenticated user for an existing session.
	 *
	 * @param token session token
	 * @param user authenticated user
	 * @return {@code true} when session existed and was updated, otherwise {@code false}
	 */
	public boolean setUser(String token, DomUser user) {
		SessionContext context = sessions.get(token);
		if (context == null) {
			return false;
		}
		context.setUser(user);
		return true;
	}

	/** Evicts all sessions idle longer than {@link #idleTimeout}. */
	public void cleanupExpiredSessions() {
		Instant now = Instant.now();
		// Keys are copied first because closeSession removes entries while the loop is running.
		for (String token : new ArrayList<>(sessions.keySet())) {
			SessionContext ctx = sessions.get(token);
			// Example: last access at 10:00 and now at 10:31 gives 31 minutes, which is over 30,
			// so the session is closed; exactly 30 minutes is kept.
			if (ctx != null && Duration.between(ctx.getLastAccessed(), now).compareTo(idleTimeout) > 0) {
				closeSession(token);
			}
		}
	}

	/** Returns {@code true} if the session has exceeded the idle timeout. */
	private boolean isExpired(SessionContext ctx) {
		// The comparison is strict, so a session idle for exactly 30 minutes is not yet expired.
		return Duration.between(ctx.getLastAccessed(), Instant.now()).compareTo(idleTimeout) > 0;
	}

	/**
	 * Reconnects a session when the underlying connection was closed/invalid.
	 * Uses the datasource first, and falls back to configuration + stored password.
	 */
	private boolean reconnectContext(String token, SessionContext context) {
		// The broken connection is closed first, so that a pooled one goes back to its pool.
		try {
			Connection old = context.getConnection();
			if (old != null) {
				old.close();
			}
		} catch (SQLException ignored) {
		}
		BasicDataSource dataSource = context.getDataSource();
		if (dataSource != null) {
			try {
				context.setConnection(dataSource.getConnection());
				return true;
			} catch (SQLException ignored) {
				// Fall through and try rebuilding the datasource from stored login data.
				closeQuietly(dataSource);
				context.setDataSource(null);
			}
		}

		SessionReconnectSupport reconnectSupport = reconnectSupports.get(token);
		if (reconnectSupport == null) {
			return false;
		}
		try {
			// The rebuilt datasource is attached before a connection is requested, so if
			// getConnection fails, closeSession still closes it.
			BasicDataSource rebuiltDataSource = reconnectSupport.createDataSource();
			context.setDataSource(rebuiltDataSource);
			context.setConnection(rebuiltDataSource.getConnection());
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	private void closeQuietly(BasicDataSource dataSource) {
		if (dataSource == null) {
			return;
		}
		try {
			dataSource.close();
		} catch (Exception ignored) {
		}
	}

	private static final class SessionReconnectSupport {
		private final DomConnectionConfiguration connectionConfiguration;
		private char[] passwordChars;

		/**
		 * A null password becomes an empty array, so clear and createDataSource never meet null.
		 */
		private SessionReconnectSupport(DomConnectionConfiguration connectionConfiguration,
		                               String password) {
			this.connectionConfiguration = connectionConfiguration == null
					? null : new DomConnectionConfiguration(connectionConfiguration);
			this.passwordChars = password == null ? new char[0] : password.toCharArray();
		}

		private BasicDataSource createDataSource() throws SQLException {
			if (connectionConfiguration == null) {
				throw new SQLException("No connection configuration available for reconnect.");
			}
			// Each rebuild works on a fresh configuration object rather than on the stored one.
			DomConnectionConfiguration configCopy = new DomConnectionConfiguration(connectionConfiguration);
			if (!Session.loadDriver(configCopy)) {
				throw new SQLException("Failed to load DB driver for reconnect: " + configCopy.getDriver());
			}
			// The password is turned back into a String only for the duration of this call.
			return Session.createDataSource(configCopy, new String(passwordChars));
		}

		private void clear() {
			// The characters are overwritten before the array is replaced, so a later rebuild
			// after clear would use an empty password.
			Arrays.fill(passwordChars, '\0');
			passwordChars = new char[0];
		}
	}
}
