/*
 * Token-based session operations over SessionManager, answered as ServiceResults. Choosing a
 * congregation also makes it the one every DAO write sends.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.Configuration;
import eelk.koguja.lib.DbConfiguration;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomUser;

public class SessionService {
	/**
	 * Every failure from this class carries this text with the INFRASTRUCTURE type, whichever
	 * SessionManager call found no session for the token.
	 */
	private static final String NO_SESSION = "No active session.";

	public ServiceResult<Boolean> isSessionActive(String token) {
		// Always a success: an unknown or closed token gives the value false, so a caller must
		// read the value, not isSuccess.
		return ServiceResult.success(SessionManager.instance().getSession(token).isPresent());
	}

	public ServiceResult<Void> setCongregation(String token, DomCongregation congregation) {
		// SessionManager answers false when the token has no session; the shared congregation is
		// then left as it was.
		if (!SessionManager.instance().setCongregation(token, congregation))
			return ServiceResult.failure(ServiceError.infrastructure(NO_SESSION));
		// Runs only after the session has taken the choice. A null congregation is stored here
		// too, and the tests use that to write with no congregation at all. The field is static,
		// so the last call wins for the whole process, whichever token made it.
		Configuration.congregation = congregation;
		return ServiceResult.success(null);
	}

	public ServiceResult<Void> setUser(String token, DomUser user) {
		if (!SessionManager.instance().setUser(token, user))
			return ServiceResult.failure(ServiceError.infrastructure(NO_SESSION));
		return ServiceResult.success(null);
	}

	public ServiceResult<Void> closeSession(String token) {
		if (!SessionManager.instance().closeSession(token))
			return ServiceResult.failure(ServiceError.infrastructure(NO_SESSION));
		return ServiceResult.success(null);
	}

	public ServiceResult<DbConfiguration> getConnectionConfiguration(String token) {
		// orElseGet builds the failure only when the token has no session.
		return SessionManager.instance().getSession(token)
				.map(context -> ServiceResult.success(context.getDbConfiguration()))
				.orElseGet(() -> ServiceResult.failure(ServiceError.infrastructure(NO_SESSION)));
	}
}
