/*
 * A wedding: congregation, document and state, the event date and time, officiant and location, the
 * bride and groom, the civil marriage registration, the church book reference and the last change.
 */
package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomWedding extends BusinessObject {
	private Integer congregationId;

	private String congregationName;

	private String documentNumber;

	private Date applicationDate;

	private Integer state;

	private Date eventDate;

	private Date eventFuzzyDate;

	private Time eventStart;

	private Time eventEnd;

	private String scripturalPassage;

	private String legitimation;

	private Integer offciantId;

	private Integer locationId;

	private String comment;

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

	private Boolean marriageIsRegistered;

	private Date marriageRegDate;

	private String marriageRegPlace;

	private String marriageCertNo;

	private Boolean marriageConvetionVerified;

	private String book;

	private String page;

	private String modifiedComment;

	private Timestamp modified_on;

	public DomWedding() {
	}

	public DomWedding(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	public DomWedding(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		congregationId = getInteger(rs, cols, "congregation_id");
		congregationName = getString(rs, cols, "congregation_name");
		documentNumber = getString(rs, cols, "document_number");
		applicationDate = getDate(rs, cols, "application_date");
		state = getInteger(rs, cols, "state");
		eventDate = getDate(rs, cols, "event_date");
		eventFuzzyDate = getDate(rs, cols, "event_date_fuzzy_end");
		eventStart = getTime(rs, cols, "event_start");
		eventEnd = getTime(rs, cols, "event_end");
		scripturalPassage = getString(rs, cols, "scriptural_passage");
		legitimation = getString(rs, cols, "legitimation");
		offciantId = getInteger(rs, cols, "officiant_id");
		locationId = getInteger(rs, cols, "location_id");
		comment = getString(rs, cols, "comment");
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
		newCongregationId = getInteger(rs, cols, "new_congregation_id");
		marriageIsRegistered = getBoolean(rs, cols, "marriage_is_registered");
		marriageRegDate = getDate(rs, cols, "marriage_reg_date");
		marriageRegPlace = getString(rs, cols, "marriage_reg_place");
		marriageCertNo = getString(rs, cols, "marriage_cert_no");
		marriageConvetionVerified = getBoolean(rs, cols, "marriage_convention_verified");
		book = getString(rs, cols, "book");
		page = getString(rs, cols, "page");
		modifiedComment = getString(rs, cols, "modified_comment");
		modified_on = getTimestamp(rs, cols, "modified_on");
	}
}
