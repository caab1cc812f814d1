/*
 * Base of the stored domain objects: an int id that stays -1 until the object is saved, and
 * equality by class and id, so a copy equals its source. The column readers read a column only
 * when it is in the given set and give null for SQL NULL; the full-row constructors pass the set
 * of all columns the row has.
 */
package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

public class BusinessObject {
	private int id = -1;

	protected BusinessObject() {
	}

	protected BusinessObject(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	protected BusinessObject(ResultSet rs, Set<String> cols) throws SQLException {
		Integer value = getInteger(rs, cols, "id");
		id = value == null ? -1 : value;
	}

	protected BusinessObject(BusinessObject source) {
		id = source.id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((BusinessObject) o).id == id;
	}

	@Override
	public int hashCode() {
		return Integer.hashCode(id);
	}

	/** The lower-case labels of every column of the result set. */
	public static Set<String> columns(ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		Set<String> cols = new HashSet<>();
		for (int i = 1; i <= meta.getColumnCount(); i++)
			cols.add(meta.getColumnLabel(i).toLowerCase());
		return cols;
	}

	protected static Integer getInteger(ResultSet rs, Set<String> cols, String col) throws SQLException {
		return cols.contains(col) && rs.getObject(col) != null ? rs.getInt(col) : null;
	}

	protected static String getString(ResultSet rs, Set<String> cols, String col) throws SQLException {
		return cols.contains(col) ? rs.getString(col) : null;
	}

	protected static Date getDate(ResultSet rs, Set<String> cols, String col) throws SQLException {
		return cols.contains(col) ? rs.getDate(col) : null;
	}

	protected static Time getTime(ResultSet rs, Set<String> cols, String col) throws SQLException {
		return cols.contains(col) ? rs.getTime(col) : null;
	}

	protected static Timestamp getTimestamp(ResultSet rs, Set<String> cols, String col) throws SQLException {
		return cols.contains(col) ? rs.getTimestamp(col) : null;
	}

	protected static Boolean getBoolean(ResultSet rs, Set<String> cols, String col) throws SQLException {
		return cols.contains(col) && rs.getObject(col) != null ? rs.getBoolean(col) : null;
	}
}
