/*
 * Saves a person and its related data in one database transaction: the person row is created or
 * updated, then citizenship, congregation, addresses and attributes are written in that order on
 * the same connection. Each step reports failure with a negative result, which rolls the
 * transaction back and ends the save with an infrastructure error; only after all five succeed is
 * the transaction committed. The connection comes from the data source of the caller's current
 * session, and progress advances one unit per completed step.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.model.DomPerson;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PersonSaveService {
    private static final Logger logger = LogManager.getLogger(PersonSaveService.class);

    public ServiceResult<Integer> saveCorePerson(PersonSaveRequest request, OperationProgress progress,
                                                 ServiceSessionProvider sessionProvider) {
        // Checked before any session or database work, so a missing person never opens a
        // connection.
        if (request == null || request.getPerson() == null) {
            return ServiceResult.failure(new ServiceError(ServiceErrorType.VALIDATION,
                "Saving person failed: person data is missing.", null));
        }

        // Lets the steps below call worked unconditionally when the caller passed no progress.
        OperationProgress safeProgress = progress == null ? OperationProgress.NO_OP : progress;
        String sessionToken = sessionProvider.getSessionToken();
        if (sessionToken == null) {
            return ServiceResult.failure(ServiceError.infrastructure("Saving person failed: no active session."));
        }
        // A token with no matching session fails the same way as having no token at all.
        Optional<SessionContext> sessionOptional = SessionManager.instance().getSession(sessionToken);
        if (sessionOptional.isEmpty()) {
            return ServiceResult.failure(ServiceError.infrastructure("Saving person failed: no active session."));
        }
        SessionContext sessionContext = sessionOptional.get();
        BasicDataSource dataSource = sessionContext.getDataSource();
        if (dataSource == null) {
            return ServiceResult.failure(ServiceError.infrastructure("Saving person failed: no datasource for session."));
        }

        try (Connection conn = dataSource.getConnection()) {
            // Turning off auto-commit makes the five writes one unit: nothing is stored unless
            // commit is reached.
            conn.setAutoCommit(false);
            var personDao = MPerson.instance();
            DomPerson person = request.getPerson();

            // Defaults to the existing id; create mode replaces it with the id the DAO returns.
            int personId = person.getId();
            if (request.isCreateMode()) {
                personId = personDao.create(conn, person, false, true);
            } else if (request.isUpdatePersonData()) {
                personDao.modify(conn, person, false, true);
                personId = person.getId();
            }
            safeProgress.worked(1);

            // Catches a failed create as well as an unsaved person in neither mode; for example,
            // an id of -1 with both flags false rolls back before any related data is written.
            if (personId < 0) {
                conn.rollback();
                return ServiceResult.failure(ServiceError.infrastructure("Saving person failed: person record was not persisted."));
            }

            int result = personDao.setCitizenship(conn, personId, request.getCitizenshipId(), false);
            if (result < 0) {
                conn.rollback();
                return ServiceResult.failure(ServiceError.infrastructure("Saving person failed while updating citizenship."));
            }
            safeProgress.worked(1);

            result = personDao.setCongregation(conn, personId, request.getCongregationId(), null, false);
            if (result < 0) {
                conn.rollback();
                return ServiceResult.failure(ServiceError.infrastructure("Saving person failed while updating congregation."));
            }
            safeProgress.worked(1);

            result = personDao.setPersonAddresses(conn, personId, request.getAddresses(), request.getDeletedAddressIds(), false);
            if (result < 0) {
                conn.rollback();
                return ServiceResult.failure(ServiceError.infrastructure("Saving person failed while updating addresses."));
            }
            safeProgress.worked(1);

            result = personDao.setAttributes(conn, personId, request.getAttributes(), false);
            if (result < 0) {
                conn.rollback();
                return ServiceResult.failure(ServiceError.infrastructure("Saving person failed while updating attributes."));
            }
            safeProgress.worked(1);

            conn.commit();
            // Set only after commit, so a rolled-back create leaves the request's person with its
            // original id.
            person.setId(personId);
            return ServiceResult.success(personId);
        } catch (SQLException e) {
            logger.error("Saving core person data failed", e);
            return ServiceResult.failure(ServiceError.infrastructure("Saving person failed.", e));
        }
    }

    /**
     * Convenience overload that resolves the session through a DefaultServiceSessionProvider.
     */
    public ServiceResult<Integer> saveCorePerson(PersonSaveRequest request, OperationProgress progress) {
        return saveCorePerson(request, progress, new DefaultServiceSessionProvider());
    }
}
