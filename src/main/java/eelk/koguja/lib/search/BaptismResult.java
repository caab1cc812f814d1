/*
 * Holds one row of baptism search output as display strings. The row comes from
 * f_search_baptism with the columns the caller chose, so only the columns present are read and
 * the others stay null; fromResultSet reads a whole result set into a list.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.util.Util;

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
		Set<String> cols = columns(rs);
		// A SQL NULL id keeps the default -1.
		if (cols.contains("id") && rs.getObject("id") != null)
			setId(rs.getInt("id"));
		if (cols.contains("document_number"))
			this.documentNumber = rs.getString("document_number");
		if (cols.contains("event_date"))
			this.eventDate = Util.dateToStr(rs.getDate("event_date"));
		if (cols.contains("person_firstname"))
			this.personFirstName = rs.getString("person_firstname");
		if (cols.contains("person_lastname"))
			this.personLastName = rs.getString("person_lastname");
		if (cols.contains("person_birthdate"))
			this.personBirthDate = Util.dateToStr(rs.getDate("person_birthdate"));
		if (cols.contains("congregation_name"))
			this.congregationName = rs.getString("congregation_name");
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
