/*
 * Holds one row of wedding search output as display strings. The row comes from
 * f_search_wedding with the columns the caller chose, so only the columns present are read and
 * the others stay null; fromResultSet reads a whole result set into a list.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class WeddingResult extends Result
{

	public String documentNumber;

	public String eventDate;

	public String brideFirstName;

	public String brideLastName;

	public String groomFirstName;

	public String groomLastName;

	public String congregationName;

	public WeddingResult()
	  {
		super();
	  }

	public WeddingResult(ResultSet rs) throws SQLException
	  {
		super(rs);
		Set<String> cols = columns(rs);
		// A SQL NULL id keeps the default -1.
		if (cols.contains("id") && rs.getObject("id") != null)
			setId(rs.getInt("id"));
		if (cols.contains("document_number"))
			this.documentNumber = rs.getString("document_number");
		if (cols.contains("event_date"))
			this.eventDate = Util.dateToStr(rs.getDate("event_date"));
		if (cols.contains("bride_firstname"))
			this.brideFirstName = rs.getString("bride_firstname");
		if (cols.contains("bride_lastname"))
			this.brideLastName = rs.getString("bride_lastname");
		if (cols.contains("groom_firstname"))
			this.groomFirstName = rs.getString("groom_firstname");
		if (cols.contains("groom_lastname"))
			this.groomLastName = rs.getString("groom_lastname");
		if (cols.contains("congregation_name"))
			this.congregationName = rs.getString("congregation_name");
	  }

	public static List<WeddingResult> fromResultSet(ResultSet rs) throws SQLException
	  {
		List<WeddingResult> list = new ArrayList<WeddingResult>();
		// Reads the cursor from its current position to the end.
		while (rs.next())
			list.add(new WeddingResult(rs));
		return list;
	  }

}
