/*
 * Wraps login and current-user lookups in ServiceResult values, so callers get a success or a
 * typed ServiceError instead of an exception. login opens a session through ConnectionService and
 * makes its token current in both SessionManager and Configuration. It then resolves the user with
 * getCurrentUser and stores that user in the session through SessionService. If either of those
 * two later steps fails, login closes the session again. Congregation lookups delegate to one
 * CongregationAdminService shared by all instances.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.Configuration;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.dao.MUpdateIsFullyQualified;
import eelk.koguja.lib.dao.MUser;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomConnectionConfiguration;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomUser;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.IDbUtil;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public class LoginService {

	/**
	 * Static, so every LoginService instance shares this one delegate.
	 */
	private static final CongregationAdminService congregationAdminService = new CongregationAdminService();
	private final ConnectionService connectionService;

	public LoginService() {
		this(new ConnectionService());
	}

	public LoginService(ConnectionService connectionService) {
		this.connectionService = connectionService;
	}

	public ServiceResult<List<DomCongregation>> listMyCongregations() {
		return congregationAdminService.listMyCongregations(IDbUtil.Permission.Admin);
	}

	public ServiceResult<DomCongregation> getCongregation(int congregationId) {
		return congregationAdminService.getCongregation(congregationId);
	}

	/**
	 * Returns the user cached in the current session when it looks complete, and otherwise reads
	 * the user from the database. A null database result and an SQLException both become
	 * infrastructure failures.
	 */
	public ServiceResult<DomUser> getCurrentUser() {
		Optional<SessionContext> current = SessionManager.instance().getCurrentSession();
		if (current.isPresent()) {
			DomUser sessionUser = current.get().getUser();
			// A cached user counts only if it has a username and a personId above zero; a null
			// personId or a personId of 0 forces the database lookup.
			if (sessionUser != null && sessionUser.getUsername() != null && sessionUser.getPersonId() != null && sessionUser.getPersonId() > 0) {
				return ServiceResult.success(sessionUser);
			}
		}
		try {
			DomUser full = MUser.instance().getCurrent();
			if (full != null) {
				return ServiceResult.success(full);
			}
			return ServiceResult.failure(ServiceError.infrastructure("Current user not found.", null));
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to load current user.", e));
		}
	}

	public ServiceResult<DomPerson> getProfile(int personId) {
		try {
			return ServiceResult.success(MPerson.instance().getProfile(personId));
		} catch (ObjectNotFound e) {
			return ServiceResult.failure(new ServiceError(ServiceErrorType.NOT_FOUND, "Person profile not found.", e));
		}
	}

	public ServiceResult<Void> updateIsFullyQualified() {
		try {
			MUpdateIsFullyQualified.instance().UpdateIsFullyQualified();
			return ServiceResult.success(null);
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to update full qualification flag.", e));
		}
	}

	/**
	 * Trims and lower-cases with Locale.ROOT, so the result does not depend on the default locale.
	 * For example, "  Admin " becomes "admin", and null stays null.
	 */
	static String normalizeUsername(String username) {
		return username == null ? null : username.trim().toLowerCase(Locale.ROOT);
	}

	public ServiceResult<String> login(DomConnectionConfiguration conn, String username, String password) {
		ServiceResult<String> result = connectionService.openSession(conn, normalizeUsername(username), password);
		if (result.isSuccess()) {
			String token = result.getValue();
			// The token must be current before getCurrentUser runs, because that method reads the
			// current session first.
			SessionManager.instance().setCurrentSession(token);
			Configuration.sessionToken = token;
			ServiceResult<DomUser> userResult = getCurrentUser();
			if (userResult.isFailure()) {
				// Closes the session that was just opened before returning the user lookup's
				// error; the same happens below when storing the user fails.
				SessionManager.instance().closeSession(token);
				return ServiceResult.failure(userResult.getError());
			}
			ServiceResult<Void> setUserResult = new SessionService().setUser(token, userResult.getValue());
			if (setUserResult.isFailure()) {
				SessionManager.instance().closeSession(token);
				return ServiceResult.failure(setUserResult.getError());
			}
		}
		return result;
	}
}
