/*
 * A named attribute that can be given to persons; its text form is the name.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomAttribute extends BusinessObject {
	private String name;

	public DomAttribute() {
	}

	public DomAttribute(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	public DomAttribute(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		name = getString(rs, cols, "name");
	}

	@Override
	public String toString() {
		return name;
	}
}
