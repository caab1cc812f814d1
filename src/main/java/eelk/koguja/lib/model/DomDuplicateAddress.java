/*
 * Extends an address with data for the duplicate search: a group number for addresses placed
 * together, how many persons use the address, and whether it may be modified.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Wrapper class around {@link DomAddress} which provides additional needed attributes for finding
 * duplicated addresses.
 *
 */
public class DomDuplicateAddress extends DomAddress
  {
	private int dupGroup;

	private long personsCount;

	private boolean modifiable;

	public DomDuplicateAddress()
	  {

	  }

	public DomDuplicateAddress(ResultSet rs) throws SQLException
	  {
		// The superclass reads the address columns first; the three extra values then come from
		// the dup_group, persons_count and can_modify columns of the same row.
		super(rs);
		dupGroup = rs.getInt("dup_group");
		personsCount = rs.getLong("persons_count");
		modifiable = rs.getBoolean("can_modify");
	  }

	public int getDupGroup()
	  {
		return dupGroup;
	  }

	public void setDupGroup(int dupGroup)
	  {
		this.dupGroup = dupGroup;
	  }

	public long getPersonsCount()
	  {
		return personsCount;
	  }

	public void setPersonsCount(long personsCount)
	  {
		this.personsCount = personsCount;
	  }

	public boolean isModifiable()
	  {
		return modifiable;
	  }

	public void setModifiable(boolean modifiable)
	  {
		this.modifiable = modifiable;
	  }
  }
