/*
 * A stored earlier version of a person: the person data, the person it belongs to, and when and by
 * whom it was changed.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomPersonHistory extends DomPerson {
	private Integer personId;

	private Timestamp modifiedOn;

	private String modifiedBy;

	public DomPersonHistory(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	public DomPersonHistory(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		personId = getInteger(rs, cols, "person_id");
		modifiedOn = getTimestamp(rs, cols, "modified_on");
		modifiedBy = getString(rs, cols, "modified_by");
	}
}
