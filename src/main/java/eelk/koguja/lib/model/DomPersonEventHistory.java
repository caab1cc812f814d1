/*
 * One change of a church event of a person: the event type, id and date, and when, by whom and why
 * it was changed.
 */
package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomPersonEventHistory {
	private String eventType;

	private Integer eventId;

	private Date eventDate;

	private Timestamp modifiedOn;

	private String modifiedBy;

	private String modifiedComment;

	public DomPersonEventHistory(ResultSet rs) throws SQLException {
		eventType = rs.getString("event_type");
		eventId = rs.getObject("event_id") == null ? null : rs.getInt("event_id");
		eventDate = rs.getDate("event_date");
		modifiedOn = rs.getTimestamp("modified_on");
		modifiedBy = rs.getString("modified_by");
		modifiedComment = rs.getString("modified_comment");
	}
}
