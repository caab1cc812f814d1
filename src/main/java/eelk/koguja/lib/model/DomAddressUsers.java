/*
 * Tallies who uses one address: persons living there are kept as objects in a mutable list, while
 * other users and deleted users are only counted. Callers fill the list through getPersons(),
 * raise the counts with addOther and addDeleted, then read getTotal.
 */
package eelk.koguja.lib.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents persons using an edited address.
 *
 */
public class DomAddressUsers
  {
	/**
	 * Id of the edited address.
	 */
	private final int addressId;
	/**
	 * Persons living currently on edited address.
	 */
	private final List<DomPerson> persons = new ArrayList<DomPerson>();

	/**
	 * Count of persons using edited address but not living on it.
	 */
	private int otherCount;
	/**
	 * Count of persons deleted from application, who used edited address.
	 */
	private int deletedCount;

	/**
	 * Creates a new address users object for given address id.
	 */
	public DomAddressUsers(int addressId)
	  {
		this.addressId = addressId;
	  }

	public int getAddressId()
	  {
		return addressId;
	  }

	public List<DomPerson> getPersons()
	  {
		// Returns the field itself rather than a copy, so adding to this list raises getTotal.
		return persons;
	  }

	public int getOtherCount()
	  {
		return otherCount;
	  }

	public void addOther()
	  {
		otherCount++;
	  }

	public int getDeletedCount()
	  {
		return deletedCount;
	  }

	public void addDeleted()
	  {
		deletedCount++;
	  }

	/**
	 * Get total of all persons using edited address.
	 */
	public int getTotal()
	  {
		return persons.size() + otherCount + deletedCount;
	  }

  }
