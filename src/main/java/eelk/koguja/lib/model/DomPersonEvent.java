/*
 * A person's church event kept in one row: the person, the congregation, the event date and a
 * comment. Confirmations and funerals are such events.
 */
package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomPersonEvent extends BusinessObject {
	private Integer personId;

	private Integer congregationId;

	private String congregationName;

	private Date eventDate;

	private String comment;

	protected DomPersonEvent() {
	}

	protected DomPersonEvent(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		personId = getInteger(rs, cols, "person_id");
		congregationId = getInteger(rs, cols, "congregation_id");
		congregationName = getString(rs, cols, "congregation_name");
		eventDate = getDate(rs, cols, "event_date");
		comment = getString(rs, cols, "comment");
	}
}
