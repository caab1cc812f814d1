/*
 * Wraps the address operations of MAddress so that callers receive a ServiceResult instead of a
 * checked exception. Each method makes one call on MAddress.instance(), returns its value as a
 * success, and turns the caught exception into an infrastructure ServiceError with a fixed message
 * and the cause. The methods keep no state and can be called in any order.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.dao.MAddress;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomAddressUsers;
import eelk.koguja.lib.model.DomDuplicateAddress;
import eelk.koguja.lib.model.ObjectNotFound;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AddressEditService {

	/**
	 * A missing address (ObjectNotFound) is reported as an infrastructure failure, not with a
	 * separate not-found error type.
	 */
	public ServiceResult<DomAddress> loadAddress(int addressId) {
		try {
			return ServiceResult.success(MAddress.instance().get(addressId));
		} catch (ObjectNotFound e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to load address.", e));
		}
	}

	/**
	 * Both branches give back the address id: create returns it directly, while modify returns an
	 * object whose id is read, so the caller gets the same result type in either mode.
	 */
	public ServiceResult<Integer> saveAddress(DomAddress address, boolean createMode) {
		try {
			if (createMode)
				return ServiceResult.success(MAddress.instance().create(address, true));
			else
				return ServiceResult.success(MAddress.instance().modify(address, true).getId());
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to save address.", e));
		}
	}

	public ServiceResult<List<DomAddress>> findDuplicateAddresses(DomAddress address) {
		try {
			return ServiceResult.success(MAddress.instance().findDuplicateAddresses(address));
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to find duplicate addresses.", e));
		}
	}

	public ServiceResult<Map<Integer, DomAddressUsers>> listAddressUsers(Collection<Integer> addressIds) {
		try {
			return ServiceResult.success(MAddress.instance().listAddressUsers(addressIds));
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to list address users.", e));
		}
	}

	public ServiceResult<List<DomDuplicateAddress>> listDuplicateAddressGroups() {
		try {
			return ServiceResult.success(MAddress.instance().listDuplicateAddressGroups());
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to list duplicate address groups.", e));
		}
	}

	public ServiceResult<List<DomDuplicateAddress>> listAllAddresses() {
		try {
			return ServiceResult.success(MAddress.instance().listAllAddresses());
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to list addresses.", e));
		}
	}

	/**
	 * Success carries null because the merge has no value to return; keepId and removeId are
	 * passed through unchanged.
	 */
	public ServiceResult<Void> mergeAddress(int keepId, int removeId) {
		try {
			MAddress.instance().mergeAddress(keepId, removeId);
			return ServiceResult.success(null);
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to merge addresses.", e));
		}
	}

	/**
	 * Catches every Exception, not only SQLException, so any failure from delete becomes an
	 * infrastructure error.
	 */
	public ServiceResult<Void> deleteAddress(int addressId) {
		try {
			MAddress.instance().delete(addressId);
			return ServiceResult.success(null);
		} catch (Exception e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to delete address.", e));
		}
	}

}
