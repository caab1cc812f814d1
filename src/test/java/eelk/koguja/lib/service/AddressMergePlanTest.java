/*
 * Tests how AddressMergePlan picks the address to keep from a selection of duplicates.
 */
package eelk.koguja.lib.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.model.DomDuplicateAddress;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class AddressMergePlanTest {

	private static DomDuplicateAddress address(int id, int dupGroup, long persons, boolean modifiable) {
		DomDuplicateAddress a = new DomDuplicateAddress();
		a.setId(id);
		a.setDupGroup(dupGroup);
		a.setPersonsCount(persons);
		a.setModifiable(modifiable);
		return a;
	}

	@Test
	void keepsTheValidAddressWithMostPersons() {
		// a and b share group 3 and are locked; c is modifiable but in no group, so nothing locked
		// can merge into c although it has the most persons. a and b both accept everything, and b
		// has more persons than a.
		DomDuplicateAddress a = address(1, 3, 2, false);
		DomDuplicateAddress b = address(2, 3, 7, false);
		DomDuplicateAddress c = address(3, 0, 50, true);

		Optional<AddressMergePlan> plan = AddressMergePlan.of(List.of(a, b, c));

		assertTrue(plan.isPresent());
		assertEquals(2, plan.get().getKeep().getId());
		assertEquals(List.of(a, c), plan.get().getRemove());
	}

	@Test
	void isEmptyWhenNoAddressCanTakeTheOthers() {
		// Group 0 means "no group", so two locked addresses in group 0 cannot be merged.
		assertFalse(AddressMergePlan.of(List.of(address(1, 0, 1, false), address(2, 0, 2, false))).isPresent());
	}

	@Test
	void isEmptyForFewerThanTwoAddresses() {
		assertFalse(AddressMergePlan.of(null).isPresent());
		assertFalse(AddressMergePlan.of(Collections.emptyList()).isPresent());
		assertFalse(AddressMergePlan.of(List.of(address(1, 3, 5, true))).isPresent());
	}
}
