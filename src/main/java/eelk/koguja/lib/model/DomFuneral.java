/*
 * The funeral of a person.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DomFuneral extends DomPersonEvent {
	public DomFuneral() {
	}

	/**
	 * Reads every column the row has, passing the full label set up to DomPersonEvent.
	 */
	public DomFuneral(ResultSet rs) throws SQLException {
		super(rs, columns(rs));
	}
}
