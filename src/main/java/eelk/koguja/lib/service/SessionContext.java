/*
 * Holds per-session state: the user, congregation, database configuration, one connection, a
 * pooled data source and the time of last access. Reading the connection or calling refresh resets
 * lastAccessed, and no other getter does.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.DbConfiguration;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomUser;

import java.sql.Connection;
import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.dbcp2.BasicDataSource;

@Getter
public class SessionContext {
	private final String sessionId;
    @Setter
	private Connection connection;
    @Setter
	private DomUser user;
    @Setter
	private DomCongregation congregation;
	private final DbConfiguration dbConfiguration;
	private BasicDataSource dataSource;
    /**
     * volatile, so a time written by one thread is seen by other threads that read it without a
     * lock.
     */
    @Setter
	private volatile Instant lastAccessed;

	public SessionContext(String sessionId, Connection connection, DomUser user, DbConfiguration dbConfiguration, BasicDataSource dataSource) {
		this.sessionId = sessionId;
		this.connection = connection;
		this.user = user;
		this.dbConfiguration = dbConfiguration;
		this.dataSource = dataSource;
		this.lastAccessed = Instant.now();
	}

	/**
	 * Counts as activity: each call moves lastAccessed to now, so code that only reads the
	 * connection keeps the session fresh.
	 */
	public Connection getConnection() {
		lastAccessed = Instant.now();
		return connection;
	}

	public DbConfiguration getDbConfiguration() {
		return dbConfiguration;
	}

	public BasicDataSource getDataSource() {
		return dataSource;
	}

	/**
	 * openSessionDataSourceConnection reads the data source on every call, so a replacement
	 * applies to the next connection opened.
	 */
	public void setDataSource(BasicDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void refresh() {
		lastAccessed = Instant.now();
	}
}
