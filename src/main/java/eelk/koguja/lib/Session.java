/*
 * JDBC helpers for the DAOs and services: session connections, statements that come back null
 * (and are logged) instead of failing, and the pooled data source a login opens. Connections from
 * the data source start with auto-commit off, so each writer commits its own work.
 */
package eelk.koguja.lib;

import eelk.koguja.lib.model.DomConnectionConfiguration;
import eelk.koguja.lib.service.ServiceConnections;
import eelk.koguja.lib.service.ServiceSessionProvider;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Session {
	private static final Logger logger = LogManager.getLogger(Session.class);

	private Session() {
	}

	/**
	 * A new connection from the provider's session; the caller closes it.
	 */
	public static Connection sconnection(ServiceSessionProvider sessionProvider) throws SQLException {
		return ServiceConnections.openSessionDataSourceConnection(sessionProvider);
	}

	public static PreparedStatement prepareStatement(Connection connection, String sql) {
		if (connection == null || sql == null || sql.isEmpty()) {
			logger.error("No connection or statement text for: {}", sql);
			return null;
		}
		try {
			return connection.prepareStatement(sql);
		} catch (SQLException e) {
			logger.error("Failed to prepare statement: " + sql, e);
			return null;
		}
	}

	public static CallableStatement prepareCall(Connection connection, String sql) {
		if (connection == null || sql == null || sql.isEmpty()) {
			logger.error("No connection or call text for: {}", sql);
			return null;
		}
		try {
			return connection.prepareCall(sql);
		} catch (SQLException e) {
			logger.error("Failed to prepare call: " + sql, e);
			return null;
		}
	}

	public static boolean loadDriver(DomConnectionConfiguration configuration) {
		try {
			Class.forName(configuration.getDriver());
			return true;
		} catch (ClassNotFoundException | RuntimeException e) {
			logger.error("Failed to load DB driver " + configuration.getDriver(), e);
			return false;
		}
	}

	public static BasicDataSource createDataSource(DomConnectionConfiguration configuration, String password) {
		BasicDataSource dataSource = new BasicDataSource();
		dataSource.setDriverClassName(configuration.getDriver());
		dataSource.setUrl(configuration.getUrl());
		dataSource.setUsername(configuration.getDatabaseUser());
		dataSource.setPassword(password);
		dataSource.setDefaultAutoCommit(false);
		return dataSource;
	}

	public static DbConfiguration createDbConfiguration(BasicDataSource dataSource) {
		return new DbConfiguration(dataSource.getUrl(), dataSource.getUsername());
	}
}
