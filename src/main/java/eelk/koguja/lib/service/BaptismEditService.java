/*
 * Supports baptism editing with loading, lookups and a transactional save, each returning a
 * ServiceResult. Most methods forward one call to MBaptism and wrap its exception. The save method
 * instead opens one connection from the session data source. It writes the baptism, its
 * participants and its godparents, then adds any missing godparent relationships through
 * MRelationship, all before a single commit.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.dao.MBaptism;
import eelk.koguja.lib.dao.MRelationship;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomRelationship;
import eelk.koguja.lib.model.ObjectNotFound;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class BaptismEditService {
	
	/**
	 * Relationship type id that save writes for godparent links and matches against existing
	 * links.
	 */
	private static final int GOD_PARENT_RELATIONSHIP_TYPE_ID = 4;

	public ServiceResult<DomBaptism> loadBaptism(Integer baptismId) {
		try {
			// A null id means a new record, so an empty DomBaptism is returned without a lookup.
			if (baptismId == null)
				return ServiceResult.success(new DomBaptism());
			
			return ServiceResult.success(MBaptism.instance().get(baptismId));
		} catch (ObjectNotFound e) {
			return ServiceResult.failure(new ServiceError(ServiceErrorType.NOT_FOUND, "Loading baptism failed: object was not found.", e));
		}
	}

	public ServiceResult<List<DomPerson>> listGodParents(Integer baptismId) {
		try {
			return ServiceResult.success(MBaptism.instance().getGodParents(baptismId));
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to load baptism godparents.", e));
		}
	}

	public ServiceResult<List<DomParticipant>> listParticipants(Integer baptismId) {
		try {
			return ServiceResult.success(MBaptism.instance().getParticipants(baptismId));
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to load baptism participants.", e));
		}
	}

	public ServiceResult<String> getNextDocumentNumber(int congregationId) {
		try {
			return ServiceResult.success(MBaptism.getNextDocNr(congregationId));
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to load baptism document number.", e));
		}
	}

	/**
	 * True when the lookup returns a baptism, false when it returns null.
	 */
	public ServiceResult<Boolean> hasBaptismForPerson(int personId) {
		try {
			return ServiceResult.success(MBaptism.getBaptismForPerson(personId) != null);
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to check baptism existence.", e));
		}
	}

	public ServiceResult<Boolean> isDirty(DomBaptism baptism) {
		try {
			return ServiceResult.success(MBaptism.isDirty(baptism));
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to check baptism changes.", e));
		}
	}

	public ServiceResult<DomBaptism> loadBaptismForPerson(Date eventDate, DomPerson person) {
		try {
			// Converts to java.sql.Date through the epoch milliseconds. A null eventDate raises a
			// NullPointerException, which is not caught here.
			return ServiceResult.success(MBaptism.getBaptismForPerson(new java.sql.Date(eventDate.getTime()), person));
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to load baptism for person.", e));
		}
	}

	public ServiceResult<Integer> deleteBaptism(int baptismId) {
		try {
			// ObjectNotFound is caught first so it maps to NOT_FOUND; any other exception becomes
			// an infrastructure error.
			return ServiceResult.success(MBaptism.instance().delete(baptismId));
		} catch (ObjectNotFound e) {
			return ServiceResult.failure(new ServiceError(ServiceErrorType.NOT_FOUND, "Deleting baptism failed: object was not found.", e));
		} catch (Exception e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to delete baptism.", e));
		}
	}

	public ServiceResult<Integer> save(
			DomBaptism baptism,
			List<DomParticipant> participants,
			List<DomPerson> godParents,
			boolean createMode) {
		try (Connection conn = ServiceConnections.openSessionDataSourceConnection()) {
			try {
				// Auto-commit is off so the baptism, participants, godparents and relationships are
				// committed together. The commit is reached only when every step has succeeded.
				conn.setAutoCommit(false);

				int baptismId;
				if (createMode)
					baptismId = MBaptism.instance().create(conn, baptism, false, true);
				else {
					MBaptism.instance().modify(conn, baptism, false, true);
					// In edit mode the id already on the baptism is used, because modify does not
					// supply one here.
					baptismId = baptism.getId();
				}

				MBaptism.instance().setParticipants(conn, baptismId, participants, false);
				MBaptism.instance().setGodParents(conn, baptismId, godParents, false);

				// Add a godparent relationship for each godparent that doesn't have one yet
				for (DomPerson godParent : godParents) {
					// Skipped when the baptism has no person yet, or when the godparent is the
					// baptized person, so no one becomes their own godparent.
					if (baptism.getPersonId() == null || baptism.getPersonId().equals(godParent.getId()))
						continue;

					List<DomRelationship> relationships = MRelationship.listMyRelationships(conn, baptism.getPersonId());
					boolean createRelationship = true;

					for (DomRelationship relationship : relationships) {
						if (relationship.getTypeId() != GOD_PARENT_RELATIONSHIP_TYPE_ID)
							continue;

						// A link counts in either direction. With baptized person 10 and godparent 20,
						// an existing type-4 link from 20 to 10 or from 10 to 20 stops a new one.
						if ((baptism.getPersonId().equals(relationship.getPerson1Id())
								&& relationship.getPerson2Id() == godParent.getId())
								|| (baptism.getPersonId().equals(relationship.getPerson2Id())
										&& relationship.getPerson1Id() == godParent.getId())) {
							createRelationship = false;
							break;
						}
					}

					if (createRelationship) {
						DomRelationship relationship = new DomRelationship();
						// New links always store the godparent as person1 and the baptized person as
						// person2, starting on the event date.
						relationship.setPerson1Id(godParent.getId());
						relationship.setPerson2Id(baptism.getPersonId());
						relationship.setTypeId(GOD_PARENT_RELATIONSHIP_TYPE_ID);
						relationship.setStartDate(baptism.getEventDate());
						MRelationship.instance().set(conn, relationship, false);
					}
				}

				conn.commit();
				return ServiceResult.success(baptismId);
			} catch (SQLException e) {
				// A failed step undoes the earlier ones before the connection is closed.
				conn.rollback();
				throw e;
			}
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to save baptism data.", e));
		}
	}

}
