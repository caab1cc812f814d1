/*
 * A short listing of one church event of a person: its type (baptism, confirmation, wedding or
 * funeral), id, date and congregation.
 */
package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomShortEvent {
	private String eventType;

	private Integer eventId;

	private Date eventDate;

	private String congregationName;

	public DomShortEvent(ResultSet rs) throws SQLException {
		eventType = rs.getString("event_type");
		eventId = rs.getObject("event_id") == null ? null : rs.getInt("event_id");
		eventDate = rs.getDate("event_date");
		congregationName = rs.getString("congregation_name");
	}
}
