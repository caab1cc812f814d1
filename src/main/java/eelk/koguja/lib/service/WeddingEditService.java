/*
 * Loads and saves wedding records for an editing view and wraps each outcome in a ServiceResult.
 * Loading with no id gives an empty wedding, no participants and the next document number for the
 * session's congregation. Loading an existing id also fetches the groom, bride and participants.
 * Saving runs every write on one connection with auto-commit off and commits once at the end. The
 * remaining methods pass a single MWedding call through and turn its checked exceptions into
 * failure results.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.dao.MWedding;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.model.ObjectNotFound;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;

/**
 * Service facade for wedding edit view-model loading and save/dirty workflows.
 */
public class WeddingEditService {
	/** Loads wedding edit data from an explicit session. */
	public ServiceResult<WeddingEditLoadResult> load(Integer weddingId, ServiceSessionProvider sessionProvider) {
		try {
			WeddingEditLoadResult result = new WeddingEditLoadResult();
			// Create mode: groom and bride are left unset, and only the document number comes from
			// the database.
			if (weddingId == null) {
				result.setWedding(new DomWedding());
				result.setParticipants(Collections.emptyList());
				int congId = sessionProvider.requireCongregationId();
				result.setNextDocumentNumber(MWedding.getNextDocNr(congId));
				return ServiceResult.success(result);
			}

			// An unknown id raises ObjectNotFound, which the catch below turns into a failure
			// result like an SQL error.
			DomWedding wedding = MWedding.instance().get(weddingId);
			result.setWedding(wedding);

			// Each spouse is looked up only when the wedding has an id for them; otherwise it
			// stays null.
			result.setGroom(wedding.getGroomId() == null ? null : MPerson.instance().getFromAll(wedding.getGroomId()));
			result.setBride(wedding.getBrideId() == null ? null : MPerson.instance().getFromAll(wedding.getBrideId()));
			result.setParticipants(MWedding.instance().getParticipants(weddingId));
			return ServiceResult.success(result);
		} catch (SQLException | ObjectNotFound e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to load wedding data.", e));
		}
	}

	/** Loads wedding edit data from current/default session context. */
	public ServiceResult<WeddingEditLoadResult> load(Integer weddingId) {
		return load(weddingId, new DefaultServiceSessionProvider());
	}

	/**
	 * Saves wedding and participant changes in one transactional flow.
	 *
	 * @return persisted wedding id
	 */
	public ServiceResult<Integer> save(WeddingSaveRequest request) {
		// try-with-resources closes the connection on every path; an exception before commit skips
		// the commit and rolls back, so nothing from this save is committed.
		try (Connection connection = ServiceConnections.openSessionDataSourceConnection()) {
			try {
				connection.setAutoCommit(false);

				DomWedding wedding = request.getWedding();
				// Marital status is updated for every state except state 2.
				if (wedding.getState() != null && wedding.getState() != 2) {
					// The person ids come from the request, not from the wedding's groom and bride
					// ids.
					if (request.getGroomPersonId() != null) {
						MPerson.instance().setMaritalStatus(connection, request.getGroomPersonId(), wedding.getGroomMaritalStatus(), false);
					}
					if (request.getBridePersonId() != null) {
						MPerson.instance().setMaritalStatus(connection, request.getBridePersonId(), wedding.getBrideMaritalStatus(), false);
					}
				}

				int weddingId;
				if (request.isCreateMode()) {
					// The new id comes from create; in modify mode the wedding's own id is kept.
					weddingId = MWedding.instance().create(connection, wedding, false, true);
				} else {
					MWedding.instance().modify(connection, wedding, false, true);
					weddingId = wedding.getId();
				}

				// Participants are written after the wedding, so in create mode they are linked to the
				// id just returned.
				MWedding.instance().setParticipants(connection, weddingId, request.getParticipants(), false);

				// In state 2 both persons move to the new congregation, when one is set.
				if (wedding.getState() != null && wedding.getState() == 2 && wedding.getNewCongregationId() != null) {
					// Unlike the marital-status step, this runs after the wedding and participants are
					// written.
					if (request.getGroomPersonId() != null) {
						MPerson.instance().setCongregation(connection, request.getGroomPersonId(), wedding.getNewCongregationId(), null, false);
					}
					if (request.getBridePersonId() != null) {
						MPerson.instance().setCongregation(connection, request.getBridePersonId(), wedding.getNewCongregationId(), null, false);
					}
				}

				connection.commit();
				return ServiceResult.success(weddingId);
			} catch (SQLException e) {
				// A failed step undoes the earlier ones before the connection is closed.
				connection.rollback();
				throw e;
			}
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to save wedding data.", e));
		}
	}

	/** Returns {@code true} when current wedding data differs from database origin version. */
	public ServiceResult<Boolean> isDirty(DomWedding wedding) {
		try {
			// The comparison itself is done by MWedding.isDirty; only SQLException is turned into
			// a failure.
			return ServiceResult.success(MWedding.isDirty(wedding));
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to check wedding changes.", e));
		}
	}

	/** Loads wedding for person and given date. */
	public ServiceResult<DomWedding> loadWeddingForPerson(Date eventDate, DomPerson person) {
		try {
			// The java.util.Date is converted through its millisecond value, so the time of day is
			// passed on to the query unchanged.
			return ServiceResult.success(MWedding.getWeddingForPerson(new java.sql.Date(eventDate.getTime()), person));
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to load wedding for person.", e));
		}
	}

	/** Deletes one wedding by id. */
	public ServiceResult<Integer> deleteWedding(int weddingId) {
		try {
			// The count returned by delete is passed through; only ObjectNotFound is mapped to a
			// failure.
			return ServiceResult.success(MWedding.instance().delete(weddingId));
		} catch (ObjectNotFound e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to delete wedding.", e));
		}
	}
}
