/*
 * Holds one row of person search output as display strings. It is filled either from a person with
 * an optional address, or from a result-set row whose first twelve columns follow baseFieldList in
 * order; fromResultSet reads a whole result set into a list. MPerson.getAge derives the age from
 * the birth and death dates.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Result class for person queries.
 */
public class PersonResult extends Result
{

	public String lastName;

	public String firstName;

	public String street;

	public String house;

	public String postCode;

	public String city;

	public String county;

	public String birthDate;

	public String age;

	public String congregationName;

	public PersonResult()
	  {
		super();
	  }

	public PersonResult(DomPerson person, DomAddress address)
	  {
		super();
		setId(person.getId());
		this.lastName = person.getLastName();
		this.firstName = person.getFirstName();
		this.age = MPerson.getAge(person);
		this.birthDate = person.getBirthDate() != null ? person.getBirthDate().toString() : null;
		// Without an address, every location field stays null.
		if (address == null)
		  {
			street = null;
			house = null;
			this.postCode = null;
			this.city = null;
			this.county = null;
		  }
		else
		  {
			this.street = address.getStreet();
			this.house = address.getHouse();
			this.postCode = address.getPostcode();
			this.city = address.getCity();
			this.county = address.getCounty();
		  }
	  }

	public PersonResult(ResultSet rs) throws SQLException
	  {
		super(rs);
		// Columns are read by position, so the query must select the fields exactly in
		// baseFieldList order.
		setId(rs.getInt(1));
		this.lastName = rs.getString(2);
		this.firstName = rs.getString(3);
		this.street = rs.getString(4);
		this.house = rs.getString(5);
		this.postCode = rs.getString(6);
		this.city = rs.getString(7);
		this.county = rs.getString(8);
		this.birthDate = Util.dateToStr(rs.getDate(9));
		// A temporary person carries the four date columns 9 to 12, so the age comes from the same
		// getAge call as in the other constructor.
		DomPerson tempPerson = new DomPerson();
		tempPerson.setBirthDate(rs.getDate(9));
		tempPerson.setBirthDateFuzzyEnd(rs.getDate(10));
		tempPerson.setDeathDate(rs.getDate(11));
		tempPerson.setDeathDateFuzzyEnd(rs.getDate(12));
		this.age = MPerson.getAge(tempPerson);
		// The caught exception leaves congregationName null, which lets rows selected with
		// baseFieldList use this constructor too.
		try 
			{ 
			// column may be missing from the result set
			this.congregationName = rs.getString("congregation_name"); 
			} 
		catch (SQLException e) 
			{

			}
	  }

	public static String baseFieldList()
	  {
		// no congregation
		return "id, lastname, firstname, street, house, postcode, city, county, birthdate, birthdate_fuzzy_end, deathdate, deathdate_fuzzy_end";
	  }

	public static String fieldList()
	  {
		return baseFieldList() + ", congregation_name";
	  }

	public static List<PersonResult> fromResultSet(ResultSet rs) throws SQLException
	  {
		List<PersonResult> list = new ArrayList<PersonResult>();
		// Reads the cursor from its current position to the end; an empty result set gives an
		// empty list.
		while (rs.next())
			list.add(new PersonResult(rs));
		return list;
	  }

}
