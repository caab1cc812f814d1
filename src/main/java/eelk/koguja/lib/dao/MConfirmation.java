/*
 * Reads a person's confirmation from v_my_confirmations and writes it back through
 * modify_confirmation, as when two persons merge.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.model.DomConfirmation;

import java.sql.SQLException;

public class MConfirmation extends MPersonEventDao<DomConfirmation>
{
	private static MConfirmation theInstance;

	private MConfirmation() {
		super("{call modify_confirmation(?, ?, ?, ?, ?)}",
				"SELECT * FROM v_my_confirmations WHERE person_id = ? ORDER BY event_date DESC", DomConfirmation::new);
	}

	public static MConfirmation instance() {
		if (theInstance == null)
			theInstance = new MConfirmation();
		return theInstance;
	}

	public static DomConfirmation getConfirmationForPerson(int personId) throws SQLException {
		return instance().getForPerson(personId);
	}
}
