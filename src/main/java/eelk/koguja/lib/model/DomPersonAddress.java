/*
 * Links a person to an address for a validity period in which a null bound means open-ended. The
 * address id has no field of its own: it is the id of the embedded address object, so getAddressId
 * and setAddressId both go through that object. Instances are built from a person id, from a full
 * result-set row, from a row limited to a known column set, or as a copy.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Util;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Address of a person with its validity period.
 *
 */
@Getter
@Setter
public class DomPersonAddress extends BusinessObject
  {

	public static final String PERSON_ID = "person_id";

	public static final String ADDRESS_ID = "address_id";

	public static final String VALID_FROM = "valid_from";

	public static final String VALID_TO = "valid_to";

	private Integer personId;

	private DomAddress address;

	/**
	 * Valid from date; null for open start.
	 */
	private Date validFrom;

	/**
	 * Valid to date; null for open end.
	 */
	private Date validTo;

	/**
	 * Flag whether the address has been changed.
	 */
	private boolean addressChanged;

	/**
	 * Flag whether the validity period is saved for all persons on the same address instead of
	 * the current person only.
	 */
	private boolean validityForAll;

	public DomPersonAddress(Integer personId)
	  {
		setPersonId(personId);
	  }

	public DomPersonAddress(Integer personId, DomAddress address)
	  {
		this(personId);
		setAddress(address);
	  }

	/**
	 * getObject is checked first because getInt turns SQL NULL into 0; a NULL address_id clears
	 * the address through setAddressId.
	 */
	public DomPersonAddress(ResultSet rs) throws SQLException
	  {
		super(rs);
		setAddress(new DomAddress(rs));
		setAddressId(rs.getObject(ADDRESS_ID) == null ? null : rs.getInt(ADDRESS_ID));
		setPersonId(rs.getObject(PERSON_ID) == null ? null : rs.getInt(PERSON_ID));
		setValidFrom(rs.getDate(VALID_FROM));
		setValidTo(rs.getDate(VALID_TO));
	  }

	public DomPersonAddress(ResultSet rs, Set<String> cols) throws SQLException
	  {
		super(rs, cols);
		if (cols.contains(VALID_FROM))
			setValidFrom(rs.getDate(VALID_FROM));
		if (cols.contains(VALID_TO))
			setValidTo(rs.getDate(VALID_TO));
		setAddress(new DomAddress(rs, cols));
		// This runs after the address is built from the row, since setAddressId writes into that
		// object or, when the column is absent, drops it.
		if (cols.contains(ADDRESS_ID))
			setAddressId(rs.getObject(ADDRESS_ID) == null ? null : rs.getInt(ADDRESS_ID));
		else
			setAddressId(null);
		if (cols.contains(PERSON_ID))
			setPersonId(rs.getObject(PERSON_ID) == null ? null : rs.getInt(PERSON_ID));
		if (cols.contains(VALID_FROM))
			setValidFrom(rs.getDate(VALID_FROM));
		if (cols.contains(VALID_TO))
			setValidTo(rs.getDate(VALID_TO));
	  }

	/**
	 * Dates are cloned because java.sql.Date is mutable, and the address is passed to new
	 * DomAddress rather than shared.
	 */
	public DomPersonAddress(DomPersonAddress personAddress)
	  {
		super(personAddress);
		if (personAddress.getValidFrom() != null)
			setValidFrom((Date) personAddress.getValidFrom().clone());
		else
			setValidFrom(null);
		if (personAddress.getValidTo() != null)
			setValidTo((Date) personAddress.getValidTo().clone());
		else
			setValidTo(null);
		if (personAddress.getAddress() != null)
			setAddress(new DomAddress(personAddress.getAddress()));
		else
			setAddress(null);
		// The id is copied after the address so that it lands on the new address object.
		if (personAddress.getAddressId() != null)
			setAddressId(personAddress.getAddressId());
		else
			setAddressId(null);
		if (personAddress.getPersonId() != null)
			setPersonId(personAddress.getPersonId());
		else
			setPersonId(null);
		setAddressChanged(personAddress.isAddressChanged());
		setValidityForAll(personAddress.isValidityForAll());
	  }

	@Override
	public boolean equals(Object o)
	  {
		if (o == null)
			return false;
	    if (!(o instanceof DomPersonAddress personAddress))
	    	return false;
	    // The two flags are not compared, so a copy that differs only in them still equals its
	    // source.
	    return super.equals(o) &&
	    		Util.equals(getValidFrom(), personAddress.getValidFrom()) && 
	    		Util.equals(getValidTo(), personAddress.getValidTo()) &&	    		
	    		Util.equals(getAddress(), personAddress.getAddress()) &&
	    		Util.equals(getAddressId(), personAddress.getAddressId()) &&
	    		Util.equals(getPersonId(), personAddress.getPersonId());
	  }

	@Override
	public String toString()
	  {
		// Open bounds print as '...', giving text such as 'address [ from ] - [ ... ]' for a
		// period with no end.
		return (getAddress() == null ? "" : getAddress().toString()) 
				+ " " + "[ " +
				(getValidFrom() == null ? "..." : Util.dateToStr(getValidFrom())) +
				" ]" + 
				" - " + 
				"[ " + 
				(getValidTo() == null ? "..." : Util.dateToStr(getValidTo())) +
				" ]";
	  }

	/**
	 * Compares only the period bounds and ignores the address; a null argument never counts as
	 * equal.
	 */
	public boolean hasEqualValidityPeriod(DomPersonAddress address)
	  {
		if (address == null)
			return false;
		else
			return Util.compare(getValidFrom(), address.getValidFrom()) == 0 && Util.compare(getValidTo(), address.getValidTo()) == 0;
	  }

	public Integer getAddressId()
	  {
		return address == null ? null : address.getId();
	  }

	public void setAddressId(Integer value)
	  {
		// Null discards the whole address; otherwise an empty address is created if none exists,
		// and only its id is changed.
		if (value == null)
			address = null;
		else
		  {
			if (address == null)
				address = new DomAddress();
			address.setId(value);
		  }
	  }

  }
