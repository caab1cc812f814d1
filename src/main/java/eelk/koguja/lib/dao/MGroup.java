/*
 * Looks up person groups: the names from a cache loaded on first use, and the groups and roles a
 * person has.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomGroup;
import eelk.koguja.lib.model.DomGroupMember;
import eelk.koguja.lib.service.DefaultServiceSessionProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MGroup
{
	private static MGroup theInstance;

	private Map<Integer, DomGroup> cache;

	private MGroup() {
	}

	public static MGroup instance() {
		if (theInstance == null)
			theInstance = new MGroup();
		return theInstance;
	}

	public DomGroup getCashed(Integer id) {
		if (cache == null)
			cache = MCongregation.loadCache("SELECT * FROM groups", DomGroup::new);
		return cache == null ? null : cache.get(id);
	}

	/**
	 * The person's memberships with their roles; a group id limits them to that group.
	 */
	public static List<DomGroupMember> listGroupsRoles(int personId, Integer groupId) throws SQLException {
		String sql = "SELECT * FROM v_group_members WHERE person_id = ?" + (groupId == null ? "" : " AND group_id = ?") + " ORDER BY group_name";
		List<DomGroupMember> result = new ArrayList<>();
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider());
				PreparedStatement ps = Session.prepareStatement(connection, sql)) {
			if (ps != null) {
				ps.setInt(1, personId);
				if (groupId != null)
					ps.setInt(2, groupId);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						result.add(new DomGroupMember(rs));
				}
			}
		}
		return result;
	}
}
