/*
 * A person taking part in a baptism or wedding in some role, with the person's names and death date.
 * The event id comes from the baptism_id column, or from wedding_id when that is absent.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Util;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomParticipant extends BusinessObject {
	private Integer eventId;

	private Integer personId;

	private Integer roleId;

	private String personFirstName;

	private String personLastName;

	private Date personDeathDate;

	public DomParticipant() {
	}

	public DomParticipant(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		eventId = cols.contains("baptism_id") ? getInteger(rs, cols, "baptism_id") : getInteger(rs, cols, "wedding_id");
		personId = getInteger(rs, cols, "person_id");
		roleId = getInteger(rs, cols, "role_id");
		personFirstName = getString(rs, cols, "person_firstname");
		personLastName = getString(rs, cols, "person_lastname");
		personDeathDate = getDate(rs, cols, "person_deathdate");
	}

	/**
	 * Compares the stored fields only: id, event, person and role.
	 */
	public boolean hasEqualFields(DomParticipant other) {
		return other != null && getId() == other.getId()
				&& Util.equals(eventId, other.eventId)
				&& Util.equals(personId, other.personId)
				&& Util.equals(roleId, other.roleId);
	}
}
