/*
 * Assembles a read-only preview of one person for display: the person record, active address,
 * congregation, group roles, events and histories, family links, donation sums and attributes, all
 * gathered into one PersonPreviewLoadResult. Whether phone, email and donations appear depends on
 * two write-permission checks for the current user. A missing person becomes a NOT_FOUND result
 * and a database error becomes an infrastructure result, so callers never see the exceptions.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.dao.MDonation;
import eelk.koguja.lib.dao.MGroup;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.IDbUtil;

import java.sql.SQLException;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PersonPreviewService {
    private static final Logger logger = LogManager.getLogger(PersonPreviewService.class);
    private static final AuthorizationService authorizationService = new AuthorizationService();

    public ServiceResult<PersonPreviewLoadResult> loadPreview(int personId) {
        try {
            var personDao = MPerson.instance();
            var result = new PersonPreviewLoadResult();

            DomPerson person;
            try {
                // If the default lookup reports the person missing, the same id is retried with an
                // explicit query on v_persons; if that also throws ObjectNotFound, the outer
                // handler turns it into NOT_FOUND.
                person = personDao.get(personId);
            } catch (ObjectNotFound e) {
                person = personDao.get(personId, "SELECT * FROM v_persons WHERE id = ?");
            }

            // Computed once and reused for both the sanitizing step and the donation list, so both
            // follow the same decision.
            boolean privateDataVisible = canViewPrivateData(personId);
            if (!privateDataVisible) {
                // Replaces the reference with a new object, so the person returned by the DAO is
                // not itself modified.
                person = sanitizePrivateFields(person);
            }

            result.setSelectedPerson(person);
            result.setPrivateDataVisible(privateDataVisible);
            result.setAddress(personDao.getPersonsActiveAddress(personId));

            Integer congregationId = personDao.getCongregation(personId);
            DomCongregation congregation = null;
            // A person with no congregation link gets a null congregation and no lookup is made.
            if (congregationId != null) {
                congregation = new CongregationAdminService().getCongregation(congregationId).getValue();
            }
            result.setCongregation(congregation);
            result.setGroupMemberships(MGroup.listGroupsRoles(personId, null));
            result.setEvents(MPerson.listEvents(personId));
            result.setHistory(MPerson.listEventHistory(personId));
            result.setPersonHistory(MPerson.getPersonHistory(personId));
            result.setSpouse(personDao.getSpouse(personId));
            result.setFather(personDao.getFather(personId));
            result.setMother(personDao.getMother(personId));
            result.setChildren(personDao.getChildren(personId));
            result.setRelatives(personDao.getOtherRelatives(personId));
            // Donation sums count as private data: without access the result carries an empty
            // list, never null.
            result.setDonations(privateDataVisible ? MDonation.listMyDonationsSumByYear(personId) : Collections.emptyList());
            result.setAttributes(MPerson.getAttributes(personId));

            return ServiceResult.success(result);
        } catch (ObjectNotFound e) {
            logger.error("Loading person preview failed: object not found", e);
            return ServiceResult.failure(new ServiceError(ServiceErrorType.NOT_FOUND, "Loading person preview failed: object was not found.", e));
        } catch (SQLException e) {
            logger.error("Loading person preview failed", e);
            return ServiceResult.failure(ServiceError.infrastructure("Loading person preview failed.", e));
        }
    }

    /**
     * Grants access only when both checks succeed with TRUE: write permission on the user's
     * congregation and write permission on this person. A null result, a failure, or a null or
     * FALSE value denies access, and the person check is skipped when the congregation check has
     * already denied it.
     */
    private boolean canViewPrivateData(int personId) {
        var congregationAccessResult = authorizationService.checkUserCong(IDbUtil.Permission.Write);
        if (congregationAccessResult == null || congregationAccessResult.isFailure()
            || !Boolean.TRUE.equals(congregationAccessResult.getValue())) {
            return false;
        }

        var personAccessResult = authorizationService.checkUserPerson(IDbUtil.Permission.Write, personId);
        return personAccessResult != null && personAccessResult.isSuccess()
            && Boolean.TRUE.equals(personAccessResult.getValue());
    }

    /**
     * Only phone and email are cleared; every other field keeps the loaded value.
     */
    private DomPerson sanitizePrivateFields(DomPerson person) {
        DomPerson sanitized = new DomPerson(person);
        sanitized.setPhone(null);
        sanitized.setEmail(null);
        return sanitized;
    }
}
