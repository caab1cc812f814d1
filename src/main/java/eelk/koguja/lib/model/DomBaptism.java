/*
 * A baptism: the record's common fields and the baptised person.
 */
package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * The record's common columns are read by DomEventRecord first, and the id by BusinessObject
 * before that. The fields below come from person_-prefixed columns of the same row.
 */
@Getter
@Setter
public class DomBaptism extends DomEventRecord {
	private Integer personId;

	private String personFirstName;

	private String personLastName;

	private Date personBirthDate;

	private String personCode;

	/**
	 * Read from is_godfather. It is null both when the column is absent and when it holds SQL
	 * NULL, so null is not the same as false.
	 */
	private Boolean isGodFather;

	public DomBaptism() {
	}

	public DomBaptism(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	/**
	 * Each field is null when its column is not in cols. getInteger and getBoolean also turn SQL
	 * NULL into null, so a row without a person gives personId null, not 0.
	 */
	public DomBaptism(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		personId = getInteger(rs, cols, "person_id");
		personFirstName = getString(rs, cols, "person_firstname");
		personLastName = getString(rs, cols, "person_lastname");
		personBirthDate = getDate(rs, cols, "person_birthdate");
		personCode = getString(rs, cols, "person_code");
		isGodFather = getBoolean(rs, cols, "is_godfather");
	}
}
