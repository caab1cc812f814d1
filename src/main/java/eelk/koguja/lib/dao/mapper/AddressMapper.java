/*
 * Builds a DomAddress from the current row, from all its columns or only from the given ones.
 */
package eelk.koguja.lib.dao.mapper;

import eelk.koguja.lib.model.DomAddress;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class AddressMapper {
	private static final AddressMapper INSTANCE = new AddressMapper();

	private AddressMapper() {
	}

	public static AddressMapper instance() {
		return INSTANCE;
	}

	/**
	 * Null fields means every column of the row.
	 */
	public DomAddress mapData(ResultSet rs, Set<String> fields) throws SQLException {
		return fields == null ? new DomAddress(rs) : new DomAddress(rs, fields);
	}
}
