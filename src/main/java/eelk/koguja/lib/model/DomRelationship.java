/*
 * A relationship of some type between two persons, with a comment and a start date.
 */
package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomRelationship extends BusinessObject {
	private Integer person1Id;

	private Integer person2Id;

	private Integer typeId;

	private String comment;

	private Date startDate;

	/**
	 * Leaves every field null; the row constructors are the ones that fill fields.
	 */
	public DomRelationship() {
	}

	/**
	 * Builds the column set from the row once and passes it on to the two-argument constructor.
	 */
	public DomRelationship(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	/**
	 * The common BusinessObject columns are read first, then the five relationship columns by
	 * name; the two person ids are kept as stored and not reordered.
	 */
	public DomRelationship(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		person1Id = getInteger(rs, cols, "person1_id");
		person2Id = getInteger(rs, cols, "person2_id");
		typeId = getInteger(rs, cols, "type_id");
		comment = getString(rs, cols, "comment");
		startDate = getDate(rs, cols, "start_date");
	}
}
