/*
 * Static helpers shared by the model, dao and search classes: classpath lookup, column-name sets,
 * null-safe comparison, date text and the conversions of user input into SQL values.
 */
package eelk.koguja.lib.util;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class Util {
	private static final String DATE_FORMAT = "dd.MM.yyyy";

	private Util() {
	}

	public static URL getResource(String classpathName) {
		return Util.class.getClassLoader().getResource(classpathName);
	}

	/**
	 * Keeps the given order, so a set built for a SELECT list names its columns as written.
	 */
	public static Set<String> createStringSet(String... values) {
		return new LinkedHashSet<>(Arrays.asList(values));
	}

	public static String setToStr(Set<String> values) {
		return String.join(", ", values);
	}

	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	/**
	 * A null date sorts before any other date; two nulls are equal.
	 */
	public static int compare(Date a, Date b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		return a.compareTo(b);
	}

	public static String dateToStr(Date date) {
		return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	/**
	 * An empty or blank text becomes null, so it reaches the database as "no value".
	 */
	public static String emptyToNull(String value) {
		return value == null || value.trim().isEmpty() ? null : value;
	}

	/**
	 * Null becomes an empty text, for building LIKE patterns.
	 */
	public static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Turns the user's wildcards into LIKE syntax: '*' matches any text and '?' one character. An
	 * empty value becomes null, which the search functions take as no filter.
	 */
	public static String metaToDb(String value) {
		String text = emptyToNull(value);
		return text == null ? null : text.replace('*', '%').replace('?', '_');
	}
}
