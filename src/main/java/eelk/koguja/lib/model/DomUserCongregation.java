/*
 * The rights of one user in one congregation: read, write and admin access, each false when not set.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomUserCongregation {
	private Integer userId;

	private Integer congregationId;

	private String congregationName;

	private boolean readAccess;

	private boolean writeAccess;

	private boolean adminAccess;

	public DomUserCongregation() {
	}

	/**
	 * Reads only the columns in cols, through the column readers of BusinessObject.
	 */
	public DomUserCongregation(ResultSet rs, Set<String> cols) throws SQLException {
		userId = BusinessObject.getInteger(rs, cols, "user_id");
		congregationId = BusinessObject.getInteger(rs, cols, "congregation_id");
		congregationName = BusinessObject.getString(rs, cols, "congregation_name");
		readAccess = Boolean.TRUE.equals(BusinessObject.getBoolean(rs, cols, "read_access"));
		writeAccess = Boolean.TRUE.equals(BusinessObject.getBoolean(rs, cols, "write_access"));
		adminAccess = Boolean.TRUE.equals(BusinessObject.getBoolean(rs, cols, "admin_access"));
	}
}
