/*
 * A wedding: the record's common fields, the bride and groom and the civil marriage registration.
 */
package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Adds bride, groom and civil registration data to the common record fields that DomEventRecord
 * reads.
 */
@Getter
@Setter
public class DomWedding extends DomEventRecord {
	private Integer brideId;

	private String brideFirstName;

	private String brideLastName;

	private Date brideBirthdate;

	private String brideCode;

	private Integer brideMaritalStatus;

	private Integer groomId;

	private String groomFirstName;

	private String groomLastName;

	private Date groomBirthdate;

	private String groomCode;

	private Integer groomMaritalStatus;

	private Integer newCongregationId;

	/**
	 * Kept as a Boolean, so a null column stays null here, unlike the flags of
	 * DomUserCongregation, which turn null into false.
	 */
	private Boolean marriageIsRegistered;

	private Date marriageRegDate;

	private String marriageRegPlace;

	private String marriageCertNo;

	/**
	 * The field is spelled marriageConvetionVerified but is read from
	 * marriage_convention_verified; the Lombok accessors follow the field's spelling, so callers
	 * use getMarriageConvetionVerified.
	 */
	private Boolean marriageConvetionVerified;

	public DomWedding() {
	}

	/**
	 * Builds the column set once and hands it to the two-argument constructor.
	 */
	public DomWedding(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	/**
	 * The superclass reads its columns first; then each person is read from six columns with its
	 * own bride_ or groom_ prefix, so one row fills both people.
	 */
	public DomWedding(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		brideId = getInteger(rs, cols, "bride_id");
		brideFirstName = getString(rs, cols, "bride_firstname");
		brideLastName = getString(rs, cols, "bride_lastname");
		brideBirthdate = getDate(rs, cols, "bride_birthdate");
		brideCode = getString(rs, cols, "bride_code");
		brideMaritalStatus = getInteger(rs, cols, "bride_marital_status");
		groomId = getInteger(rs, cols, "groom_id");
		groomFirstName = getString(rs, cols, "groom_firstname");
		groomLastName = getString(rs, cols, "groom_lastname");
		groomBirthdate = getDate(rs, cols, "groom_birthdate");
		groomCode = getString(rs, cols, "groom_code");
		groomMaritalStatus = getInteger(rs, cols, "groom_marital_status");
		// Read from new_congregation_id, a separate column from the record's own congregation
		// fields.
		newCongregationId = getInteger(rs, cols, "new_congregation_id");
		marriageIsRegistered = getBoolean(rs, cols, "marriage_is_registered");
		marriageRegDate = getDate(rs, cols, "marriage_reg_date");
		marriageRegPlace = getString(rs, cols, "marriage_reg_place");
		marriageCertNo = getString(rs, cols, "marriage_cert_no");
		marriageConvetionVerified = getBoolean(rs, cols, "marriage_convention_verified");
	}
}
