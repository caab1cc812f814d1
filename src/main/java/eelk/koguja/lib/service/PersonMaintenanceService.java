/*
 * Applies person changes through MPerson and related DAOs, turning their checked exceptions into
 * ServiceResult failures. The single-step methods each pass straight through to one DAO call.
 * mergePersons folds a second person into the first on one connection with auto-commit off. It
 * fills gaps in the first person's fields and moves over baptism, confirmation, wedding and
 * funeral records, donations, relationships, addresses and congregation links. It then deletes the
 * second person, saves the first, and commits only after every step has succeeded.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.dao.MBaptism;
import eelk.koguja.lib.dao.MConfirmation;
import eelk.koguja.lib.dao.MDonation;
import eelk.koguja.lib.dao.MFuneral;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.dao.MPersonAddress;
import eelk.koguja.lib.dao.MRelationship;
import eelk.koguja.lib.dao.MUser;
import eelk.koguja.lib.dao.MWedding;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomConfirmation;
import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.DomDonationWithTypeName;
import eelk.koguja.lib.model.DomFuneral;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.model.DomRelationship;
import eelk.koguja.lib.model.DomUser;
import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.model.ObjectNotFound;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

public class PersonMaintenanceService {
	public ServiceResult<Integer> setPersonAddresses(int personId, List<DomPersonAddress> addresses) {
		try {
			return ServiceResult.success(MPerson.instance().setPersonAddresses(personId, addresses));
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to set person addresses.", e));
		}
	}

	/**
	 * An ObjectNotFound from the delete is reported as an infrastructure error, not as NOT_FOUND.
	 */
	public ServiceResult<Integer> deletePerson(int personId) {
		try {
			return ServiceResult.success(MPerson.instance().delete(personId));
		} catch (ObjectNotFound e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to delete person.", e));
		}
	}

	public ServiceResult<DomPerson> modifyPerson(DomPerson person) {
		try {
			return ServiceResult.success(MPerson.instance().modify(person, true));
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to modify person.", e));
		}
	}

	/**
	 * personId1 survives and personId2 is removed. Most of person2's fields are copied onto
	 * person1 only where person1 has no value, so person1's existing values win.
	 */
	public ServiceResult<Void> mergePersons(int personId1, int personId2) {
		try (Connection connection = ServiceConnections.openSessionDataSourceConnection()) {
			try {
				MPerson dao = MPerson.instance();
				// Auto-commit is off, so every DAO write that takes this connection joins one
				// transaction, which becomes permanent only with the commit at the end.
				connection.setAutoCommit(false);
				DomPerson person1 = dao.get(personId1);
				DomPerson person2 = dao.get(personId2);
				if (person1.getMaidenName() == null && person2.getMaidenName() != null)
					person1.setMaidenName(person2.getMaidenName());
				if (person1.getCode() == null && person2.getCode() != null)
					person1.setCode(person2.getCode());
				if (person1.getMaritalStatus() == null && person2.getMaritalStatus() != null)
					person1.setMaritalStatus(person2.getMaritalStatus());
				if (person1.getBirthPlace() == null && person2.getBirthPlace() != null)
					person1.setBirthPlace(person2.getBirthPlace());
				if (person1.getBirthDate() == null && person2.getBirthDate() != null)
					person1.setBirthDate(person2.getBirthDate());
				if (person1.getBirthDateFuzzyEnd() == null && person2.getBirthDateFuzzyEnd() != null)
					person1.setBirthDateFuzzyEnd(person2.getBirthDateFuzzyEnd());
				if (person1.getDeathDate() == null && person2.getDeathDate() != null)
					person1.setDeathDate(person2.getDeathDate());
				if (person1.getDeathDateFuzzyEnd() == null && person2.getDeathDateFuzzyEnd() != null)
					person1.setDeathDateFuzzyEnd(person2.getDeathDateFuzzyEnd());
				if (person1.getMembercard() == null && person2.getMembercard() != null)
					person1.setMembercard(person2.getMembercard());
				if (person1.getProfession() == null && person2.getProfession() != null)
					person1.setProfession(person2.getProfession());
				if (person1.getEmail() == null && person2.getEmail() != null)
					person1.setEmail(person2.getEmail());
				if (person1.getLink() == null && person2.getLink() != null)
					person1.setLink(person2.getLink());
				if (person1.getPhone() == null && person2.getPhone() != null)
					person1.setPhone(person2.getPhone());
				if (person1.getNationalityId() == null && person2.getNationalityId() != null)
					person1.setNationalityId(person2.getNationalityId());
				if (person1.getReligionId() == null && person2.getReligionId() != null)
					person1.setReligionId(person2.getReligionId());
				// When both persons have comments and they differ, the comments are joined: "A" and
				// "B" become "A", a line reading --liidetud--, then "B".
				if (person1.getComment() == null && person2.getComment() != null)
					person1.setComment(person2.getComment());
				else if (person2.getComment() != null && person1.getComment() != null && !person1.getComment().equals(person2.getComment()))
					person1.setComment(person1.getComment() + "\n--liidetud--\n" + person2.getComment());
				if (person1.getBook() == null && person2.getBook() != null)
					person1.setBook(person2.getBook());
				if (person1.getPage() == null && person2.getPage() != null)
					person1.setPage(person2.getPage());
				DomUser u1 = MUser.instance().getByPersonId(personId1);
				DomUser u2 = MUser.instance().getByPersonId(connection, personId2);
				// Each linked record moves only when personId1 has none of its own, so person1 never
				// gets a second one. Otherwise, person2's record is not reassigned.
				if (u1 == null && u2 != null) {
					u2.setPersonId(personId1);
					MUser.instance().modify(connection, u2, false, true);
				}
				DomBaptism b1 = MBaptism.getBaptismForPerson(personId1);
				DomBaptism b2 = MBaptism.getBaptismForPerson(personId2);
				if (b1 == null && b2 != null) {
					b2.setPersonId(personId1);
					MBaptism.instance().modify(connection, b2, false, true);
				}
				DomConfirmation c1 = MConfirmation.getConfirmationForPerson(personId1);
				DomConfirmation c2 = MConfirmation.getConfirmationForPerson(personId2);
				if (c1 == null && c2 != null) {
					c2.setPersonId(personId1);
					MConfirmation.instance().modify(connection, c2, false, true);
				}
				DomWedding w1 = MWedding.getWeddingForPerson(personId1);
				DomWedding w2 = MWedding.getWeddingForPerson(personId2);
				// The wedding moves only when both persons have the same sex value; with differing
				// values, or none for person1, it is not reassigned.
				if (w1 == null && w2 != null && person1.getSex() != null && person1.getSex().equals(person2.getSex())) {
					// sex 0 takes the groom's place, any other the bride's
					if (person1.getSex() == 0)
						w2.setGroomId(personId1);
					else
						w2.setBrideId(personId1);
					MWedding.instance().modify(connection, w2, false, true);
				}
				DomFuneral f1 = MFuneral.instance().getFuneralForPerson(personId1);
				DomFuneral f2 = MFuneral.instance().getFuneralForPerson(personId2);
				if (f1 == null && f2 != null) {
					f2.setPersonId(personId1);
					MFuneral.instance().modify(connection, f2, false, true);
				}
				List<DomDonationWithTypeName> donations1 = MDonation.listMyDonations(connection, personId1);
				List<DomDonationWithTypeName> donations2 = MDonation.listMyDonations(connection, personId2);
				// A donation already in person1's list, as judged by the list's contains, is skipped.
				// Any other donation is reloaded by id as a full DomDonation and pointed at personId1.
				for (DomDonationWithTypeName donation2 : donations2) {
					if (!donations1.contains(donation2)) {
						DomDonation d2 = MDonation.instance().get(connection, donation2.getId());
						d2.setPersonId(personId1);
						MDonation.instance().modify(connection, d2, false, true);
					}
				}
				List<DomRelationship> rels1 = MRelationship.listMyRelationships(connection, personId1);
				List<DomRelationship> rels2 = MRelationship.listMyRelationships(connection, personId2);
				// A relationship linking person2 to person1 is not rewritten. In any other, the
				// person2 side is replaced by personId1, while p1 and p2 keep the old pair. For
				// example, with personId2 7 and personId1 3, rel2 (7, 9) becomes (3, 9), with p1 7 and
				// p2 9.
				for (DomRelationship rel2 : rels2) {
					boolean modify = false;
					Integer p1 = null, p2 = null;
					if (rel2.getPerson1Id() == personId2 && rel2.getPerson2Id() != personId1) {
						p1 = rel2.getPerson1Id();
						p2 = rel2.getPerson2Id();
						rel2.setPerson1Id(personId1);
						modify = true;
					}
					else if (rel2.getPerson2Id() == personId2 && rel2.getPerson1Id() != personId1) {
						p1 = rel2.getPerson2Id();
						p2 = rel2.getPerson1Id();
						rel2.setPerson2Id(personId1);
						modify = true;
					}
					if (modify) {
						// If person1 already has the same pair, in either order and with the same
						// type, the rewritten relationship is not saved, which avoids a duplicate.
						for (DomRelationship rel1 : rels1) {
							if (((Objects.equals(rel1.getPerson1Id(), rel2.getPerson1Id()) && Objects.equals(rel1.getPerson2Id(), rel2.getPerson2Id()))||(Objects.equals(rel1.getPerson1Id(), rel2.getPerson2Id()) && Objects.equals(rel1.getPerson2Id(), rel2.getPerson1Id()))) &&
									Objects.equals(rel1.getTypeId(), rel2.getTypeId())) {
								modify = false;
								break;
							}
						}
						if (modify) {
							MRelationship.instance().set(connection, rel2, false);
						}
						// The old person2 relationship is ended in its original orientation. In the
						// example above, p2 (9) equals the new person2Id, so end(7, 9) is called.
						if (p2.equals(rel2.getPerson2Id()))
							MRelationship.instance().end(connection, p1, p2, false);
						else
							MRelationship.instance().end(connection, p2, p1, false);
					}
				}
				// Address reassignment is skipped when person2 has no addresses, but congregation
				// links are moved unconditionally.
				List<DomPersonAddress> addr = MPerson.getPersonAddresses(connection, personId2);
				if (addr.size() > 0) {
					MPersonAddress.instance().changePerson(connection, personId2, personId1, false);
				}
				MPerson.instance().alterPersonCongregations(connection, personId2, personId1, false);
				// person2 is deleted before person1 is saved, and the commit follows only if both
				// succeed. Any SQLException or ObjectNotFound skips the commit and becomes a single
				// infrastructure failure.
				MPerson.instance().delete(connection, personId2, false);
				MPerson.instance().modify(connection, person1, false, true);
				connection.commit();
				return ServiceResult.success(null);
			} catch (SQLException | ObjectNotFound e) {
				// A failed step undoes the earlier ones before the connection is closed.
				connection.rollback();
				throw e;
			}
		} catch (SQLException | ObjectNotFound e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to merge persons.", e));
		}
	}
}
