/*
 * Asks the database whether the current session's user holds a permission, by calling stored
 * functions that return a boolean. Every public check funnels into executeBooleanCall. It resolves
 * the session token through SessionManager, opens a connection from that session's data source,
 * registers the boolean return value as parameter 1 and lets a StatementBinder fill in the
 * remaining arguments. Each check has two forms: one takes an explicit ServiceSessionProvider and
 * the other uses a new DefaultServiceSessionProvider. A failure at any step comes back as an
 * infrastructure error rather than as false.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.util.IDbUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthorizationService {
	private static final Logger logger = LogManager.getLogger(AuthorizationService.class);

	public ServiceResult<Boolean> checkUserBaptism(
			ServiceSessionProvider sessionProvider, IDbUtil.Permission permission, int baptismId) {
		return executeBooleanCall(
				sessionProvider,
				"Checking baptism access",
				"{? = call check_user_baptism(?, ?, ?)}",
				(statement, id) -> {
					id++;
					statement.setInt(id, permission.getCode());
					id++;
					statement.setInt(id, baptismId);
					id++;
					statement.setBoolean(id, false);
					return id;
				});
	}

	/**
	 * Builds a new DefaultServiceSessionProvider for each call and delegates, so both forms run
	 * the same query.
	 */
	public ServiceResult<Boolean> checkUserBaptism(IDbUtil.Permission permission, int baptismId) {
		return checkUserBaptism(new DefaultServiceSessionProvider(), permission, baptismId);
	}

	public ServiceResult<Boolean> checkUserCong(ServiceSessionProvider sessionProvider, IDbUtil.Permission permission) {
		return executeBooleanCall(
				sessionProvider,
				"Checking congregation access",
				"{? = call check_user_cong(?, ?, ?)}",
				(statement, id) -> {
					// The congregation comes from the session provider, not from an argument, and
					// is read while binding, so the check always targets the session's
					// congregation.
					int congId = sessionProvider.requireCongregationId();
					id++;
					statement.setInt(id, permission.getCode());
					id++;
					statement.setInt(id, congId);
					id++;
					statement.setBoolean(id, false);
					return id;
				});
	}

	public ServiceResult<Boolean> checkUserCong(IDbUtil.Permission permission) {
		return checkUserCong(new DefaultServiceSessionProvider(), permission);
	}

	public ServiceResult<Boolean> checkUserConfirmation(
			ServiceSessionProvider sessionProvider, IDbUtil.Permission permission, int confirmationId) {
		return executeBooleanCall(
				sessionProvider,
				"Checking confirmation access",
				"{? = call check_user_confirmation(?, ?, ?)}",
				(statement, id) -> {
					id++;
					statement.setInt(id, permission.getCode());
					id++;
					statement.setInt(id, confirmationId);
					id++;
					statement.setBoolean(id, false);
					return id;
				});
	}

	public ServiceResult<Boolean> checkUserConfirmation(IDbUtil.Permission permission, int confirmationId) {
		return checkUserConfirmation(new DefaultServiceSessionProvider(), permission, confirmationId);
	}

	public ServiceResult<Boolean> checkUserDonation(
			ServiceSessionProvider sessionProvider, IDbUtil.Permission permission, int donationId) {
		return executeBooleanCall(
				sessionProvider,
				"Checking donation access",
				"{? = call check_user_donation(?, ?, ?)}",
				(statement, id) -> {
					id++;
					statement.setInt(id, permission.getCode());
					id++;
					statement.setInt(id, donationId);
					id++;
					statement.setBoolean(id, false);
					return id;
				});
	}

	public ServiceResult<Boolean> checkUserDonation(IDbUtil.Permission permission, int donationId) {
		return checkUserDonation(new DefaultServiceSessionProvider(), permission, donationId);
	}

	public ServiceResult<Boolean> checkUserFuneral(
			ServiceSessionProvider sessionProvider, IDbUtil.Permission permission, int funeralId) {
		return executeBooleanCall(
				sessionProvider,
				"Checking funeral access",
				"{? = call check_user_funeral(?, ?, ?)}",
				(statement, id) -> {
					id++;
					statement.setInt(id, permission.getCode());
					id++;
					statement.setInt(id, funeralId);
					id++;
					statement.setBoolean(id, false);
					return id;
				});
	}

	public ServiceResult<Boolean> checkUserFuneral(IDbUtil.Permission permission, int funeralId) {
		return checkUserFuneral(new DefaultServiceSessionProvider(), permission, funeralId);
	}

	public ServiceResult<Boolean> checkUserPerson(
			ServiceSessionProvider sessionProvider, IDbUtil.Permission permission, int personId) {
		return executeBooleanCall(
				sessionProvider,
				"Checking person access",
				"{? = call check_user_person(?, ?, ?)}",
				(statement, id) -> {
					id++;
					statement.setInt(id, permission.getCode());
					id++;
					statement.setInt(id, personId);
					id++;
					statement.setBoolean(id, false);
					return id;
				});
	}

	public ServiceResult<Boolean> checkUserPerson(IDbUtil.Permission permission, int personId) {
		return checkUserPerson(new DefaultServiceSessionProvider(), permission, personId);
	}

	public ServiceResult<Boolean> checkUserWedding(
			ServiceSessionProvider sessionProvider, IDbUtil.Permission permission, int weddingId) {
		return executeBooleanCall(
				sessionProvider,
				"Checking wedding access",
				"{? = call check_user_wedding(?, ?, ?)}",
				(statement, id) -> {
					id++;
					statement.setInt(id, permission.getCode());
					id++;
					statement.setInt(id, weddingId);
					id++;
					statement.setBoolean(id, false);
					return id;
				});
	}

	public ServiceResult<Boolean> checkUserWedding(IDbUtil.Permission permission, int weddingId) {
		return checkUserWedding(new DefaultServiceSessionProvider(), permission, weddingId);
	}

	public ServiceResult<Boolean> isSuperuser(ServiceSessionProvider sessionProvider) {
		// Passes no binder because the function takes no arguments; only the return slot is
		// registered.
		return executeBooleanCall(
				sessionProvider,
				"Checking superuser access",
				"{? = call is_superuser()}",
				null);
	}

	public ServiceResult<Boolean> isSuperuser() {
		return isSuperuser(new DefaultServiceSessionProvider());
	}

	/**
	 * Follows the same path as isSuperuser, calling a different stored function.
	 */
	public ServiceResult<Boolean> canManageAddresses(ServiceSessionProvider sessionProvider) {
		return executeBooleanCall(
				sessionProvider,
				"Checking address management access",
				"{? = call can_manage_addresses()}",
				null);
	}

	public ServiceResult<Boolean> canManageAddresses() {
		return canManageAddresses(new DefaultServiceSessionProvider());
	}

	private ServiceResult<Boolean> executeBooleanCall(
			ServiceSessionProvider sessionProvider, String operation, String sql, StatementBinder binder) {
		// Three guards return before any connection is opened: no token, no SessionContext for the
		// token, or a context without a data source.
		String token = sessionProvider.getSessionToken();
		if (token == null)
			return ServiceResult.failure(ServiceError.infrastructure(operation + " failed: no active session."));

		// A token that SessionManager does not know gives the same message as a null token, so
		// callers cannot tell the two cases apart.
		Optional<SessionContext> ctxOpt = SessionManager.instance().getSession(token);
		if (ctxOpt.isEmpty())
			return ServiceResult.failure(ServiceError.infrastructure(operation + " failed: no active session."));

		var ctx = ctxOpt.get();
		var dataSource = ctx.getDataSource();
		if (dataSource == null)
			return ServiceResult.failure(ServiceError.infrastructure(operation + " failed: no datasource for session."));

		// Try-with-resources closes the statement and the connection on every path, including the
		// early return when prepareCall yields null.
		try (Connection conn = dataSource.getConnection();
				CallableStatement statement = Session.prepareCall(conn, sql)) {
			if (statement == null)
				return ServiceResult.failure(ServiceError.infrastructure(
						operation + " failed: could not prepare database call."));

			// The out parameter must be registered before the call executes for getBoolean(1) to
			// read the function's result.
			statement.registerOutParameter(1, Types.BOOLEAN);
			if (binder != null)
				binder.bind(statement, 1);

			statement.execute();
			// The result is read from parameter 1, the slot registered above, and not from the
			// binder's last index.
			return ServiceResult.success(statement.getBoolean(1));
		} catch (SQLException e) {
			// The SQLException is logged and also attached to the returned error, so the caller
			// sees a failure rather than a denied check.
			logger.error(operation + " failed", e);
			return ServiceResult.failure(ServiceError.infrastructure(operation + " failed.", e));
		}
	}

	@FunctionalInterface
	private interface StatementBinder {
		int bind(CallableStatement statement, int index) throws SQLException;
	}
}
