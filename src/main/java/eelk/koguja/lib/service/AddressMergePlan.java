/*
 * Picks one address to keep from a user's selection and lists the rest to be merged into it.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.model.DomDuplicateAddress;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class AddressMergePlan {
	
	private final DomDuplicateAddress keep;
	private final List<DomDuplicateAddress> remove;

	private AddressMergePlan(DomDuplicateAddress keep, List<DomDuplicateAddress> remove) {
		this.keep = keep;
		this.remove = remove;
	}

	/**
	 * Empty when fewer than two addresses are given or when no candidate accepts all the others;
	 * among valid keepers the one with the most persons wins, and ties go to the earlier one in
	 * the list.
	 */
	public static Optional<AddressMergePlan> of(List<DomDuplicateAddress> selected) {
		if (selected == null || selected.size() < 2)
			return Optional.empty();

		return selected.stream()
				.filter(candidate -> selected.stream()
						.allMatch(other -> other.getId() == candidate.getId() || canMergeInto(candidate, other)))
				.max(Comparator.comparingLong(DomDuplicateAddress::getPersonsCount))
				.map(keep -> new AddressMergePlan(
						keep,
						selected.stream()
								.filter(address -> address.getId() != keep.getId())
								.collect(Collectors.toList())));
	}

	/**
	 * Example: keep and remove both in group 3 may merge even if remove is not modifiable, while a
	 * group of 0 never counts as shared.
	 */
	static boolean canMergeInto(DomDuplicateAddress keep, DomDuplicateAddress remove) {
		boolean sameAddress = keep.getDupGroup() > 0 && keep.getDupGroup() == remove.getDupGroup();
		return sameAddress || remove.isModifiable();
	}

	public DomDuplicateAddress getKeep() {
		return keep;
	}

	public List<DomDuplicateAddress> getRemove() {
		return remove;
	}

}
