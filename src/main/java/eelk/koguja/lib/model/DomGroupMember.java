/*
 * The membership of a person in a group, with the group's name and the person's role in it.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomGroupMember {
	private Integer groupId;

	private String groupName;

	private Integer personId;

	private String role;

	public DomGroupMember(ResultSet rs) throws SQLException {
		groupId = rs.getObject("group_id") == null ? null : rs.getInt("group_id");
		groupName = rs.getString("group_name");
		personId = rs.getObject("person_id") == null ? null : rs.getInt("person_id");
		role = rs.getString("role");
	}
}
