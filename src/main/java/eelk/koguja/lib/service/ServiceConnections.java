/*
 * Opens a new JDBC connection from the current session's data source, and throws SQLException when
 * there is no session or the session has no data source.
 */
package eelk.koguja.lib.service;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Centralizes JDBC connection opening for service-layer classes.
 *
 * <p>Each call opens a fresh connection from the signed-in session's datasource.
 */
public final class ServiceConnections {

    private ServiceConnections() {
    }

    /**
     * The caller owns the returned connection and must close it; ReportService does this with
     * try-with-resources.
     */
    public static Connection openSessionDataSourceConnection(ServiceSessionProvider sessionProvider) throws SQLException {
        SessionContext context = sessionProvider.getSessionContext().orElseThrow(() ->
                new SQLException("No active session"));
        if (context.getDataSource() == null) {
            throw new SQLException("No active session datasource");
        }
        return context.getDataSource().getConnection();
    }

    /**
     * Finds the current session through a new DefaultServiceSessionProvider.
     */
    public static Connection openSessionDataSourceConnection() throws SQLException {
        return openSessionDataSourceConnection(new DefaultServiceSessionProvider());
    }
}
