/*
 * The confirmation of a person.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DomConfirmation extends DomPersonEvent {
	public DomConfirmation() {
	}

	public DomConfirmation(ResultSet rs) throws SQLException {
		// Passes the labels of all the row's columns, so every column it knows that is present
		// gets read.
		super(rs, columns(rs));
	}
}
