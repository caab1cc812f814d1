/*
 * Stores links between persons and addresses, with validity dates, through fixed stored-procedure
 * calls, and loads them back into address objects. The base-class create, modify and delete bind
 * parameters onto statements prepared from the strings given to the base constructor and do no
 * transaction handling. modifyAll and changePerson each come in two forms: a standalone form that
 * opens a service connection and commits, and a connection-taking form for use inside a caller's
 * transaction. Most writes also pass the congregation id from the shared Configuration, or -1 when
 * none is set. Reads bind an optional integer key and map rows, limiting fields only when names
 * are given.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Configuration;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.search.PersonAddressExpression;
import eelk.koguja.lib.search.PersonAddressResult;
import eelk.koguja.lib.service.DefaultServiceSessionProvider;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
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

public class MPersonAddress extends MBaseDao<DomPersonAddress, PersonAddressExpression, PersonAddressResult> {
    private static final Logger logger = LogManager.getLogger(MPersonAddress.class);
    private static MPersonAddress theInstance = null;
    private DataSource dataSource;

    /**
     * Statement texts handed to the base: create returns the new id through its leading
     * placeholder and takes five inputs, modify takes five and delete takes two. The last two
     * strings are empty.
     */
    private MPersonAddress() {
        super("{?=call create_person_address(?, ?, ?, ?, ?)}",
            "{call modify_person_address(?, ?, ?, ?, ?)}",
            "{call delete_person_address(?, ?)}",
            "",
            "");
    }

    /**
     * The first call creates the shared instance; every later call returns that same object.
     */
    public static MPersonAddress instance() {
        if (theInstance == null)
            theInstance = new MPersonAddress();
        return theInstance;
    }

    @Override
    public void setDataSource(DataSource ds) {
        dataSource = ds;
    }

    /**
     * Placeholder 1 is the returned id, followed by person id or NULL, address id, valid-from,
     * valid-to and congregation id, matching the six placeholders of the create call.
     */
    @Override
    public int create(Connection connection, PreparedStatement s, DomPersonAddress address) throws SQLException {
        if (s != null) {
            int id = 0;
            CallableStatement cs = (CallableStatement) s;
            cs.registerOutParameter(++id, Types.INTEGER);

            if (address.getPersonId() == null)
                cs.setNull(++id, Types.INTEGER);
            else
                cs.setInt(++id, address.getPersonId());

            cs.setInt(++id, address.getAddressId());
            cs.setDate(++id, address.getValidFrom());
            cs.setDate(++id, address.getValidTo());

            cs.setInt(++id, Configuration.congregation == null ?
                    -1 : Configuration.congregation.getId());

            cs.execute();
            // A NULL result is stored as -1, so the returned id is -1 both when the procedure
            // gives nothing back and when no statement is passed.
            address.setId(cs.getObject(1) == null ? -1 : cs.getInt(1));

            return address.getId();
        }
        return -1;
    }

    /**
     * Binds in the order id, valid-from, valid-to, person id, congregation, matching the five
     * modify placeholders. The address id is not among the bound values.
     */
    @Override
    public DomPersonAddress modify(Connection connection, PreparedStatement cs, DomPersonAddress address)
            throws SQLException {
        if (cs != null) {
            int id = 0;

            cs.setInt(++id, address.getId());
            cs.setDate(++id, address.getValidFrom());
            cs.setDate(++id, address.getValidTo());
            cs.setObject(++id, address.getPersonId(), Types.INTEGER);

            cs.setInt(++id, Configuration.congregation == null ?
                        -1 : Configuration.congregation.getId());

            cs.execute();
        }
        return address;
    }

    @Override
    public int delete(Connection connection, PreparedStatement cs, Object object) throws SQLException {
        if (cs != null) {
            int id = 0;
            // Accepts either an address object or a bare Integer id; for example, passing 42 binds
            // 42 and returns 42. Any other type fails the cast.
            int objectID = object instanceof DomPersonAddress ? 
                    ((DomPersonAddress) object).getId() :
                            (Integer) object;

            cs.setObject(++id, objectID, Types.INTEGER);

            cs.setInt(++id, Configuration.congregation == null ?
                    -1 : Configuration.congregation.getId());

            cs.execute();
            return objectID;
        }
        return -1;
    }

    /**
     * Opens and closes its own service connection and does nothing when none is available. The
     * whole update is either committed together or rolled back, logged and rethrown.
     */
    public void modifyAll(int addressId, Date validFrom, Date validTo) throws SQLException {
        try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
            if (connection == null)
                return;

            try {
              modifyAll(connection, addressId, validFrom, validTo);
              connection.commit();
            } catch(SQLException e) {
              connection.rollback();
              logger.error("Failed to modify all person addresses", e);
              throw e;
            }
        }
    }

    /**
     * Updates the dates for every person linked to addressId in one procedure call, with the
     * congregation id as the last parameter. It never commits or rolls back, so the caller owns
     * the transaction.
     */
    public void modifyAll(Connection connection, int addressId, Date validFrom, Date validTo) throws SQLException {
        String sql = "{call modify_persons_addresses(?, ?, ?, ?)}";
        try (CallableStatement cs = Session.prepareCall(connection, sql)) {
            int id = 0;

            cs.setInt(++id, addressId);
            cs.setDate(++id, validFrom);
            cs.setDate(++id, validTo);
            cs.setInt(++id, Configuration.congregation == null ?
                    -1 : Configuration.congregation.getId());

            cs.execute();
        }
    }

    /**
     * Failures are logged and rethrown; the delegate has already rolled back by then.
     */
    public void changePerson(int oldPersonId, int newPersonId) throws SQLException {
        try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
            changePerson(connection, oldPersonId, newPersonId, true);
        } catch (SQLException e) {
            logger.error("Failed to change person address ownership", e);
            throw e;
        }
    }

    /**
     * Moves address links from oldPersonId to newPersonId without passing a congregation id.
     * Commits only when commit is true, and rolls back the connection before rethrowing on
     * failure.
     */
    public void changePerson(Connection connection, int oldPersonId, int newPersonId, boolean commit)
            throws SQLException {
        String sql = "{call modify_address_person(?, ?)}";
        if (connection == null)
            return;
        try (CallableStatement cs = Session.prepareCall(connection, sql)) {
            if (cs != null) {
                int id = 0;

                cs.setInt(++id, oldPersonId);
                cs.setInt(++id, newPersonId);

                cs.execute();

                if (commit)
                    connection.commit();
            }
        } catch (SQLException e) {
            connection.rollback();
            logger.error("Failed to change person address ownership", e);
            throw e;
        }
    }

    /**
     * Always returns null, whatever the expression.
     */
    @Override
    public List<PersonAddressResult> search(Connection connection, PreparedStatement ps, PersonAddressExpression expression, String... fields)
            throws SQLException {
        return null;
    }

    @Override
    public DomPersonAddress get(Connection connection, PreparedStatement ps, Object object, String... fields)
            throws SQLException {
        if (ps != null) {
            int id = 0;
            // The key is bound only when it is a non-zero Integer. Passing 0 or a non-Integer runs
            // the statement with no parameter set, which suits a query without placeholders.
            if (object instanceof Integer && (Integer) object != 0)
                ps.setObject(++id, object, Types.INTEGER);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read: extra rows are ignored and no rows give null.
                if (!rs.next())
                    return null;
                // Field names limit what is read; when none are given, the full-row constructor is
                // used.
                return fields.length > 0 ?
                        new DomPersonAddress(rs, Util.createStringSet(fields)) :
                        new DomPersonAddress(rs);
            } catch (SQLException e) {
                logger.error("Failed to load person address", e);
                throw e;
            }
        }
        return null;
    }

    /**
     * Reads to the end of the result set; an empty field set selects the full-row constructor for
     * every row.
     */
    public static List<DomPersonAddress> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
        List<DomPersonAddress> result = new ArrayList<>();

        while (rs.next())
            result.add(fields.size() > 0 ? new DomPersonAddress(rs, fields) : new DomPersonAddress(rs));

        return result;
    }

    @Override
    public List<DomPersonAddress> find(Connection connection, PreparedStatement ps, Object object, String... fields)
            throws SQLException {
        if (ps != null) {
            int id = 0;
            // Same binding rule as get: only a non-zero Integer key is set as the first parameter.
            if (object instanceof Integer && (Integer) object != 0)
                ps.setObject(++id, object, Types.INTEGER);
            try (ResultSet rs = ps.executeQuery()) {
                return fromResultSet(rs, Util.createStringSet(fields));
            } catch (SQLException e) {
                logger.error("Failed to load person addresses", e);
                throw e;
            }
        }
        return null;
    }
}
