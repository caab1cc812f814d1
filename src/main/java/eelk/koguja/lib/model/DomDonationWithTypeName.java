/*
 * A donation together with the name of its donation type.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Both constructors go through DomDonation's, so the same column rules apply. There is no
 * no-argument constructor.
 */
@Getter
@Setter
public class DomDonationWithTypeName extends DomDonation {
	private String typeName;

	public DomDonationWithTypeName(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	public DomDonationWithTypeName(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		// Read last; it is null when the row has no type_name column.
		typeName = getString(rs, cols, "type_name");
	}
}
