/*
 * Declares the address data-access contract on top of the generic IDao create, modify, delete, get
 * and search operations. It adds lookups of relatives' addresses, duplicate detection and
 * grouping, per-address user listings, and merging one address into another.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomAddressUsers;
import eelk.koguja.lib.model.DomDuplicateAddress;
import eelk.koguja.lib.search.AddressExpression;
import eelk.koguja.lib.search.AddressResult;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IAddressDAO extends IDao<DomAddress, AddressExpression, AddressResult> {
	List<DomAddress> listRelativesAddresses(int personId);
	/**
	 * Maps every remaining row of the result set to an address; fields is handed on to decide
	 * which attributes are read.
	 */
	List<DomAddress> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException;
	List<DomAddress> findDuplicateAddresses(DomAddress anAddress) throws SQLException;
	List<DomAddress> findDuplicateAddresses(Connection connection, DomAddress anAddress) throws SQLException;
	Map<Integer, DomAddressUsers> listAddressUsers(Collection<Integer> addressIds) throws SQLException;
	List<DomDuplicateAddress> listDuplicateAddressGroups() throws SQLException;
	List<DomDuplicateAddress> listAllAddresses() throws SQLException;
	void mergeAddress(int toAddressId, int fromAddressId) throws SQLException;
	@Deprecated
	int getAddressUsedCount(int addressId) throws SQLException;
}
