/*
 * Tests baptism editing through BaptismEditService against the test database: the transactional
 * save with participants, godparents and godparent relationships, and the lookups around it.
 */
package eelk.koguja.lib.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.dao.MRelationship;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomRelationship;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each test logs in as admin and creates its own persons with unique first names, so lookups by
 * name find only rows the test made.
 */
class BaptismEditServiceTest {
	private final BaptismEditService service = new BaptismEditService();

	@BeforeEach
	void login() {
		TestDb.loginAdmin();
	}

	/** A new person with a unique first name. */
	static DomPerson person(String lastName, Date birthDate) throws Exception {
		// System.nanoTime in the first name keeps names apart across calls, which matters when
		// loadBaptismForPerson matches by name.
		DomPerson p = new DomPerson();
		p.setFirstName("P" + System.nanoTime());
		p.setLastName(lastName);
		p.setBirthDate(birthDate);
		try (Connection c = ServiceConnections.openSessionDataSourceConnection();
				PreparedStatement ps = c.prepareStatement(
						"INSERT INTO persons (firstname, lastname, sex, birthdate) VALUES (?, ?, 0, ?) RETURNING id")) {
			ps.setString(1, p.getFirstName());
			ps.setString(2, lastName);
			ps.setDate(3, birthDate);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				p.setId(rs.getInt(1));
			}
			// Committed so that the service, which opens its own connections, finds the person.
			c.commit();
		}
		return p;
	}

	private static DomParticipant participant(DomPerson p, int role) {
		DomParticipant part = new DomParticipant();
		part.setPersonId(p.getId());
		part.setRoleId(role);
		return part;
	}

	private int create(int congregationId, DomPerson child, Date eventDate) {
		// loadBaptism(null) gives an unsaved record with id -1. It is filled in and saved with no
		// participants or godparents, and the true flag asks for a create.
		DomBaptism b = service.loadBaptism(null).getValue();
		b.setCongregationId(congregationId);
		b.setPersonId(child.getId());
		b.setEventDate(eventDate);
		ServiceResult<Integer> id = service.save(b, new ArrayList<>(), new ArrayList<>(), true);
		assertTrue(id.isSuccess());
		return id.getValue();
	}

	private static List<Integer> godParentLinks(DomPerson child) throws Exception {
		// Returns the sorted person1 ids of type-4 relationships in which the child is person2.
		// Links the other way round are not counted.
		return MRelationship.listMyRelationships(child.getId()).stream()
				.filter(r -> r.getTypeId() == 4 && r.getPerson2Id() == child.getId())
				.map(DomRelationship::getPerson1Id).sorted().collect(Collectors.toList());
	}

	@Test
	void saveCreatesAndEditsParticipantsGodparentsAndRelationships() throws Exception {
		Date day = Date.valueOf("2021-06-13");
		DomPerson child = person("Laps", Date.valueOf("2021-01-02"));
		DomPerson g1 = person("V", null), g2 = person("V", null), g3 = person("V", null);
		DomPerson p1 = person("O", null), p2 = person("O", null), p3 = person("O", null);

		DomBaptism b = new DomBaptism();
		b.setCongregationId(1);
		b.setPersonId(child.getId());
		b.setEventDate(day);
		// The baptized person among the godparents gets no relationship to themself.
		ServiceResult<Integer> created = service.save(b, List.of(participant(p1, 1), participant(p2, 2)),
				List.of(g1, child), true);
		// Both godparents are stored, the child included, but only g1 gets a relationship.
		assertTrue(created.isSuccess());
		int id = created.getValue();
		assertEquals(2, service.listParticipants(id).getValue().size());
		assertEquals(2, service.listGodParents(id).getValue().size());
		assertEquals(List.of(g1.getId()), godParentLinks(child));

		// Edit: p2 removed, p1's role changed, p3 added; godparents g1, g2 and g3, where g3
		// already has a godparent link the other way round, so only g2 gets a new one.
		DomRelationship reverse = new DomRelationship();
		reverse.setPerson1Id(child.getId());
		reverse.setPerson2Id(g3.getId());
		reverse.setTypeId(4);
		MRelationship.instance().set(reverse);
		// Only p1 is carried over, with its role set to 3. Leaving p2 out of the list makes the
		// save remove it, and p3 is new with role 1.
		List<DomParticipant> parts = new ArrayList<>();
		for (DomParticipant part : service.listParticipants(id).getValue()) {
			if (part.getPersonId() == p1.getId()) {
				part.setRoleId(3);
				parts.add(part);
			}
		}
		parts.add(participant(p3, 1));
		DomBaptism edit = service.loadBaptism(id).getValue();
		// false saves over the loaded record, and the godparent list given here replaces the
		// earlier one.
		assertTrue(service.save(edit, parts, List.of(g1, g2, g3), false).isSuccess());

		List<DomParticipant> stored = service.listParticipants(id).getValue();
		// Participants are compared as sorted "personId:role" strings, so the order the service
		// returns does not matter.
		assertEquals(List.of(p1.getId() + ":3", p3.getId() + ":1"), stored.stream()
				.map(p -> p.getPersonId() + ":" + p.getRoleId()).sorted().collect(Collectors.toList()));
		assertEquals(3, service.listGodParents(id).getValue().size());
		// g1 keeps its one link, g2 gets a new one and g3 gets none, so the list is g1 then g2.
		assertEquals(List.of(g1.getId(), g2.getId()), godParentLinks(child));
	}

	@Test
	void loadsNewRecordAndReportsMissingOne() {
		ServiceResult<DomBaptism> empty = service.loadBaptism(null);
		assertTrue(empty.isSuccess());
		assertEquals(-1, empty.getValue().getId());
		// An id that no saved record uses yields NOT_FOUND rather than an empty record.
		assertEquals(ServiceErrorType.NOT_FOUND, service.loadBaptism(Integer.MAX_VALUE).getError().getType());
	}

	@Test
	void documentNumberGrowsPerCongregation() throws Exception {
		// The next number is kept per congregation. If it is 5 for congregation 3, the new record
		// gets "5" and the next number becomes "6", while congregation 2 keeps its own.
		int next3 = Integer.parseInt(service.getNextDocumentNumber(3).getValue());
		String next2 = service.getNextDocumentNumber(2).getValue();
		int id = create(3, person("Number", null), Date.valueOf("2022-01-01"));
		assertEquals(String.valueOf(next3), service.loadBaptism(id).getValue().getDocumentNumber());
		assertEquals(String.valueOf(next3 + 1), service.getNextDocumentNumber(3).getValue());
		assertEquals(next2, service.getNextDocumentNumber(2).getValue());
	}

	@Test
	void lookupsForPersonAndDirtyCopy() throws Exception {
		Date day = Date.valueOf("2019-03-03");
		DomPerson child = person("Otsitav", Date.valueOf("2018-12-24"));
		assertFalse(service.hasBaptismForPerson(child.getId()).getValue());
		int id = create(1, child, day);
		assertTrue(service.hasBaptismForPerson(child.getId()).getValue());

		DomBaptism copy = service.loadBaptism(id).getValue();
		// isDirty compares the copy with the stored row. Right after loading it is clean; after
		// another save changes the comment, it is dirty.
		assertFalse(service.isDirty(copy).getValue());
		DomBaptism later = service.loadBaptism(id).getValue();
		later.setComment("changed");
		assertTrue(service.save(later, new ArrayList<>(), new ArrayList<>(), false).isSuccess());
		assertTrue(service.isDirty(copy).getValue());

		// Only a record without a person link is found by date, names and birth date.
		assertNull(service.loadBaptismForPerson(day, child).getValue());
		try (Connection c = ServiceConnections.openSessionDataSourceConnection();
				PreparedStatement ps = c.prepareStatement("UPDATE baptisms SET person_id = NULL WHERE id = ?")) {
			ps.setInt(1, id);
			ps.executeUpdate();
			c.commit();
		}
		assertEquals(id, service.loadBaptismForPerson(day, child).getValue().getId());
		// A birth date one day later than the stored one no longer matches.
		child.setBirthDate(Date.valueOf("2018-12-25"));
		assertNull(service.loadBaptismForPerson(day, child).getValue());
	}

	@Test
	void deleteHidesTheRecord() throws Exception {
		int id = create(1, person("Kustutatav", null), Date.valueOf("2020-02-02"));
		assertTrue(service.deleteBaptism(id).isSuccess());
		// A deleted baptism loads as NOT_FOUND, like one that never existed.
		assertEquals(ServiceErrorType.NOT_FOUND, service.loadBaptism(id).getError().getType());
	}
}
