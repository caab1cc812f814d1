/*
 * Base of the search result rows: an int id that stays -1 until a subclass sets it. columns gives
 * the lower-case column labels of a row, so a subclass can read only the columns the caller chose.
 */
package eelk.koguja.lib.search;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class Result
{

	private int id = -1;

	protected Result()
	  {
	  }

	/**
	 * Reads nothing itself; the subclasses read the columns they need.
	 */
	protected Result(ResultSet rs) throws SQLException
	  {
	  }

	public int getId()
	  {
		return id;
	  }

	protected void setId(int id)
	  {
		this.id = id;
	  }

	/**
	 * The lower-case labels of every column of the result set.
	 */
	protected static Set<String> columns(ResultSet rs) throws SQLException
	  {
		ResultSetMetaData meta = rs.getMetaData();
		Set<String> cols = new HashSet<String>();
		for (int i = 1; i <= meta.getColumnCount(); i++)
			cols.add(meta.getColumnLabel(i).toLowerCase());
		return cols;
	  }

}
