/*
 * A person as found through a relationship, with the id and name of the relation type.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomPersonWithRelationType extends DomPerson {
	private Integer relationTypeId;

	private String relationTypeName;

	public DomPersonWithRelationType(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	public DomPersonWithRelationType(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		relationTypeId = getInteger(rs, cols, "relation_type_id");
		relationTypeName = getString(rs, cols, "relation_type_name");
	}
}
