/*
 * A stored earlier version of a baptism: the baptism data, the baptism and donation it belongs to,
 * who changed it and whether it was deleted.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomBaptismHistory extends DomBaptism {
	private Integer baptismId;

	private Integer donationId;

	private String modifiedBy;

	private Boolean deleted;

	public DomBaptismHistory(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		baptismId = getInteger(rs, cols, "baptism_id");
		donationId = getInteger(rs, cols, "donation_id");
		modifiedBy = getString(rs, cols, "modified_by");
		deleted = getBoolean(rs, cols, "deleted");
	}
}
