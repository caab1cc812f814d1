/*
 * Base of the search result rows: an int id that stays -1 until it is read or set. text reads a
 * column only when the row has it, so a subclass can read just the columns the caller chose.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.model.BusinessObject;
import eelk.koguja.lib.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Set;

public class Result
{

	private int id = -1;

	protected Result()
	  {
	  }

	/**
	 * Reads the id when the row has one; the subclasses read the other columns they need.
	 */
	protected Result(ResultSet rs) throws SQLException
	  {
		if (BusinessObject.columns(rs).contains("id") && rs.getObject("id") != null)
			id = rs.getInt("id");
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
	 * The column's value as display text, a date in Util.dateToStr form; null when the value is
	 * null or the row has no such column.
	 */
	protected static String text(ResultSet rs, Set<String> cols, String col) throws SQLException
	  {
		Object value = cols.contains(col) ? rs.getObject(col) : null;
		return value instanceof Date ? Util.dateToStr((Date) value) : value == null ? null : value.toString();
	  }

}
