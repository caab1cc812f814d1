/*
 * A column chosen for a report; two fields are equal when they name the same column.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Util;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomReportField {
	private String columnName;

	public DomReportField(String columnName) {
		this.columnName = columnName;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DomReportField f && Util.equals(columnName, f.columnName);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(columnName);
	}
}
