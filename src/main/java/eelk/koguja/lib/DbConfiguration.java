/*
 * Describes the database a session is connected to: its JDBC URL and the login user.
 */
package eelk.koguja.lib;

public class DbConfiguration {
	private final String url;
	private final String user;

	public DbConfiguration(String url, String user) {
		this.url = url;
		this.user = user;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}
}
