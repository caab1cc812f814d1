/*
 * Holds one row of wedding search output as display strings. The row comes from
 * f_search_wedding with the columns the caller chose, so only the columns present are read and
 * the others stay null; fromResultSet reads a whole result set into a list.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.model.BusinessObject;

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
		Set<String> cols = BusinessObject.columns(rs);
		this.documentNumber = text(rs, cols, "document_number");
		this.eventDate = text(rs, cols, "event_date");
		this.brideFirstName = text(rs, cols, "bride_firstname");
		this.brideLastName = text(rs, cols, "bride_lastname");
		this.groomFirstName = text(rs, cols, "groom_firstname");
		this.groomLastName = text(rs, cols, "groom_lastname");
		this.congregationName = text(rs, cols, "congregation_name");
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
