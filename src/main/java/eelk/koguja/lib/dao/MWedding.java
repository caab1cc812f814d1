/*
 * Reads and writes wedding records, their participants and their change history. A lazily created
 * singleton extends MBaseDao and gives it stored-procedure calls and view queries for create,
 * modify, delete, get and search. The overridden create, modify, get, delete and search methods
 * bind parameters on statements they are handed. The static helpers and the participant and
 * history methods open their own connection through Session with a DefaultServiceSessionProvider,
 * and commit or roll back themselves. Every statement binds by position with a running counter, so
 * the order of setters must match the placeholder order in the SQL text. When a wedding has no
 * congregation of its own, the code falls back to Configuration.congregation.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Configuration;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.model.DomWeddingHistory;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.WeddingExpression;
import eelk.koguja.lib.search.WeddingResult;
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

public class MWedding extends MBaseDao<DomWedding, WeddingExpression, WeddingResult>
{
    private static final Logger logger = LogManager.getLogger(MWedding.class);
    
    /**
     * Created on the first call to instance() and shared by every later caller.
     */
    private static MWedding theInstance;
    private DataSource dataSource;
    
    /**
     * The five SQL texts are handed to the base class in the fixed order create, modify, delete,
     * get, search. The overrides below fill their placeholders strictly by position, so changing a
     * procedure signature means editing both the text here and the matching setter sequence.
     */
    private MWedding()
    {
        super(
            //create
            "{?=call create_wedding(?, (select get_next_wedding_doc_nr(?)), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}",
            //modify
            "{?=call modify_wedding(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}",
            //delete
            "{call delete_wedding(?, ?)}",
            //get
            "SELECT * FROM v_my_weddings WHERE id = ?",
            //search
            "SELECT {0} FROM f_search_wedding(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
        );
    }
    
    /**
     * Lazily creates the single instance on first use and returns the same object afterwards;
     * synchronized, so two first calls at once still create only one.
     */
    public static synchronized MWedding instance()
    {
        if (theInstance == null)
        {
            theInstance = new MWedding();
        }
        
        return theInstance;
    }
    
    @Override
    public void setDataSource(DataSource ds)
    {
        dataSource = ds;
    }
    
    /**
     * Finds the possible wedding for given date and person. Returns the
     * wedding only if the bride/groom record for given person is empty or
     * refers to the same person.
     */
    public static DomWedding getWeddingForPerson(Date eventDate, DomPerson person) throws SQLException
    {
        DomWedding result = null;
        // A sex value of 0 selects the groom columns and any other value selects the bride
        // columns, so the person is matched only in one role.
        String role = (person.getSex() == 0 ? "groom" : "bride");
        // The role is spliced into the column names through %1$s. For a person with sex 0 the
        // filter becomes groom_id IS NULL OR groom_id = ?, followed by groom_lastname,
        // groom_firstname and groom_birthdate comparisons. The values themselves are still bound
        // as parameters.
        String sql = String.format("SELECT * FROM v_my_weddings "
            + "WHERE event_date = ? AND (%1$s_id IS NULL OR %1$s_id = ?) AND %1$s_lastname = ? AND %1$s_firstname = ? AND %1$s_birthdate = ?",
            role);

        try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider()))
        {
            try (PreparedStatement ps = Session.prepareStatement(connection, sql))
            {
                // When no statement can be prepared, nothing is queried and the method returns
                // null, the same as when no wedding matches.
                if (ps != null)
                {
                    int id = 0;
                    ps.setDate(++id, eventDate);
                    // A null person id is bound as SQL NULL, and "_id = NULL" never compares true,
                    // so such a person only matches weddings whose bride or groom id is empty. A
                    // null birth date likewise matches no row, because the birthdate comparison
                    // uses plain equality.
                    ps.setObject(++id, person.getId(), Types.INTEGER);
                    ps.setString(++id, person.getLastName());
                    ps.setString(++id, person.getFirstName());
                    ps.setDate(++id, person.getBirthDate());

                    try (ResultSet rs = ps.executeQuery())
                    {
                        // Only the first matching row is used; any further candidates for the same
                        // date and person are ignored.
                        result = (rs.next() ? new DomWedding(rs) : null);
                    }
                }
            }
        }
        catch (SQLException e)
        {
            logger.error("Failed to load wedding candidate for person", e);
            throw e;
        }
        
        return result;
    }
    
    public static DomWedding getWeddingForPerson(int personId) throws SQLException
    {
        DomWedding result = null;
        // The descending event_date order means the first row, the only one read below, is the
        // person's most recent wedding in either role.
        String sql = "SELECT * FROM v_my_weddings WHERE bride_id = ? OR groom_id = ?  ORDER BY event_date DESC";
        
        try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider()))
        {
            try (PreparedStatement ps = Session.prepareStatement(connection, sql))
            {
                if (ps != null)
                {
                    int id = 0;
                    ps.setInt(++id, personId);
                    ps.setInt(++id, personId);

                    try (ResultSet rs = ps.executeQuery())
                    {
                        result = (rs.next() ? new DomWedding(rs) : null);
                    }
                }
            }
        }
        catch (SQLException e)
        {
            logger.error("Failed to load wedding for person", e);
            throw e;
        }
        
        return result;
    }
    
    public static int createForPerson(final DomWedding wedding) throws SQLException
    {
        int result = 0;
        // Calls create_person_wedding with a smaller set of fields than the full create. The first
        // placeholder is the returned id, and the 17 binds after it cover congregation, state,
        // date, both spouses and the two marriage flags.
        String sql = "{?=call create_person_wedding(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
        
        try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider()))
        {
            if (connection != null)
            {
                try (CallableStatement cs = Session.prepareCall(connection, sql))
                {
                    if (cs != null)
                    {
                        int id = 0;
                        cs.registerOutParameter(++id, Types.INTEGER);

                        // The first input is the resolved congregation (explicit id or configured
                        // one). The next bind passes the wedding's own congregation id, which may
                        // be null.
                        cs.setObject(++id, resolveCongregationId(wedding.getCongregationId()), Types.INTEGER);
                        cs.setObject(++id, wedding.getCongregationId(), Types.INTEGER);
                        cs.setString(++id, wedding.getCongregationName());
                        cs.setObject(++id, wedding.getState(), Types.INTEGER);
                        cs.setDate(++id, wedding.getEventDate());

                        //bride
                        cs.setObject(++id, wedding.getBrideId(), Types.INTEGER);
                        cs.setString(++id, wedding.getBrideFirstName());
                        cs.setString(++id, wedding.getBrideLastName());
                        cs.setDate(++id, wedding.getBrideBirthdate());
                        cs.setString(++id, wedding.getBrideCode());

                        //groom
                        cs.setObject(++id, wedding.getGroomId(), Types.INTEGER);
                        cs.setString(++id, wedding.getGroomFirstName());
                        cs.setString(++id, wedding.getGroomLastName());
                        cs.setDate(++id, wedding.getGroomBirthdate());
                        cs.setString(++id, wedding.getGroomCode());

                        //marriage info
                        cs.setObject(++id, wedding.getMarriageIsRegistered(), Types.BOOLEAN);
                        cs.setObject(++id, wedding.getMarriageConvetionVerified(), Types.BOOLEAN);

                        // getInt returns 0 for an SQL NULL, so getObject is checked as well. The
                        // wedding's id is set only when the procedure really returned a value,
                        // while the method still returns 0 in that case.
                        cs.execute();
                        result = cs.getInt(1);
                        if (cs.getObject(1) != null)
                        {
                            wedding.setId(result);
                        }

                        // The connection from Session is committed explicitly here, so the insert
                        // is only kept after this line succeeds.
                        connection.commit();
                    }
                }
                catch (SQLException e)
                {
                    // A failure inside the call is rolled back and rethrown; the outer catch logs
                    // it.
                    connection.rollback();
                    throw e;
                }
            }
        }
        catch (SQLException e)
        {
            logger.error("Failed to create wedding for person", e);
            throw e;
        }
        
        return result;
    }
    
    public static void modifyForPerson(final DomWedding wedding) throws SQLException
    {
        // Updates the same subset of fields that createForPerson writes. The procedure returns
        // nothing, so the first placeholder is the wedding id rather than an out parameter.
        String sql = "{call modify_person_wedding(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
        
        try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider()))
        {
            if (connection != null)
            {
                try (CallableStatement cs = Session.prepareCall(connection, sql))
                {
                    if (cs != null)
                    {
                        int id = 0;
                        // The wedding id is unboxed into setInt, so it must be set (for example by
                        // createForPerson) before this is called.
                        cs.setInt(++id, wedding.getId());
                        cs.setObject(++id, wedding.getCongregationId(), Types.INTEGER);
                        cs.setString(++id, wedding.getCongregationName());
                        cs.setObject(++id, wedding.getState(), Types.INTEGER);
                        cs.setDate(++id, wedding.getEventDate());

                        //bride
                        cs.setObject(++id, wedding.getBrideId(), Types.INTEGER);
                        cs.setString(++id, wedding.getBrideFirstName());
                        cs.setString(++id, wedding.getBrideLastName());
                        cs.setDate(++id, wedding.getBrideBirthdate());
                        cs.setString(++id, wedding.getBrideCode());

                        //groom
                        cs.setObject(++id, wedding.getGroomId(), Types.INTEGER);
                        cs.setString(++id, wedding.getGroomFirstName());
                        cs.setString(++id, wedding.getGroomLastName());
                        cs.setDate(++id, wedding.getGroomBirthdate());
                        cs.setString(++id, wedding.getGroomCode());

                        //marriage info
                        cs.setObject(++id, wedding.getMarriageIsRegistered(), Types.BOOLEAN);
                        cs.setObject(++id, wedding.getMarriageConvetionVerified(), Types.BOOLEAN);

                        // Execution and commit happen together. An error in either is rolled back
                        // in the inner catch and rethrown; the outer catch logs it.
                        cs.execute();
                        connection.commit();
                    }
                }
                catch (SQLException e)
                {
                    connection.rollback();
                    throw e;
                }
            }
        }
        catch (SQLException e)
        {
            logger.error("Failed to modify wedding for person", e);
            throw e;
        }
    }
    
    /**
     * Compares the wedding given by parameter to the data stored in the database.
     * 
     * @param wedding
     * @return True if the stored wedding was modified after the given one and false if not.
     */
    public static boolean isDirty(DomWedding wedding) throws SQLException 
    {
        // A null wedding counts as not dirty, so callers can pass an unloaded form value without a
        // check.
        if (wedding == null)
        {
            return false;
        }
        
        DomWedding stored = null;
        try
        {
            // Reloads the stored row through the singleton's get. A wedding deleted in the
            // meantime (ObjectNotFound) is also reported as not dirty.
            stored = MWedding.instance().get(wedding.getId());
        }
        catch (ObjectNotFound e)
        {
            return false;
        }
        
        // The result is true only when the stored modified_on is strictly later than the copy's
        // timestamp. For example, a copy loaded at 10:00 and a row saved again at 10:05 gives
        // true, while equal timestamps give false.
        return wedding.getModified_on().before(stored.getModified_on());
    }
    
    public static String getNextDocNr(final Integer congregation) throws SQLException
    {
        String result = null;
        // Asks the database for the next document number without creating anything. The create SQL
        // in the constructor calls the same function inside its own statement, so the number shown
        // here may differ from the one a later create assigns.
        String sql = "{?=call get_next_wedding_doc_nr(?)}";
        
        try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider()))
        {
            try (CallableStatement cs = Session.prepareCall(connection, sql))
            {
                if (cs != null)
                {
                    int id = 0;
                    cs.registerOutParameter(++id, Types.VARCHAR);
                    // A null congregation is bound as SQL NULL through setObject rather than
                    // failing on unboxing.
                    cs.setObject(++id, congregation, Types.INTEGER);

                    cs.execute();
                    result = cs.getString(1);
                }
            }
        }
        catch (SQLException e)
        {
            logger.error("Failed to load next wedding document number", e);
            throw e;
        }
        
        return result;
    }
    
    @Override
    public int create(Connection connection, PreparedStatement ps, DomWedding wedding) throws SQLException
    {
        int result = 0;

        if (ps != null)
        {
            int id = 0;
            // The base class hands over a PreparedStatement, but the create text is a call with a
            // return value, so it is cast in order to register the out parameter.
            CallableStatement cs = (CallableStatement)ps;

            cs.registerOutParameter(++id, Types.INTEGER);
            
            // Position 2 is the resolved congregation for create_wedding. The congregation id is
            // then bound twice: once for the get_next_wedding_doc_nr subquery and once as the next
            // create_wedding argument.
            cs.setObject(++id, resolveCongregationId(wedding.getCongregationId()), Types.INTEGER);
            
            // The nullable Integer fields are each split into setNull and setInt, because setInt
            // takes a primitive and would fail on unboxing a null. Both branches advance the
            // counter by the same amount, so later positions stay aligned.
            if (wedding.getCongregationId() == null)
            {
                cs.setNull(++id, Types.INTEGER);
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, wedding.getCongregationId());
                cs.setInt(++id, wedding.getCongregationId());
            }
            
            cs.setString(++id, wedding.getCongregationName());
            cs.setDate(++id, wedding.getApplicationDate());
            
            // The state follows the same null split. Every other conditional block below repeats
            // the pattern for its own column type, INTEGER or BOOLEAN.
            if (wedding.getState() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, wedding.getState());
            }
            
            cs.setDate(++id, wedding.getEventDate());
            cs.setDate(++id, wedding.getEventFuzzyDate());
            cs.setTime(++id, wedding.getEventStart());
            cs.setTime(++id, wedding.getEventEnd());
            cs.setString(++id, wedding.getScripturalPassage());
            
            cs.setString(++id, wedding.getLegitimation());
            
            if (wedding.getOffciantId() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, wedding.getOffciantId());
            }
            
            if (wedding.getLocationId() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, wedding.getLocationId());
            }
            
            cs.setString(++id, wedding.getComment());
            
            //bride
            if (wedding.getBrideId() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, wedding.getBrideId());
            }
            
            if (wedding.getBrideMaritalStatus() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, wedding.getBrideMaritalStatus());
            }
            
            //groom
            if (wedding.getGroomId() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, wedding.getGroomId());
            }
            
            if (wedding.getGroomMaritalStatus() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, wedding.getGroomMaritalStatus());
            }

            if (wedding.getNewCongregationId() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, wedding.getNewCongregationId());
            }

            //marriage data
            if (wedding.getMarriageIsRegistered() == null)
            {
                cs.setNull(++id, Types.BOOLEAN);
            }
            else
            {
                cs.setBoolean(++id, wedding.getMarriageIsRegistered());
            }
            
            cs.setDate(++id, wedding.getMarriageRegDate());
            cs.setString(++id, wedding.getMarriageRegPlace());
            cs.setString(++id, wedding.getMarriageCertNo());
            
            if (wedding.getMarriageConvetionVerified() == null)
            {
                cs.setNull(++id, Types.BOOLEAN);
            }
            else
            {
                cs.setBoolean(++id, wedding.getMarriageConvetionVerified());
            }
            
            cs.setString(++id, wedding.getBook());
            cs.setString(++id, wedding.getPage());
            
            cs.execute();
            // As in createForPerson, getInt returns 0 for NULL, so the id is only written back
            // when the returned object is non-null. The return value is 0 then.
            result = cs.getInt(1);
            if (cs.getObject(1) != null)
            {
                wedding.setId(result);
            }
                        
        }
        
        return result;
    }

    @Override
    public DomWedding modify(Connection connection, PreparedStatement ps, DomWedding wedding) throws SQLException
    {
        if (ps != null)
        {
            int id = 0;
            CallableStatement cs = (CallableStatement)ps;
            
            // The modify call also returns a value through its first placeholder. It is registered
            // so that positions line up, but it is never read.
            cs.registerOutParameter(++id, Types.INTEGER); 
            
            // Binds the target id first, then the same field sequence as create. The differences
            // are that the congregation id appears only once (there is no document number
            // subquery) and that a trailing modified comment is added.
            cs.setInt(++id, wedding.getId());

            cs.setObject(++id, resolveCongregationId(wedding.getCongregationId()), Types.INTEGER);

            if (wedding.getCongregationId() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, wedding.getCongregationId());
            }
            
            cs.setString(++id, wedding.getCongregationName());
            cs.setDate(++id, wedding.getApplicationDate());
            
            if (wedding.getState() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, wedding.getState());
            }
            
            cs.setDate(++id, wedding.getEventDate());
            cs.setDate(++id, wedding.getEventFuzzyDate());
            cs.setTime(++id, wedding.getEventStart());
            cs.setTime(++id, wedding.getEventEnd());
            cs.setString(++id, wedding.getScripturalPassage());
            
            cs.setString(++id, wedding.getLegitimation());
            
            if (wedding.getOffciantId() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, wedding.getOffciantId());
            }
            
            if (wedding.getLocationId() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, wedding.getLocationId());
            }
            
            cs.setString(++id, wedding.getComment());
            
            //bride
            if (wedding.getBrideId() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, wedding.getBrideId());
            }
            
            if (wedding.getBrideMaritalStatus() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, wedding.getBrideMaritalStatus());
            }
            
            //groom
            if (wedding.getGroomId() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, wedding.getGroomId());
            }
            
            if (wedding.getGroomMaritalStatus() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, wedding.getGroomMaritalStatus());
            }

            if (wedding.getNewCongregationId() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, wedding.getNewCongregationId());
            }

            //marriage data
            if (wedding.getMarriageIsRegistered() == null)
            {
                cs.setNull(++id, Types.BOOLEAN);
            }
            else
            {
                cs.setBoolean(++id, wedding.getMarriageIsRegistered());
            }
            
            cs.setDate(++id, wedding.getMarriageRegDate());
            cs.setString(++id, wedding.getMarriageRegPlace());
            cs.setString(++id, wedding.getMarriageCertNo());
                        
            if (wedding.getMarriageConvetionVerified() == null)
            {
                cs.setNull(++id, Types.BOOLEAN);
            }
            else
            {
                cs.setBoolean(++id, wedding.getMarriageConvetionVerified());
            }
            
            cs.setString(++id, wedding.getBook());
            cs.setString(++id, wedding.getPage());
            // The last parameter is the modified comment, which create does not send. It is the
            // only bind that modify has and create lacks at the end of the list.
            cs.setString(++id, wedding.getModifiedComment());

            cs.execute();
        }
        
        // Returns the same object it was given, unchanged; any values the database computes are
        // not read back here.
        return wedding;
    }
    
    /**
     * Returns the explicitly given congregation id or, if it is missing, the
     * congregation of the current configuration.<br/> 
     * Useful for stored procedure call parameters, most of which have a
     * congregation id parameter too.
     */
    private static Integer resolveCongregationId(Integer explicitCongregationId)
    {
        if (explicitCongregationId != null)
        {
            return explicitCongregationId;
        }
        
        // For example, an explicit id of 7 returns 7; a null id with a configured congregation of
        // id 3 returns 3; with neither, the result is null.
        if (Configuration.congregation != null)
        {
            return Configuration.congregation.getId();
        }
        
        return null;
    }
    
    @Override
    public DomWedding get(Connection connection, PreparedStatement ps, Object objectID, String... fields) throws SQLException
    {
        if (ps != null)
        {
            int id = 0;
            // The id is bound with setObject and type INTEGER, so the caller may pass an Integer
            // object directly, as isDirty does.
            ps.setObject(++id, objectID, Types.INTEGER);
            
            try (ResultSet rs = ps.executeQuery())
            {
                if (rs.next())
                {
                    // With field names given, the wedding is built only from those columns, for
                    // example get(conn, ps, 5, "id", "state"). With none, it is built from the
                    // whole row. A missing row falls through and returns null.
                    return (fields.length > 0 ? new DomWedding(rs, Util.createStringSet(fields)) : new DomWedding(rs));
                }
            }
        }
        
        return null;
    }

    @Override
    public List<DomWedding> find(Connection connection, PreparedStatement ps, Object object, String... strings) throws SQLException
    {
        return null;
    }

    @Override
    public int delete(Connection connection, PreparedStatement cs, Object object) throws SQLException
    {
        if (cs != null)
        {
            int id = 0;
            // The object is either a DomWedding, whose id is used, or an Integer id. Any other
            // type fails with a ClassCastException.
            int objectID = (object instanceof DomWedding ? 
                            ((DomWedding)object).getId() : 
                            ((Integer)object));
            
            cs.setObject(++id, objectID, Types.INTEGER);
            // The second argument is the configured congregation id, or -1 when none is
            // configured, which is passed to delete_wedding as is.
            cs.setInt(++id, (Configuration.congregation != null ? Configuration.congregation.getId() : -1));
            cs.execute();
            
            // Returns the id that was passed to the procedure, whether or not a row was actually
            // removed; -1 means no statement was available.
            return objectID;
        }
        
        return -1;
    }

    @Override
    public List<WeddingResult> search(Connection connection, PreparedStatement ps, WeddingExpression expression, String... fields) throws SQLException
    {
        if (ps != null)
        {
            // The 20 binds below follow the f_search_wedding argument order exactly. Unset
            // criteria come through as nulls from getValue. Note that bride and groom names are
            // bound last name first, while participant names are bound first name first.
            int id = 0;
            
            //docnr1 - docnr2
            ps.setString(++id, Util.emptyToNull(expression.documentNumberFrom.getValue()));
            ps.setString(++id, Util.emptyToNull(expression.documentNumberTo.getValue()));

            //congregation
            ps.setObject(++id, expression.congregation.getValue(), Types.INTEGER);
            
            //state
            ps.setObject(++id, expression.state.getValue(), Types.INTEGER);
            
            //except state
            ps.setObject(++id, expression.stateExcept.getValue(), Types.INTEGER);
            
            //event date - date
            ps.setDate(++id, expression.eventDateStart.getValue());
            ps.setDate(++id, expression.eventDateEnd.getValue());
            
            //app date - date
            ps.setDate(++id, expression.appDateStart.getValue());
            ps.setDate(++id, expression.appDateEnd.getValue());
            
            //event time1 - time2
            ps.setTime(++id, expression.eventTimeStart.getValue());
            ps.setTime(++id, expression.eventTimeEnd.getValue());
            
            //place
            ps.setObject(++id, expression.place.getValue(), Types.INTEGER);
            
            //bride name - firstname
            ps.setString(++id, Util.metaToDb(expression.brideLastName.getValue()));
            // Bride and groom name values pass through Util.metaToDb before binding, unlike the
            // document numbers, which only pass through Util.emptyToNull.
            ps.setString(++id, Util.metaToDb(expression.brideFirstName.getValue()));
            
            //birthday
            ps.setDate(++id, expression.brideBirthDate.getValue());
            
            //groom name - firstname
            ps.setString(++id, Util.metaToDb(expression.groomLastName.getValue()));
            ps.setString(++id, Util.metaToDb(expression.groomFirstName.getValue()));
            
            //birthday
            ps.setDate(++id, expression.groomBirthDate.getValue());
            
            //participant firstname - lastname
            ps.setString(++id, Util.metaToDb(Util.emptyToNull(expression.participantFirstName.getValue())));
            // Participant names pass through both Util.emptyToNull and Util.metaToDb, in that order.
            ps.setString(++id, Util.metaToDb(Util.emptyToNull(expression.participantLastName.getValue())));
            
            try (ResultSet rs = ps.executeQuery())
            {
                // The whole result set is turned into the result list inside the try, because the
                // ResultSet is closed when the block ends.
                return WeddingResult.fromResultSet(rs);
            }
        }
        
        return null;
    }
    
    public List<DomParticipant> getParticipants(Integer weddingId) throws SQLException 
    {
        List<DomParticipant> result = null;
        
        try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider()))
        {
            // Delegates to the connection-taking overload and closes the connection afterwards;
            // errors are logged and rethrown.
            result = getParticipants(connection, weddingId);
        }
        catch (SQLException e)
        {
            logger.error("Failed to load wedding participants", e);
            throw e;
        }
        
        return result;
    }
    
    /**
     * Returns list of all participants of given wedding.
     * 
     * @param connection
     * @param weddingId
     * @return
     * @throws java.sql.SQLException
     */
    public List<DomParticipant> getParticipants(Connection connection, Integer weddingId) throws SQLException 
    {
        List<DomParticipant> result = null;
        String sql = "SELECT * FROM v_weddings_participants WHERE wedding_id = ?";
        
        try (PreparedStatement ps = Session.prepareStatement(connection, sql))
        {
            if (ps != null)
            {
                int id = 0;
                // The wedding id is unboxed, so a null id throws before the query runs.
                ps.setInt(++id, weddingId);

                try (ResultSet rs = ps.executeQuery())
                {
                    // Participants are built only from the seven listed view columns, so fields
                    // outside this set are not filled. A null statement leaves the result as null
                    // rather than an empty list.
                    result = MParticipant.fromResultSet(rs, Util.createStringSet(
                        "id",
                        "wedding_id",
                        "person_id",
                        "role_id",
                        "person_firstname",
                        "person_lastname",
                        "person_deathdate"
                    ));
                }
            }
        }
        
        return result;
    }
    
    public void setParticipants(Integer weddingId, List<DomParticipant> lstParts) throws SQLException 
    {
        try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider()))
        {
            // Passes commit as true, so the whole delete, add and modify batch is committed as one
            // unit on this connection.
            setParticipants(connection, weddingId, lstParts, true);
        }
        catch (SQLException e)
        {
            logger.error("Failed to update wedding participants", e);
            throw e;
        }
    }
    
    public void setParticipants(Connection connection, Integer weddingId, List<DomParticipant> lstParts, boolean commit) throws SQLException 
    {
        // The stored list is the baseline for the comparison. Membership tests use
        // DomParticipant.equals, so what counts as the same participant depends on that method,
        // not on the field values compared later.
        List<DomParticipant> lst = getParticipants(connection, weddingId);
        String insSql = "{?=call create_wedding_participant(?, ?, ?, ?)}";
        String modSql = "{call modify_wedding_participant(?, ?, ?, ?, ?)}";
        String delSql = "{call delete_wedding_participant(?, ?)}";

        //Delete
        for (DomParticipant initPart : lst)
        {
            // Stored participants with no equal entry in the new list are deleted first. The flag
            // false keeps each call from committing on its own.
            if (!lstParts.contains(initPart))
            {
                MParticipant.instance().deleteParticipant(connection, initPart, delSql, weddingId, false);
            }
        }
        
        for (DomParticipant part2 : lstParts)
        {
            // A new participant with no equal stored entry is inserted; one that is already stored
            // is instead checked for changed fields below.
            if (!lst.contains(part2))
            {
                //Add
                MParticipant.instance().createParticipant(connection, weddingId, part2, insSql, false);
            }
            else
            {
                // Walks the stored list and stops at the first stored entry whose fields all
                // match, in which case nothing is written. Before that point, a stored entry equal
                // to the new one but with differing fields triggers a single modify.
                for (DomParticipant initPart : lst)
                {
                    // hasEqualFields is tested first, so an identical stored entry ends the search
                    // even if it is not the one equal to part2.
                    if (initPart.hasEqualFields(part2) == false)
                    {
                        if (initPart.equals(part2)) 
                        {
                            MParticipant.instance().modifyParticipant(connection, weddingId, part2, modSql, false);
                            break;
                        }
                    }
                    else 
                    {
                        break;
                    }
                }
                
            }
        }

        // With commit false, the caller owns the transaction and must commit or roll back. Nothing
        // in this method rolls back on failure.
        if (commit)
        {
            connection.commit();
        }
    }
    
    public List<DomWeddingHistory> getWeddingHistory(int weddingId) throws SQLException 
    {
        // Starts as an empty list, so a missing connection, a missing statement or no rows all
        // yield an empty list rather than null.
        List<DomWeddingHistory> result = new ArrayList<>();
        String sql = 
            " SELECT *"
                + " FROM v_my_weddings_history"
            + " WHERE wedding_id = ? ";
        
        try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider()))
        {
            if (connection != null)
            {
                try (PreparedStatement ps = Session.prepareStatement(connection, sql))
                {
                    if (ps != null)
                    {
                        int id = 0;
                        // Rows are not ordered by the query, so history entries come back in
                        // whatever order the view returns.
                        ps.setObject(++id, weddingId, Types.INTEGER);

                        // Each history entry is built only from these named columns; a column the
                        // view provides but this set omits is ignored.
                        Set<String> cols = Util.createStringSet(
                            "id", "wedding_id", "document_number", 
                            "congregation_id", "congregation_name",
                            "application_date", 
                            "state", 
                            "event_date", "event_date_fuzzy_end", "event_start", "event_end", 
                            "scriptural_passage", "legitimation", 
                            "officiant_id", "location_id",
                            "comment", 
                            "bride_id", "bride_firstname", "bride_lastname", "bride_birthdate", "bride_code", "bride_marital_status", 
                            "groom_id", "groom_firstname", "groom_lastname", "groom_birthdate", "groom_code", "groom_marital_status", 
                            "new_congregation_id", "marriage_is_registered", "marriage_reg_date", "marriage_reg_place", "marriage_cert_no", 
                            "marriage_convention_verified", "book", "page", 
                            "modified_comment", "modified_on", "modified_by", "deleted"
                        );

                        try (ResultSet rs = ps.executeQuery())
                        {
                            // Every matching row becomes one entry, so a wedding with several
                            // recorded changes yields several entries.
                            while (rs.next())
                            {
                                result.add(new DomWeddingHistory(rs, cols));
                            }
                        }
                    }
                }
            }
        }
        catch (SQLException e)
        {
            logger.error("Failed to load wedding history", e);
            throw e;
        }
        
        return result;
    }
    
}
