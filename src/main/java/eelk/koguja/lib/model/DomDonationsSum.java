/*
 * The total amount of a person's donations in one year.
 */
package eelk.koguja.lib.model;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomDonationsSum {
	private int year;

	private BigDecimal amount;

	public DomDonationsSum(ResultSet rs) throws SQLException {
		year = rs.getInt("year");
		amount = rs.getBigDecimal("amount");
	}
}
