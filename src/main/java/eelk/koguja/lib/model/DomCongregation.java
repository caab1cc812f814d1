/*
 * A congregation: its name and the deanery it belongs to.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomCongregation extends BusinessObject {
	private String name;

	/**
	 * Null when deanery_id is absent from the row or is SQL NULL.
	 */
	private Integer deaneryId;

	/**
	 * There is no no-argument constructor, so a congregation is built only from a row. This one
	 * reads every column the row has.
	 */
	public DomCongregation(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	public DomCongregation(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		name = getString(rs, cols, "name");
		deaneryId = getInteger(rs, cols, "deanery_id");
	}
}
