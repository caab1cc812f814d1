/*
 * A donation of a person to a congregation: its type, amount, the period it covers and a comment.
 */
package eelk.koguja.lib.model;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomDonation extends BusinessObject {
	private Integer personId;

	private Integer congregationId;

	private Integer donationTypeId;

	/**
	 * Kept as a BigDecimal, so the decimal value read from the row is not rounded through a
	 * double.
	 */
	private BigDecimal amount;

	private Date startDate;

	private Date endDate;

	private String comment;

	public DomDonation() {
	}

	public DomDonation(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	/**
	 * Reads only the columns in cols. DomDonationWithTypeName calls this constructor first and
	 * then adds its own column.
	 */
	public DomDonation(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		personId = getInteger(rs, cols, "person_id");
		congregationId = getInteger(rs, cols, "congregation_id");
		donationTypeId = getInteger(rs, cols, "donation_type_id");
		// BusinessObject has no BigDecimal reader, so the column check is done here. getBigDecimal
		// already gives null for SQL NULL, so no getObject test is needed as it is for the
		// integers.
		amount = cols.contains("amount") ? rs.getBigDecimal("amount") : null;
		startDate = getDate(rs, cols, "start_date");
		endDate = getDate(rs, cols, "end_date");
		comment = getString(rs, cols, "comment");
	}
}
