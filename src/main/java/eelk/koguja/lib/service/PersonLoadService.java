/*
 * Gathers everything a person form needs into one PersonEditLoadResult: the person row, the
 * citizenship and congregation ids, the attributes, and the baptism, confirmation, wedding and
 * funeral records. The two public methods run the same sequence of DAO reads and differ only in
 * how the person row is fetched. One uses an explicit query on v_persons, the other the DAO's
 * default get. The reads happen in order, and the first exception aborts the load, so a partly
 * filled result is never returned.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.dao.MBaptism;
import eelk.koguja.lib.dao.MConfirmation;
import eelk.koguja.lib.dao.MFuneral;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.dao.MWedding;
import eelk.koguja.lib.model.DomAttribute;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PersonLoadService {
	private static final Logger logger = LogManager.getLogger(PersonLoadService.class);

	public ServiceResult<PersonEditLoadResult> loadPersonReadOnlyData(int personId) {
		try {
			MPerson personDao = MPerson.instance();
			// In this read-only variant, the person comes from the v_persons view by id instead of
			// the default lookup used by loadPersonEditData.
			DomPerson person = personDao.get(personId, "SELECT * FROM v_persons WHERE id = ?");
			PersonEditLoadResult result = new PersonEditLoadResult();
			result.setPerson(person);
			result.setCitizenshipId(personDao.getCitizenshipId(personId));
			result.setCongregationId(personDao.getCongregation(personId));
			List<DomAttribute> attributes = MPerson.getAttributes(personId);
			// A null attribute list is replaced by an empty one, so callers can iterate over it
			// without a null check.
			result.setAttributes(attributes == null ? Collections.emptyList() : attributes);
			result.setBaptism(MBaptism.getBaptismForPerson(personId));
			result.setConfirmation(MConfirmation.getConfirmationForPerson(personId));
			result.setWedding(MWedding.getWeddingForPerson(personId));
			result.setFuneral(MFuneral.instance().getFuneralForPerson(personId));
			return ServiceResult.success(result);
		} catch (ObjectNotFound e) {
			logger.error("Loading person read-only data failed: object not found", e);
			return ServiceResult.failure(new ServiceError(ServiceErrorType.NOT_FOUND, "Loading person failed: object was not found.", e));
		} catch (SQLException e) {
			logger.error("Loading person read-only data failed", e);
			return ServiceResult.failure(ServiceError.infrastructure("Loading person read-only data failed.", e));
		}
	}

	public ServiceResult<PersonEditLoadResult> loadPersonEditData(int personId) {
		try {
			MPerson personDao = MPerson.instance();
			// Same steps as loadPersonReadOnlyData, but the person comes from the DAO's default
			// get.
			DomPerson person = personDao.get(personId);
			PersonEditLoadResult result = new PersonEditLoadResult();
			result.setPerson(person);
			result.setCitizenshipId(personDao.getCitizenshipId(personId));
			result.setCongregationId(personDao.getCongregation(personId));
			List<DomAttribute> attributes = MPerson.getAttributes(personId);
			result.setAttributes(attributes == null ? Collections.emptyList() : attributes);
			result.setBaptism(MBaptism.getBaptismForPerson(personId));
			result.setConfirmation(MConfirmation.getConfirmationForPerson(personId));
			result.setWedding(MWedding.getWeddingForPerson(personId));
			result.setFuneral(MFuneral.instance().getFuneralForPerson(personId));
			return ServiceResult.success(result);
		} catch (ObjectNotFound e) {
			logger.error("Loading person edit data failed: object not found", e);
			return ServiceResult.failure(new ServiceError(ServiceErrorType.NOT_FOUND, "Loading person failed: object was not found.", e));
		} catch (SQLException e) {
			logger.error("Loading person edit data failed", e);
			return ServiceResult.failure(ServiceError.infrastructure("Loading person edit data failed.", e));
		}
	}
}
