/*
 * A named group of persons.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomGroup extends BusinessObject {
	private String name;

	/**
	 * Reads the whole row, but only the id and name columns are used; any other columns are
	 * ignored.
	 */
	public DomGroup(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	public DomGroup(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		name = getString(rs, cols, "name");
	}
}
