/*
 * A person with names, personal code, birth and death data (each date with an optional fuzzy end),
 * contact data and the church book reference. Equal to another person with the same id.
 */
package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * equals is not overridden, so a copy made with the copy constructor and then edited still equals
 * its source. To find changes, compare the fields one by one.
 */
@Getter
@Setter
public class DomPerson extends BusinessObject {
	private String firstName;

	private String lastName;

	private String maidenName;

	private String code;

	/**
	 * Integer codes read from the row; null when unset. No mapping of the codes is done here.
	 */
	private Integer sex;

	private Integer maritalStatus;

	private String birthPlace;

	private Date birthDate;

	/**
	 * Read from birthdate_fuzzy_end and paired with birthDate; deathDateFuzzyEnd is paired with
	 * deathDate in the same way.
	 */
	private Date birthDateFuzzyEnd;

	private Date deathDate;

	private Date deathDateFuzzyEnd;

	private String membercard;

	private String profession;

	private String email;

	private String link;

	private String phone;

	private Integer nationalityId;

	private Integer religionId;

	private String comment;

	private String book;

	private String page;

	public DomPerson() {
	}

	public DomPerson(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	/**
	 * Most word-joined columns have no underscore (firstname, birthdate, maidenname), unlike
	 * marital_status, the fuzzy ends and the _id columns. A column whose name differs from these
	 * only leaves its field null and raises no error.
	 */
	public DomPerson(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		firstName = getString(rs, cols, "firstname");
		lastName = getString(rs, cols, "lastname");
		maidenName = getString(rs, cols, "maidenname");
		code = getString(rs, cols, "code");
		sex = getInteger(rs, cols, "sex");
		maritalStatus = getInteger(rs, cols, "marital_status");
		birthPlace = getString(rs, cols, "birthplace");
		birthDate = getDate(rs, cols, "birthdate");
		birthDateFuzzyEnd = getDate(rs, cols, "birthdate_fuzzy_end");
		deathDate = getDate(rs, cols, "deathdate");
		deathDateFuzzyEnd = getDate(rs, cols, "deathdate_fuzzy_end");
		membercard = getString(rs, cols, "membercard");
		profession = getString(rs, cols, "profession");
		email = getString(rs, cols, "email");
		link = getString(rs, cols, "link");
		phone = getString(rs, cols, "phone");
		nationalityId = getInteger(rs, cols, "nationality_id");
		religionId = getInteger(rs, cols, "religion_id");
		comment = getString(rs, cols, "comment");
		book = getString(rs, cols, "book");
		page = getString(rs, cols, "page");
	}

	/**
	 * The Date fields are shared with the source, not duplicated. java.sql.Date is mutable, so
	 * changing one in place through the copy also changes the source.
	 */
	public DomPerson(DomPerson source) {
		// Copies the id as well, so the copy keeps the source's identity and stays equal to it.
		super(source);
		firstName = source.firstName;
		lastName = source.lastName;
		maidenName = source.maidenName;
		code = source.code;
		sex = source.sex;
		maritalStatus = source.maritalStatus;
		birthPlace = source.birthPlace;
		birthDate = source.birthDate;
		birthDateFuzzyEnd = source.birthDateFuzzyEnd;
		deathDate = source.deathDate;
		deathDateFuzzyEnd = source.deathDateFuzzyEnd;
		membercard = source.membercard;
		profession = source.profession;
		email = source.email;
		link = source.link;
		phone = source.phone;
		nationalityId = source.nationalityId;
		religionId = source.religionId;
		comment = source.comment;
		book = source.book;
		page = source.page;
	}
}
