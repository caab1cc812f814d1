/*
 * Builds and runs read-only report queries against database views and one set-returning function,
 * returning each row as a map from column label to value. Every public query method runs its work
 * through executeReport, which turns an SQLException into a failed ServiceResult; unwrap turns
 * such a result back into a thrown exception. Column, view and key names must match
 * SAFE_IDENTIFIER before they are joined into SQL, while values are passed as bound parameters.
 * Id-based lookups bind all ids as one integer array, group the rows by key, then emit them in the
 * caller's id order. Each query opens and closes its own connection through ServiceConnections.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomReportField;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ReportService {

	/**
	 * Alias added to the select list so runArraySelect can read each row's id; it is removed from
	 * the row map before rows are returned, so callers never see it.
	 */
	private static final String INTERNAL_ROW_ID = "__report_row_id";
	/**
	 * Plays the same role as INTERNAL_ROW_ID for foreign-key lookups, where several rows may share
	 * one key.
	 */
	private static final String INTERNAL_FOREIGN_KEY = "__report_fk_id";
	/**
	 * Accepts a letter or underscore followed by letters, digits or underscores, so a name with
	 * spaces, quotes or dots, such as "p.name", fails and raises an SQLException.
	 */
	private static final Pattern SAFE_IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
	/**
	 * Sort aliases that getPersonContacts maps to fixed expressions or joins instead of checking
	 * them as plain column names.
	 */
	private static final Set<String> BUILTIN_SORT_COLUMNS = Collections.unmodifiableSet(
			new HashSet<String>(Arrays.asList("birth_day",
                                             "baptism", "baptism_day",
                                             "confirmation", "confirmation_day",
                                             "wedding", "wedding_day",
                                             "funeral", "funeral_day")));
	
	/**
	 * Returns contact rows in the order of ids: an id listed twice yields its rows twice, and an
	 * id with no matching row is left out.
	 */
	public ServiceResult<List<Map<String, Object>>> getPersonContacts(List<Integer> ids, List<DomReportField> fields, List<DomReportField> orderFields) {
		return executeReport("Failed to load person contacts.", () -> {
			if (ids == null || ids.isEmpty()) {
				return new ArrayList<Map<String, Object>>();
			}

			// Sets, so that a repeated order field, or baptism and baptism_day together, adds its
			// expression or join only once.
			final Set<String> selectSortFields = new HashSet<String>();
			final Set<String> sortViews = new HashSet<String>();
			final List<DomReportField> selectedFields = fields == null ? Collections.emptyList() : fields;
			final List<DomReportField> selectedOrderFields = orderFields == null ? Collections.emptyList() : orderFields;
			String col;
			for (DomReportField order : selectedOrderFields) {
				// A sort field that is already a selected column needs no extra expression.
				if (selectedFields.contains(order)) {
					continue;
				}
				// Throws for a name that is neither a built-in alias nor a plain identifier, even
				// though such a name adds nothing to the query.
				col = safeSortColumn(order.getColumnName());
				if ("birth_day".equals(col)) {
					// Moves birthdate into the current year, so the value orders people by birthday
					// within the year instead of by age; 29 February becomes 28 February in other
					// years. The *_day event aliases below use the same pattern.
					selectSortFields.add("DATE (birthdate + (EXTRACT(YEAR FROM CURRENT_DATE) - EXTRACT(YEAR FROM birthdate)) * INTERVAL '1 year') AS birth_day");
				}
				if ("baptism".equals(col) || "baptism_day".equals(col)) {
					// A LEFT JOIN keeps people with no baptism record, whose event columns come
					// back null.
					sortViews.add("LEFT JOIN v_my_baptisms AS bap ON bap.person_id=p.id");
					if ("baptism".equals(col)) {
						selectSortFields.add("bap.event_date AS baptism");
					} else {
						selectSortFields.add("DATE (bap.event_date + (EXTRACT(YEAR FROM CURRENT_DATE) - EXTRACT(YEAR FROM bap.event_date)) * INTERVAL '1 year') AS baptism_day");
					}
				}
				if ("confirmation".equals(col) || "confirmation_day".equals(col)) {
					sortViews.add("LEFT JOIN v_my_confirmations AS conf ON conf.person_id=p.id");
					if ("confirmation".equals(col)) {
						selectSortFields.add("conf.event_date AS confirmation");
					} else {
						selectSortFields.add("DATE (conf.event_date + (EXTRACT(YEAR FROM CURRENT_DATE) - EXTRACT(YEAR FROM conf.event_date)) * INTERVAL '1 year') AS confirmation_day");
					}
				}
				if ("wedding".equals(col) || "wedding_day".equals(col)) {
					// A person can match as bride or groom in more than one wedding, so this join
					// may return several rows per person; all of them stay grouped under that
					// person's id.
					sortViews.add("LEFT JOIN v_my_weddings AS wed ON (wed.bride_id=p.id OR wed.groom_id=p.id)");
					if ("wedding".equals(col)) {
						selectSortFields.add("wed.event_date AS wedding");
					} else {
						selectSortFields.add("DATE (wed.event_date + (EXTRACT(YEAR FROM CURRENT_DATE) - EXTRACT(YEAR FROM wed.event_date)) * INTERVAL '1 year') AS wedding_day");
					}
				}
				if ("funeral".equals(col) || "funeral_day".equals(col)) {
					sortViews.add("LEFT JOIN v_my_funerals AS fun ON fun.person_id=p.id");
					if ("funeral".equals(col)) {
						selectSortFields.add("fun.event_date AS funeral");
					} else {
						selectSortFields.add("DATE (fun.event_date + (EXTRACT(YEAR FROM CURRENT_DATE) - EXTRACT(YEAR FROM fun.event_date)) * INTERVAL '1 year') AS funeral_day");
					}
				}
			}
			final StringBuilder views = new StringBuilder();
			for (String view : sortViews) {
				views.append(view).append(' ');
			}
			// The id alias comes first, then the caller's columns, then any sort expressions; the
			// joins sit between the view and WHERE, and the single placeholder takes the whole id
			// array.
			final String sql = "SELECT p.id AS " + INTERNAL_ROW_ID + "," + toSafeColumnNames(selectedFields) + (!selectSortFields.isEmpty() ? "," + String.join(",", selectSortFields) : "") + " FROM v_report_personcontactslist AS p " + views + " WHERE p.id = ANY (?)";
			return loadRowsByIntegerIds(sql, ids, INTERNAL_ROW_ID);
		});
	}
	
	/**
	 * Generating membersbyage report.
	 */
	public ServiceResult<List<Map<String, Object>>> getMembersByAge(List<DomReportField> fields, Object deanery,
			Object congregation, Boolean fullyQualified) {
		return executeReport("Failed to load members by age report.", () -> {
			List<Object> params = new ArrayList<Object>();
			// toSafeColumnNames throws on an empty or all-null field list, and executeReport
			// reports that as a failure.
			StringBuilder sql = new StringBuilder("SELECT ").append(toSafeColumnNames(fields)).append(" FROM v_report_membersbyage");
	
			appendFilter(sql, params, "deanery_id = ?", deanery);
			appendFilter(sql, params, "congregation_id = ?", congregation);
			// Only an explicit true adds the filter; false and null both keep all rows, because a
			// null value makes appendFilter do nothing.
			appendFilter(sql, params, "is_fully_qualified = ?", Boolean.TRUE.equals(fullyQualified) ? Boolean.TRUE : null);
	
			return runSelect(sql.toString(), params);
		});
	}
	
	/**
	 * Non-Integer entries in ids are dropped, and if none are left an empty list is returned
	 * without touching the database.
	 */
	public ServiceResult<List<Map<String, Object>>> getRowsByIds(String viewName, List<DomReportField> fields, List<?> ids) {
		return executeReport("Failed to load report rows by ids.", () -> {
			var orderedIds = toIntegerList(ids);
			if (orderedIds.isEmpty()) {
				return new ArrayList<Map<String, Object>>();
			}
			final String safeViewName = safeIdentifier(viewName, "report view");
			// Unlike the fixed reports, an empty field list selects every column instead of
			// failing.
			String selectClause = fields == null || fields.isEmpty() ? "*" : toSafeColumnNames(fields);
			String sql = "SELECT " + selectClause + ", id AS " + INTERNAL_ROW_ID + " FROM " + safeViewName + " WHERE id = ANY (?)";
			return loadRowsByIntegerIds(sql, orderedIds, INTERNAL_ROW_ID);
		});
	}
	
	/**
	 * Returns every row whose foreign key is in fkValues, grouped key by key in the order of
	 * fkValues.
	 */
	public ServiceResult<List<Map<String, Object>>> getRowsByForeignKey(String viewName, String fkColumn, List<DomReportField> fields, List<?> fkValues) {
		return executeReport("Failed to load report rows by foreign key.", () -> {
			var orderedForeignKeys = toIntegerList(fkValues);
			if (orderedForeignKeys.isEmpty()) {
				return new ArrayList<Map<String, Object>>();
			}
			final String safeViewName = safeIdentifier(viewName, "report view");
			final String safeFkColumn = safeIdentifier(fkColumn, "foreign key column");
			String selectClause = fields == null || fields.isEmpty() ? "*" : toSafeColumnNames(fields);
			String sql = "SELECT " + selectClause + ", " + safeFkColumn + " AS " + INTERNAL_FOREIGN_KEY + " FROM " + safeViewName + " WHERE " + safeFkColumn + " = ANY (?)";
			return loadRowsGroupedByIntegerKey(sql, orderedForeignKeys, INTERNAL_FOREIGN_KEY);
		});
	}
	
	/**
	 * Generating donation list report.
	 */
	public ServiceResult<List<Map<String, Object>>> getDonationList(List<DomReportField> fields, Object deanery,
			Object congregation, Object startDate, Object endDate) {
		return executeReport("Failed to load donation list report.", () -> {
			List<Object> params = new ArrayList<Object>();
			StringBuilder sql = new StringBuilder("SELECT ").append(toSafeColumnNames(fields)).append(" FROM v_report_donationlist");
	
			appendFilter(sql, params, "deanery_id = ?", deanery);
			appendFilter(sql, params, "congregation_id = ?", congregation);
			appendFilter(sql, params, "start_date >= ?", startDate);
			appendFilter(sql, params, "end_date <= ?", endDate);
	
			return runSelect(sql.toString(), params);
		});
	}
	
	/**
	 * Generating donation statistics report.
	 */
	public ServiceResult<List<Map<String, Object>>> getDonationStatistics(List<DomReportField> fields, Object deanery,
			Object congregation, Object startDate, Object endDate) {
		return executeReport("Failed to load donation statistics report.", () -> {
			List<Object> params = new ArrayList<Object>();
			StringBuilder sql = new StringBuilder("SELECT ").append(toSafeColumnNames(fields)).append(" FROM v_report_donationstatistics");
	
			appendFilter(sql, params, "deanery_id = ?", deanery);
			appendFilter(sql, params, "congregation_id = ?", congregation);
			appendFilter(sql, params, "start_date >= ?", startDate);
			appendFilter(sql, params, "end_date <= ?", endDate);
	
			return runSelect(sql.toString(), params);
		});
	}
	
	public ServiceResult<List<Map<String, Object>>> getMembersByYear(List<DomReportField> fields, Map<String, Object> constraints) {
		return executeReport("Failed to load members by year report.", () -> {
			List<Object> params = new ArrayList<Object>();
			// The function takes ten positional arguments, so year1 to year10 are bound first and
			// in that order; a missing key binds null.
			StringBuilder sql = new StringBuilder("SELECT ").append(toSafeColumnNames(fields)).append(" FROM get_memberbyyear(?,?,?,?,?,?,?,?,?,?)");
	
			for (int i = 1; i <= 10; i++) {
				params.add(constraints.get("year" + i));
			}
	
			// Filters get their own list so the first one starts the WHERE clause
			List<Object> filterParams = new ArrayList<Object>();
			appendFilter(sql, filterParams, "deanery_id = ?", constraints.get("deanery_id"));
			appendFilter(sql, filterParams, "congregation_id = ?", constraints.get("congregation_id"));
			// Filter values follow the ten year values, matching the order of the placeholders in
			// the SQL.
			params.addAll(filterParams);
	
			return runSelect(sql.toString(), params);
		});
	}
	
	/**
	 * Generic ad-hoc runner. Returns rows as a list of column-name to value maps.
	 */
	public ServiceResult<List<Map<String, Object>>> executeSelect(String sql, List<Object> params) {
		// Runs the caller's SQL as given and binds params to placeholders 1..n in list order; a
		// null list binds nothing.
		return executeReport("Failed to execute report query.", () -> {
			List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
			try (var connection = openSessionConnection(); 
					var ps = Session.prepareStatement(connection, sql)) {
				// When Session.prepareStatement returns null, the query is skipped and an empty
				// list is returned as a success, not a failure.
				if (ps == null) {
					return result;
				}
				if (params != null) {
					int i = 1;
					for (Object p : params)
						ps.setObject(i++, p);
				}
				try (var rs = ps.executeQuery()) {
					result = readAllRows(rs);
				}
			}
			return result;
		});
	}

	/**
	 * A failed result becomes an SQLException carrying the stored message and cause, and a null
	 * result gets its own message, so callers that use checked exceptions can keep that style.
	 */
	public static <T> T unwrap(ServiceResult<T> result) throws SQLException {
		if (result == null) {
			throw new SQLException("Report service returned no result.");
		}
		if (result.isFailure()) {
			ServiceError error = result.getError();
			throw new SQLException(error.getMessage(), error.getCause());
		}
		return result.getValue();
	}

	private Connection openSessionConnection() throws SQLException {
		return ServiceConnections.openSessionDataSourceConnection();
	}

	private List<Map<String, Object>> readAllRows(ResultSet rs) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<>();
		while (rs.next()) {
			rows.add(readCurrentRow(rs));
		}
		return rows;
	}

	/**
	 * Keys are column labels, so SQL aliases become map keys; LinkedHashMap keeps select-list
	 * order, and a label that appears twice keeps only the later value.
	 */
	private Map<String, Object> readCurrentRow(ResultSet rs) throws SQLException {
		var metaData = rs.getMetaData();
		int cols = metaData.getColumnCount();
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 1; i <= cols; i++) {
			var label = metaData.getColumnLabel(i);
			row.put(label, rs.getObject(i));
		}
		return row;
	}

	/**
	 * Null entries are skipped, and an empty list or a list left empty throws; a single invalid
	 * name fails the whole call. Example: columns "name" and "email" give "name,email".
	 */
	private String toSafeColumnNames(List<DomReportField> fields) throws SQLException {
		if (fields == null || fields.isEmpty()) {
			throw new SQLException("No report fields selected.");
		}
		List<String> safeColumns = new ArrayList<>();
		for (DomReportField field : fields) {
			if (field == null) {
				continue;
			}
			safeColumns.add(safeIdentifier(field.getColumnName(), "report column"));
		}
		if (safeColumns.isEmpty()) {
			throw new SQLException("No report fields selected.");
		}
		return String.join(",", safeColumns);
	}

	/*
	 * Only built-in report sort aliases and simple identifiers may be used inside
	 * report SQL fragments.
	 */
	private String safeSortColumn(String columnName) throws SQLException {
		if (BUILTIN_SORT_COLUMNS.contains(columnName)) {
			return columnName;
		}
		return safeIdentifier(columnName, "sort column");
	}

	private String safeIdentifier(String identifier, String label) throws SQLException {
		if (identifier != null && SAFE_IDENTIFIER.matcher(identifier).matches()) {
			return identifier;
		}
		throw new SQLException("Invalid " + label + ": " + identifier);
	}

	private List<Map<String, Object>> loadRowsByIntegerIds(String sql, List<Integer> orderedIds, String keyAlias) throws SQLException {
		var rowsById = runArraySelect(sql, orderedIds, keyAlias);
		return flattenGroupedRows(rowsById, orderedIds);
	}

	private List<Map<String, Object>> loadRowsGroupedByIntegerKey(String sql, List<Integer> orderedKeys, String keyAlias) throws SQLException {
		var rowsByKey = runArraySelect(sql, orderedKeys, keyAlias);
		return flattenGroupedRows(rowsByKey, orderedKeys);
	}

	/**
	 * Binds values as one SQL integer array to the first placeholder and groups rows by the key
	 * alias, which is removed from each row. A row whose key is null or not an Integer is dropped.
	 * The array is freed in finally after the statement closes, also on failure.
	 */
	private Map<Integer, List<Map<String, Object>>> runArraySelect(String sql, List<Integer> values, String keyAlias) throws SQLException {
		var rowsByKey = new HashMap<Integer, List<Map<String, Object>>>();
		try (var connection = openSessionConnection()) {
			Array valueArray = null;
			try (var ps = Session.prepareStatement(connection, sql)) {
				if (ps == null) {
					return rowsByKey;
				}
				valueArray = connection.createArrayOf("integer", values.toArray(new Integer[0]));
				ps.setArray(1, valueArray);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						Map<String, Object> row = readCurrentRow(rs);
						Integer key = asInteger(row.remove(keyAlias));
						if (key == null) {
							continue;
						}
						rowsByKey.computeIfAbsent(key, ignored -> new ArrayList<Map<String, Object>>()).add(row);
					}
				}
			} finally {
				if (valueArray != null) {
					valueArray.free();
				}
			}
		}
		return rowsByKey;
	}

	/**
	 * Walks the caller's key order, since the map has none. Example: keys [7, 3, 7] with rows only
	 * for 7 give 7's rows, then 7's rows again; 3 adds nothing.
	 */
	private List<Map<String, Object>> flattenGroupedRows(Map<Integer, List<Map<String, Object>>> rowsByKey, List<Integer> orderedKeys) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (Integer key : orderedKeys) {
			List<Map<String, Object>> rows = rowsByKey.get(key);
			if (rows != null) {
				result.addAll(rows);
			}
		}
		return result;
	}

	private List<Map<String, Object>> runSelect(String sql, List<Object> params) throws SQLException {
		var result = new ArrayList<Map<String, Object>>();
		try (var connection = openSessionConnection(); var ps = Session.prepareStatement(connection, sql)) {
			if (ps == null) {
				return result;
			}
			bindParameters(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				return readAllRows(rs);
			}
		}
	}

	private void bindParameters(PreparedStatement ps, List<Object> params) throws SQLException {
		if (params == null) {
			return;
		}
		int index = 1;
		for (Object param : params) {
			ps.setObject(index++, param);
		}
	}

	/**
	 * Chooses WHERE or AND by params.isEmpty(), so params must hold only earlier filter values of
	 * the same query; a null value adds neither condition nor parameter. Example: deanery 5 and
	 * congregation null give " WHERE deanery_id = ?" with params [5].
	 */
	private void appendFilter(StringBuilder sql, List<Object> params, String condition, Object value) {
		if (value == null) {
			return;
		}
		sql.append(params.isEmpty() ? " WHERE " : " AND ").append(condition);
		params.add(value);
	}

	/**
	 * A null collection gives an empty list; non-Integer elements such as Long or String are
	 * dropped, and the order of the rest is kept.
	 */
	private List<Integer> toIntegerList(Collection<?> values) {
		List<Integer> integers = new ArrayList<>();
		if (values == null) {
			return integers;
		}
		for (Object value : values) {
			Integer integer = asInteger(value);
			if (integer != null) {
				integers.add(integer);
			}
		}
		return integers;
	}

	/*
	 * Only Integer values are accepted; anything else yields null.
	 */
	private Integer asInteger(Object value) {
		return value instanceof Integer ? (Integer) value : null;
	}

	/**
	 * Only SQLException becomes a failure; runtime exceptions reach the caller unchanged.
	 */
	private ServiceResult<List<Map<String, Object>>> executeReport(String failureMessage, SqlReportWork work) {
		try {
			return ServiceResult.success(work.execute());
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure(failureMessage, e));
		}
	}

	/**
	 * A Supplier-like body that may throw SQLException, so report code can call JDBC directly.
	 */
	@FunctionalInterface
	private interface SqlReportWork {
		List<Map<String, Object>> execute() throws SQLException;
	}
}
