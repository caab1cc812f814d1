/*
 * Tests MRelationship's set, get, list and end against the test database.
 */
package eelk.koguja.lib.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.model.DomRelationship;
import eelk.koguja.lib.service.ServiceConnections;
import eelk.koguja.lib.service.SessionService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class MRelationshipTest {

	private static int person() throws Exception {
		// Inserts and commits a person on a session data-source connection, so each relationship
		// can link two real person ids.
		try (Connection c = ServiceConnections.openSessionDataSourceConnection();
				PreparedStatement ps = c.prepareStatement(
						"INSERT INTO persons (firstname, lastname) VALUES ('Suhe', 'Test') RETURNING id");
				ResultSet rs = ps.executeQuery()) {
			rs.next();
			int id = rs.getInt(1);
			c.commit();
			return id;
		}
	}

	private static DomRelationship relationship(int p1, int p2, int type, String comment) {
		DomRelationship r = new DomRelationship();
		r.setPerson1Id(p1);
		r.setPerson2Id(p2);
		r.setTypeId(type);
		r.setComment(comment);
		return r;
	}

	@Test
	void setGetListAndEnd() throws Exception {
		// Logged in as the clerk in congregation 1, not as the admin.
		TestDb.login(TestDb.CLERK, TestDb.CLERK_PASSWORD, 1);
		int parent = person(), child = person();
		MRelationship.instance().set(relationship(parent, child, 3, "sugulane"));
		// A second set of the same pair changes the active relationship instead of adding one.
		MRelationship.instance().set(relationship(parent, child, 2, "ema"));

		// get looks the pair up in the order given. (parent, child) finds the updated
		// relationship, and (child, parent) gives null below.
		DomRelationship r = MRelationship.instance().get(parent, child);
		assertEquals(2, r.getTypeId());
		assertEquals("ema", r.getComment());
		// The child lists the relationship even though it is the second person of the pair.
		assertEquals(1, MRelationship.listMyRelationships(child).size());
		assertNull(MRelationship.instance().get(child, parent));

		// Ending works on the pair in the given order only.
		MRelationship.instance().end(child, parent);
		// Ending the reversed pair changed nothing, so the parent still lists the one
		// relationship.
		assertEquals(1, MRelationship.listMyRelationships(parent).size());
		MRelationship.instance().end(parent, child);
		assertNull(MRelationship.instance().get(parent, child));
		// Once ended, the relationship is gone from get and from the child's list alike.
		assertTrue(MRelationship.listMyRelationships(child).isEmpty());
	}

	@Test
	void writesWithNoCongregationChosen() throws Exception {
		// Clears the congregation in the session and in Configuration, so set, create and end all
		// run with none chosen.
		new SessionService().setCongregation(TestDb.loginAdmin(), null);
		int one = person(), two = person(), three = person();
		MRelationship.instance().set(relationship(one, two, 1, null));
		MRelationship.instance().create(relationship(one, three, 1, null), true);
		// Both set and create have written a row, and person one lists both.
		assertEquals(2, MRelationship.listMyRelationships(one).size());
		MRelationship.instance().end(one, two);
		assertNull(MRelationship.instance().get(one, two));
	}
}
