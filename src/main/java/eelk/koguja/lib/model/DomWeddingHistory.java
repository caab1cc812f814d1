/*
 * A stored earlier version of a wedding: the wedding data, the wedding it belongs to, who changed it
 * and whether it was deleted.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomWeddingHistory extends DomWedding {
	private Integer weddingId;

	private String modifiedBy;

	private Boolean deleted;

	public DomWeddingHistory(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		weddingId = getInteger(rs, cols, "wedding_id");
		modifiedBy = getString(rs, cols, "modified_by");
		deleted = getBoolean(rs, cols, "deleted");
	}
}
