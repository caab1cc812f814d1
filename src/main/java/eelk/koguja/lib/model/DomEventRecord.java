/*
 * The fields a baptism and a wedding record share: congregation, document and state, the event
 * date and time, officiant and location, the church book reference and the last change.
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

/**
 * DomBaptism extends this class. Both constructors are protected, so it is built only through a
 * subclass.
 */
@Getter
@Setter
public class DomEventRecord extends BusinessObject {
	private Integer congregationId;

	private String congregationName;

	private String documentNumber;

	private Date applicationDate;

	private Integer state;

	private Date eventDate;

	/**
	 * Read from event_date_fuzzy_end, so it is the fuzzy end that goes with eventDate, not a
	 * separate date. It is null when the column is absent.
	 */
	private Date eventFuzzyDate;

	private Time eventStart;

	private Time eventEnd;

	private String scripturalPassage;

	private String legitimation;

	/**
	 * Read from the officiant_id column. Lombok derives getOffciantId and setOffciantId from this
	 * field name, so callers must use that spelling.
	 */
	private Integer offciantId;

	private Integer locationId;

	private String comment;

	private String book;

	private String page;

	private String modifiedComment;

	/**
	 * Lombok names the accessors getModified_on and setModified_on after this field. The value
	 * comes from the modified_on timestamp column.
	 */
	private Timestamp modified_on;

	protected DomEventRecord() {
	}

	/**
	 * Each of the 18 fields is null when its column is not in cols, so a subclass may pass a
	 * partial set, for example only the columns a list view selects, without an error.
	 */
	protected DomEventRecord(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		congregationId = getInteger(rs, cols, "congregation_id");
		congregationName = getString(rs, cols, "congregation_name");
		documentNumber = getString(rs, cols, "document_number");
		applicationDate = getDate(rs, cols, "application_date");
		// getInteger keeps SQL NULL as null, so an unset state stays distinct from a state of 0.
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
		book = getString(rs, cols, "book");
		page = getString(rs, cols, "page");
		modifiedComment = getString(rs, cols, "modified_comment");
		modified_on = getTimestamp(rs, cols, "modified_on");
	}
}
