/*
 * An application user: login name, the person behind it, access level (0 when not set) and home
 * congregation. The password is only carried in memory and never read from a row.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomUser extends BusinessObject {
	private String username;

	private Integer personId;

	private int accessLevel;

	private Integer congregationId;

	private String password;

	public DomUser() {
	}

	public DomUser(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	public DomUser(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		username = getString(rs, cols, "username");
		personId = getInteger(rs, cols, "person_id");
		Integer level = getInteger(rs, cols, "access_level");
		accessLevel = level == null ? 0 : level;
		congregationId = getInteger(rs, cols, "congregation_id");
	}
}
