/*
 * Congregation lookups for the services, as ServiceResults: the congregations where the user holds
 * a permission, and one congregation by id.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.util.IDbUtil;

import java.sql.SQLException;
import java.util.List;

public class CongregationAdminService {

	public ServiceResult<List<DomCongregation>> listMyCongregations(IDbUtil.Permission permission) {
		try {
			return ServiceResult.success(MCongregation.instance().listMyCongregations(permission.getCode()));
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to list congregations.", e));
		}
	}

	public ServiceResult<DomCongregation> getCongregation(int congregationId) {
		DomCongregation congregation = MCongregation.instance().getCashed(congregationId);
		if (congregation == null)
			return ServiceResult.failure(new ServiceError(ServiceErrorType.NOT_FOUND, "Congregation not found.", null));
		return ServiceResult.success(congregation);
	}
}
