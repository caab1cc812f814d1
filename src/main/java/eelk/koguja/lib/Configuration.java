/*
 * Process-wide state of the signed-in user: the token of the current session and the chosen
 * congregation, which every DAO write sends to the database.
 */
package eelk.koguja.lib;

import eelk.koguja.lib.model.DomCongregation;

import java.sql.SQLException;

public final class Configuration {
	public static DomCongregation congregation;
	public static String sessionToken;

	private Configuration() {
	}

	/**
	 * The id of the chosen congregation; fails when none is chosen.
	 */
	public static int requireCongregationId() throws SQLException {
		if (congregation == null)
			throw new SQLException("No congregation selected.");
		return congregation.getId();
	}
}
