/*
 * Recomputes every person's full-member flag (is_fully_qualified) in the database.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.service.DefaultServiceSessionProvider;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Holds no state of its own; instance() gives the one shared object and UpdateIsFullyQualified
 * does the work.
 */
public class MUpdateIsFullyQualified
{
	/**
	 * Set by the first call of instance() and returned by every later call.
	 */
	private static MUpdateIsFullyQualified theInstance;

	private MUpdateIsFullyQualified() {
	}

	public static MUpdateIsFullyQualified instance() {
		if (theInstance == null)
			theInstance = new MUpdateIsFullyQualified();
		return theInstance;
	}

	/**
	 * Opens its own session connection and runs the no-argument stored procedure; both are closed
	 * by the try block. When prepareCall gives null, nothing runs and nothing is committed.
	 */
	public void UpdateIsFullyQualified() throws SQLException {
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider());
				CallableStatement cs = Session.prepareCall(connection, "{call update_is_fully_qualified()}")) {
			if (cs != null) {
				cs.execute();
				// Commits right after the call, so the recomputed flags are kept by this method
				// itself rather than left to the caller.
				connection.commit();
			}
		}
	}
}
