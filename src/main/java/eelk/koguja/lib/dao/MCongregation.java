/*
 * Looks up congregations. getCashed answers from a cache of every congregation, loaded on first
 * use; listMyCongregations asks the database which congregations the current user holds a
 * permission in. loadCache also serves the group and attribute caches.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.BusinessObject;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.service.DefaultServiceSessionProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MCongregation
{
	private static final Logger logger = LogManager.getLogger(MCongregation.class);

	private static MCongregation theInstance;

	private Map<Integer, DomCongregation> cache;

	private MCongregation() {
	}

	public static MCongregation instance() {
		if (theInstance == null)
			theInstance = new MCongregation();
		return theInstance;
	}

	/**
	 * Null for an unknown id, or while the congregations cannot be read.
	 */
	public DomCongregation getCashed(Integer id) {
		if (cache == null)
			cache = loadCache("SELECT * FROM congregations", DomCongregation::new);
		return cache == null ? null : cache.get(id);
	}

	public List<DomCongregation> listMyCongregations(int permissionCode) throws SQLException {
		String sql = "SELECT * FROM congregations WHERE check_user_cong(?, id, false) ORDER BY name";
		List<DomCongregation> result = new ArrayList<>();
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider());
				PreparedStatement ps = Session.prepareStatement(connection, sql)) {
			if (ps != null) {
				ps.setInt(1, permissionCode);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						result.add(new DomCongregation(rs));
				}
			}
		}
		return result;
	}

	/**
	 * Reads every row of sql into a map by id; a failure is logged and gives null, so the next
	 * lookup tries again.
	 */
	static <X extends BusinessObject> Map<Integer, X> loadCache(String sql, RowReader<X> reader) {
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider());
				PreparedStatement ps = Session.prepareStatement(connection, sql);
				ResultSet rs = ps.executeQuery()) {
			Map<Integer, X> result = new HashMap<>();
			while (rs.next()) {
				X row = reader.read(rs);
				result.put(row.getId(), row);
			}
			return result;
		} catch (SQLException | RuntimeException e) {
			logger.error("Failed to load " + sql, e);
			return null;
		}
	}

	@FunctionalInterface
	interface RowReader<X> {
		X read(ResultSet rs) throws SQLException;
	}
}
