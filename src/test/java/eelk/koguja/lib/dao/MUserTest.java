/*
 * Users and their congregation rights through MUser.
 */
package eelk.koguja.lib.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomUser;
import eelk.koguja.lib.model.DomUserCongregation;
import eelk.koguja.lib.service.LoginService;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MUserTest {

	@Test
	void listsUsersTheirRightsAndPersons() throws SQLException {
		TestDb.loginAdmin();
		// containsAll rather than equality, since rows from other tests may add further users.
		List<String> names = MUser.instance().listMyUsers().stream().map(DomUser::getUsername).collect(Collectors.toList());
		assertTrue(names.containsAll(List.of(TestDb.ADMIN, TestDb.CLERK)));

		// The prepared data gives user 2 rights in exactly two congregations, with all three
		// rights in congregation 1.
		List<DomUserCongregation> rights = MUser.listUserCongregations(2);
		assertEquals(2, rights.size());
		DomUserCongregation first = rights.stream().filter(r -> r.getCongregationId() == 1).findFirst().orElseThrow();
		assertTrue(first.isReadAccess() && first.isWriteAccess() && first.isAdminAccess());

		// In the prepared data, Mari alone of congregation 1's users matches 'ar'.
		List<DomPerson> persons = MUser.congregationUsers(1, "ar", "");
		assertEquals(List.of("Mari"), persons.stream().map(DomPerson::getFirstName).collect(Collectors.toList()));
		assertEquals("Jaan", MUser.congregationUsers(null, "aa", null).get(0).getFirstName());

		assertEquals(TestDb.ADMIN, MUser.instance().getCurrent().getUsername());
		// getByPersonId finds the clerk through its person, and gives null for a person with no
		// user.
		assertEquals(TestDb.CLERK, MUser.instance().getByPersonId(2).getUsername());
		assertNull(MUser.instance().getByPersonId(12345));
	}

	@Test
	void setUserCongKeepsTheHighestRight() throws SQLException {
		TestDb.loginAdmin();
		DomUserCongregation right = new DomUserCongregation();
		right.setUserId(2);
		right.setCongregationId(3);
		right.setReadAccess(true);
		// Read and write without admin. The stored row keeps write and shows no admin right.
		right.setWriteAccess(true);
		MUser.setUserCong(List.of(right));
		DomUserCongregation stored = MUser.listUserCongregations(2).stream()
				.filter(r -> r.getCongregationId() == 3).findFirst().orElseThrow();
		assertTrue(stored.isWriteAccess() && !stored.isAdminAccess());

		right.setReadAccess(false);
		right.setWriteAccess(false);
		MUser.setUserCong(List.of(right));
		// Clearing both rights removes the congregation 3 row altogether.
		assertTrue(MUser.listUserCongregations(2).stream().noneMatch(r -> r.getCongregationId() == 3));

		// An entry that fails undoes the whole batch, and the caller is told.
		DomUserCongregation unknown = new DomUserCongregation();
		unknown.setUserId(2);
		unknown.setCongregationId(99999);
		unknown.setReadAccess(true);
		right.setReadAccess(true);
		// The second entry names a congregation that does not exist, so the call throws, and the
		// valid first entry is rolled back with it, as the next line checks.
		assertThrows(SQLException.class, () -> MUser.setUserCong(List.of(right, unknown)));
		assertTrue(MUser.listUserCongregations(2).stream().noneMatch(r -> r.getCongregationId() == 3));
	}

	@Test
	void createModifyAndDeleteALoginUser() throws Exception {
		TestDb.loginAdmin();
		// A name unique to this run, since each created user is a real database login.
		String name = "koguja_user_" + System.nanoTime();
		DomUser user = new DomUser();
		user.setUsername(name);
		user.setPassword("first");
		user.setCongregationId(1);
		int id = MUser.instance().create(user, true);
		assertTrue(new LoginService().login(TestDb.configuration(), name, "first").isSuccess());
		// The login with LoginService has made the new user the current one, so getCurrent returns
		// the created id.
		assertEquals(id, MUser.instance().getCurrent().getId());

		user.setId(id);
		user.setPersonId(2);
		user.setPassword("second");
		// The admin logs in again, because the session now belongs to the new user.
		TestDb.loginAdmin();
		MUser.instance().modify(user, true);
		assertTrue(new LoginService().login(TestDb.configuration(), name, "second").isSuccess());
		// The second login, with the new password, shows that modify also stored the person id.
		assertEquals(2, MUser.instance().getCurrent().getPersonId());

		TestDb.loginAdmin();
		MUser.instance().delete(id);
		// Deleting the user also removes its login, so the last password no longer works.
		assertTrue(new LoginService().login(TestDb.configuration(), name, "second").isFailure());
	}
}
