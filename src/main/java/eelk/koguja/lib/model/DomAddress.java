/*
 * A postal address with a phone number and a comment. Two addresses are equal when the id and all
 * eight fields match; toString gives the non-empty parts as one line.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomAddress extends BusinessObject {
	private String country;

	private String county;

	private String city;

	private String street;

	private String house;

	private String postcode;

	private String phone;

	private String comment;

	public DomAddress() {
	}

	public DomAddress(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	public DomAddress(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		country = getString(rs, cols, "country");
		county = getString(rs, cols, "county");
		city = getString(rs, cols, "city");
		street = getString(rs, cols, "street");
		house = getString(rs, cols, "house");
		postcode = getString(rs, cols, "postcode");
		phone = getString(rs, cols, "phone");
		comment = getString(rs, cols, "comment");
	}

	public DomAddress(DomAddress source) {
		super(source);
		country = source.country;
		county = source.county;
		city = source.city;
		street = source.street;
		house = source.house;
		postcode = source.postcode;
		phone = source.phone;
		comment = source.comment;
	}

	/**
	 * BusinessObject.equals compares the class and the id.
	 */
	@Override
	public boolean equals(Object o) {
		return super.equals(o) && o instanceof DomAddress a
				&& Util.equals(country, a.country)
				&& Util.equals(county, a.county)
				&& Util.equals(city, a.city)
				&& Util.equals(street, a.street)
				&& Util.equals(house, a.house)
				&& Util.equals(postcode, a.postcode)
				&& Util.equals(phone, a.phone)
				&& Util.equals(comment, a.comment);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getId(), country, county, city, street, house, postcode, phone, comment);
	}

	/**
	 * "street house, postcode city, county, country", leaving out empty values and the separators
	 * they would need.
	 */
	@Override
	public String toString() {
		return Stream.of(Stream.of(street, house), Stream.of(postcode, city), Stream.of(county), Stream.of(country))
				.map(part -> part.filter(s -> s != null && !s.isEmpty()).collect(Collectors.joining(" ")))
				.filter(s -> !s.isEmpty())
				.collect(Collectors.joining(", "));
	}
}
