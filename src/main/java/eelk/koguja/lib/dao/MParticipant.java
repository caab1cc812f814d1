/*
 * Writes participant rows through stored-procedure calls whose SQL text is chosen by the caller,
 * and reads them back by mapping result-set rows into participant objects. Each write comes in two
 * forms. The standalone form opens its own service connection, delegates and commits. The
 * connection-taking form binds parameters, executes, commits only when asked and rolls back the
 * whole connection on failure. The overridden base operations bind the same parameter layouts onto
 * statements prepared elsewhere and leave transaction control to their caller. Every write reads
 * the congregation id from the shared Configuration state.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Configuration;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.search.Expression;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.service.DefaultServiceSessionProvider;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every statement string handed to the base is null, so each operation runs either SQL passed in
 * as an argument or a statement the caller has already prepared.
 */
public class MParticipant extends MBaseDao<DomParticipant, Expression, Result> {
    private static final Logger       logger           = LogManager.getLogger(MParticipant.class);
    private static MParticipant theInstance = null;
    private DataSource dataSource;

    private MParticipant() {
        super(null, null, null, null, null);
    }

    /**
     * The first call creates the shared instance; every later call returns that same object.
     */
    public static MParticipant instance() {
        if (theInstance == null)
            theInstance = new MParticipant();
        return theInstance;
    }

    @Override
    public void setDataSource(DataSource ds) {
        dataSource = ds;
    }

    /**
     * Consumes the result set from its current position to the end and builds one participant per
     * row holding only the requested fields. An empty or exhausted set yields an empty list, never
     * null.
     */
    public static List<DomParticipant> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
        List<DomParticipant> result = new ArrayList<>();

        while (rs.next())
            result.add(new DomParticipant(rs, fields));

        return result;
    }

    /**
     * Create participant as a standalone service
     */
    public int createParticipant(int objectId, DomParticipant part, String sql) throws SQLException {
        // The connection is closed by try-with-resources after the delegate has committed. A
        // failure is logged here as well as in the delegate before being rethrown. The returned id
        // is whatever the delegate left on part, so it is the prior id if nothing ran.
        try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
            createParticipant(connection, objectId, part, sql, true);
        } catch (SQLException e) {
            logger.error("Failed to create participant", e);
            throw e;
        }
        return part.getId();
    }

    /**
     * A null connection or a null prepared call leaves the database untouched and returns part's
     * current id. The procedure must take parameters in this order: 1 an out integer for the new
     * id, 2 objectId, 3 person id, 4 role id, 5 congregation id.
     */
    public int createParticipant(Connection connection, int objectId, DomParticipant part, String sql, boolean commit) throws SQLException {
        if (connection == null)
            return part.getId();

        try (CallableStatement cs = Session.prepareCall(connection, sql)) {
            if (cs != null) {
                int id = 0;
                cs.registerOutParameter(++id, Types.INTEGER);

                cs.setInt(++id, objectId);

                // Absent person or role ids are bound as SQL NULL rather than unboxed, so a
                // participant may lack either one.
                if (part.getPersonId() == null)
                    cs.setNull(++id, Types.INTEGER);
                else
                    cs.setInt(++id, part.getPersonId());
    
                if (part.getRoleId() == null)
                    cs.setNull(++id, Types.INTEGER);
                else
                    cs.setInt(++id, part.getRoleId());

                // Without a configured congregation the procedure receives -1 instead of this code
                // failing.
                cs.setInt(++id, Configuration.congregation == null ?
                        -1 : Configuration.congregation.getId());
                
                cs.execute();
    
                // Only a non-NULL out value replaces the id; otherwise part keeps whatever id it
                // already had.
                if (cs.getObject(1) != null)
                    part.setId(cs.getInt(1));

                // Passing commit as false lets a caller group several writes into one transaction
                // and commit them together.
                if (commit)
                    connection.commit();
            }
        } catch (SQLException e) {
            // Rollback undoes everything uncommitted on this connection, including a caller's
            // earlier steps in the same transaction, before the exception propagates.
            connection.rollback();
            logger.error("Failed to create participant", e);
            throw e;
        }
        return part.getId();
    }

    public void modifyParticipant(int objectId, DomParticipant part, String sql) throws SQLException {
        try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
            modifyParticipant(connection, objectId, part, sql, true);
        } catch (SQLException e) {
            logger.error("Failed to modify participant", e);
            throw e;
        }
    }

    /**
     * Uses the creation layout without the out parameter: 1 the participant's own id, 2 objectId,
     * 3 person, 4 role, 5 congregation. Commit and rollback follow the same rules as creation.
     */
    public void modifyParticipant(Connection connection, int objectId, DomParticipant part, String sql, boolean commit) throws SQLException {
        if (connection == null)
            return;

        try (CallableStatement cs = Session.prepareCall(connection, sql)) {
                if (cs != null) {
                    int id = 0;

                    cs.setInt(++id, part.getId());
                    cs.setInt(++id, objectId);

                    if (part.getPersonId() == null)
                        cs.setNull(++id, Types.INTEGER);
                    else
                        cs.setInt(++id, part.getPersonId());
        
                    if (part.getRoleId() == null)
                        cs.setNull(++id, Types.INTEGER);
                    else
                        cs.setInt(++id, part.getRoleId());

                    cs.setInt(++id, Configuration.congregation == null
                            ? -1: Configuration.congregation.getId());

                    cs.execute();

                    if (commit)
                        connection.commit();
                }
        } catch (SQLException e) {
            connection.rollback();
            logger.error("Failed to modify participant", e);
            throw e;
        }
    }

    public void deleteParticipant(DomParticipant part, String sql, int eventId) throws SQLException {
        try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
            deleteParticipant(connection, part, sql, eventId, true);
        } catch (SQLException e) {
            logger.error("Failed to delete participant", e);
            throw e;
        }
    } 

    /**
     * Binds only the participant id and eventId, in that order; the participant object is not
     * changed.
     */
    public void deleteParticipant(Connection connection, DomParticipant part, String sql, int eventId, boolean commit) throws SQLException {
        if (connection == null)
            return;

        try (CallableStatement cs = Session.prepareCall(connection, sql)) {
                if (cs != null) {
                    int id = 0;

                    cs.setInt(++id, part.getId());
                    cs.setInt(++id, eventId);

                    cs.execute();

                    if (commit)
                        connection.commit();
        
                }
        } catch (SQLException e) {
            connection.rollback();
            logger.error("Failed to delete participant", e);
            throw e;
        }
    } 

    /**
     * The statement must really be a CallableStatement or the cast fails. Unlike
     * createParticipant, the second parameter comes from the participant's own event id and
     * nothing is committed. Returns -1 when no statement is given.
     */
    @Override
    public int create(Connection connection, PreparedStatement s, DomParticipant object) throws SQLException {
        if (s != null) {
            int id = 0;

            CallableStatement cs = (CallableStatement) s;
            cs.registerOutParameter(++id, Types.INTEGER);

            cs.setInt(++id, object.getEventId());

            if (object.getPersonId() == null)
                cs.setNull(++id, Types.INTEGER);
            else
                cs.setInt(++id, object.getPersonId());
            
            if (object.getRoleId() == null)
                cs.setNull(++id, Types.INTEGER);
            else
                cs.setInt(++id, object.getRoleId());

            // Here the congregation id comes from requireCongregationId rather than the -1
            // fallback the other writers use.
            cs.setInt(++id, Configuration.requireCongregationId());

            cs.execute();

            // If the out value is SQL NULL the object's id stays unchanged. The returned value is
            // then what getInt yields for NULL, which JDBC defines as 0.
            if (cs.getObject(1) != null)
                object.setId(cs.getInt(1));

            return cs.getInt(1);
        }
        return -1;
    }

    /**
     * Binds id, event id, person, role and congregation in that order and returns the same object
     * it was given; with a null statement the object comes back with nothing executed.
     */
    @Override
    public DomParticipant modify(Connection connection, PreparedStatement s, DomParticipant object) throws SQLException {
        if (s != null) {
            int id = 0;
            CallableStatement cs = (CallableStatement) s;

            cs.setInt(++id, object.getId());

            cs.setInt(++id, object.getEventId());

            if (object.getPersonId() == null)
                cs.setNull(++id, Types.INTEGER);
            else
                cs.setInt(++id, object.getPersonId());
            
            if (object.getRoleId() == null)
                cs.setNull(++id, Types.INTEGER);
            else
                cs.setInt(++id, object.getRoleId());

            cs.setInt(++id, Configuration.congregation == null
                    ? -1: Configuration.congregation.getId());

            cs.execute();
        }
        return object;
    }

    /**
     * The object must be a participant. Its id is bound first and its event id second, and that id
     * is returned, or -1 when there is no statement.
     */
    @Override
    public int delete(Connection connection, PreparedStatement cs, Object object) throws SQLException {
        if (cs != null) {
            int id = 0;
            DomParticipant part = (DomParticipant)object;
            int result = part.getId();

            cs.setInt(++id, result);

            cs.setInt(++id, part.getEventId());

            cs.execute();
            return result;
        }
        return -1;
    }

    /**
     * Always returns null without touching the statement.
     */
    @Override
    public DomParticipant get(Connection connection, PreparedStatement s, Object object, String ...fields) throws SQLException {
        return null;
    }

    @Override
    public List<DomParticipant> find(Connection connection, PreparedStatement ps, Object object, String ...fields) throws SQLException {
        if (ps != null) {
            int id = 0;

            // The key object is bound as the query's only integer parameter, and rows are mapped
            // with only the requested field names.
            ps.setObject(++id, object, Types.INTEGER);

            try (ResultSet rs = ps.executeQuery()) {
                return fromResultSet(rs, Util.createStringSet(fields));
            } catch (SQLException e) {
                logger.error("Failed to load participants", e);
                throw e;
            }
        }
        return null;
    }

    /**
     * Always returns null, whatever the expression.
     */
    @Override
    public List<Result> search(Connection connection, PreparedStatement s, Expression e, String ...fields) throws SQLException {
        return null;
    }
}
