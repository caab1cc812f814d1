/*
 * Holds one row of baptism search output as display strings. The row comes from
 * f_search_baptism with the columns the caller chose, so only the columns present are read and
 * the others stay null; fromResultSet reads a whole result set into a list.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.model.BusinessObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BaptismResult extends Result
{

	public String documentNumber;

	public String eventDate;

	public String personFirstName;

	public String personLastName;

	public String personBirthDate;

	public String congregationName;

	public BaptismResult()
	  {
		super();
	  }

	public BaptismResult(ResultSet rs) throws SQLException
	  {
		super(rs);
		Set<String> cols = BusinessObject.columns(rs);
		this.documentNumber = text(rs, cols, "document_number");
		this.eventDate = text(rs, cols, "event_date");
		this.personFirstName = text(rs, cols, "person_firstname");
		this.personLastName = text(rs, cols, "person_lastname");
		this.personBirthDate = text(rs, cols, "person_birthdate");
		this.congregationName = text(rs, cols, "congregation_name");
	  }

	public static List<BaptismResult> fromResultSet(ResultSet rs) throws SQLException
	  {
		List<BaptismResult> list = new ArrayList<BaptismResult>();
		// Reads the cursor from its current position to the end.
		while (rs.next())
			list.add(new BaptismResult(rs));
		return list;
	  }

}
