/*
 * What is needed to open a database connection except the password: driver class, URL and user.
 */
package eelk.koguja.lib.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomConnectionConfiguration {
	private String driver;

	private String url;

	private String databaseUser;

	public DomConnectionConfiguration() {
	}

	public DomConnectionConfiguration(DomConnectionConfiguration source) {
		driver = source.driver;
		url = source.url;
		databaseUser = source.databaseUser;
	}
}
