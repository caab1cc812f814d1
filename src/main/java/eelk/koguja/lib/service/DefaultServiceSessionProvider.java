/*
 * Answers for the session made current at login: the one bound to this thread in SessionManager,
 * else the one whose token Configuration holds. The congregation is the session's, else the one
 * in Configuration.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.Configuration;
import eelk.koguja.lib.model.DomCongregation;

import java.sql.SQLException;
import java.util.Optional;

public class DefaultServiceSessionProvider implements ServiceSessionProvider {

	@Override
	public String getSessionToken() {
		return SessionManager.instance().getCurrentSession()
				.map(SessionContext::getSessionId)
				.orElse(Configuration.sessionToken);
	}

	@Override
	public Optional<SessionContext> getSessionContext() {
		String token = getSessionToken();
		return token == null ? Optional.empty() : SessionManager.instance().getSession(token);
	}

	@Override
	public int requireCongregationId() throws SQLException {
		DomCongregation congregation = getSessionContext()
				.map(SessionContext::getCongregation)
				.orElse(Configuration.congregation);
		if (congregation == null)
			throw new SQLException("No congregation selected.");
		return congregation.getId();
	}
}
