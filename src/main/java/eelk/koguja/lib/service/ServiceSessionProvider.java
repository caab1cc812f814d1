/*
 * Tells a service which login session it works for.
 */
package eelk.koguja.lib.service;

import java.sql.SQLException;
import java.util.Optional;

public interface ServiceSessionProvider {
	String getSessionToken();

	/** Empty when there is no live session. */
	Optional<SessionContext> getSessionContext();

	/** The id of the session's congregation; fails when none is chosen. */
	int requireCongregationId() throws SQLException;
}
