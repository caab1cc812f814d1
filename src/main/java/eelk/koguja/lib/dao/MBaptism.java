/*
 * Reads and writes baptism records, their participants, godparents and change history, both
 * through its own SQL and through the five statement templates handed to the MBaseDao base class.
 * The overridden create, modify, delete, get and search callbacks receive a statement already
 * prepared from the matching template and bind values by position, so the order of set calls must
 * track the parameter order of each database function exactly. The static helpers and the
 * single-argument wrappers open their own connection from Session.sconnection, log any
 * SQLException and rethrow it. The overloads that take a Connection do the work inside the
 * caller's transaction. Participants and godparents are saved by comparing the stored list with
 * the wanted list and issuing only deletes, inserts and updates for the differences.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Configuration;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomBaptismHistory;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.BaptismExpression;
import eelk.koguja.lib.search.BaptismResult;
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

public class MBaptism extends MBaseDao<DomBaptism, BaptismExpression, BaptismResult>
{
    private static final Logger logger = LogManager.getLogger(MBaptism.class);
    /**
     * Built lazily by instance() on first use and shared by every later caller.
     */
    private static MBaptism theInstance;
    private DataSource dataSource;

    private MBaptism()
    {
        // Parameter indexes count the return slot as 1. In the create template index 2 is the
        // first create_baptism argument, index 3 is the argument of the nested
        // get_next_baptism_doc_nr select, and indexes 4 to 20 are the rest, 20 in all. The modify
        // template has indexes 1 to 21, and the search template has 20 filter parameters after a
        // {0} placeholder that stands in for the column list.
        super("{?=call create_baptism(?, (select get_next_baptism_doc_nr(?))," +
                        "?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                        "?, ?, ?, ?, ?, ?, ?, ?)}",

                "{?=call modify_baptism(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                        "?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}",

                "{call delete_baptism(?, ?)}",

                "SELECT * FROM v_my_baptisms WHERE id = ?",

                "SELECT {0} FROM f_search_baptism(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                        "?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    }

    /**
     * The first call constructs the object and every later call returns that same instance.
     */
    public static MBaptism instance()
    {
        if(theInstance == null)
        {
            theInstance = new MBaptism();
        }
        return theInstance;
    }

    /**
     * Looks for a baptism not yet linked to a person record (person_id IS NULL) whose event date
     * and stored person name and birth date equal the given ones. Because SQL equality with NULL
     * is never true, a person with a null birth date or name never matches, and the method then
     * returns null.
     */
    public static DomBaptism getBaptismForPerson(Date eventDate, DomPerson person)
            throws SQLException
    {
        DomBaptism result = null;
        try(Connection connection = Session.sconnection(new DefaultServiceSessionProvider()))
        {
            String sql = "SELECT * FROM v_my_baptisms WHERE person_id IS NULL AND event_date = ? AND person_lastname = ? " +
                    "AND person_firstname = ? AND person_birthdate = ?";
            try(PreparedStatement ps = Session.prepareStatement(connection, sql))
            {
                // When no statement could be prepared the method returns null without querying, so
                // callers cannot tell this apart from "no match".
                if(ps == null)
                {
                    return result;
                }
                int id = 0;
                //WHERE person_id IS NULL AND event_date = ?
                ps.setDate(++id, eventDate);
                //AND person_lastname = ?
                ps.setString(++id, person.getLastName());
                //AND person_firstname = ?
                ps.setString(++id, person.getFirstName());
                //AND person_birthdate = ?
                ps.setDate(++id, person.getBirthDate());
                try(ResultSet rs = ps.executeQuery())
                {
                    // Only the first row is used, and the query has no ORDER BY, so when several
                    // unlinked records match, the database decides which one is returned.
                    result = rs.next() ? new DomBaptism(rs) : null;
                }
            }
        }
        catch(SQLException e)
        {
            logger.error("Failed to load baptism candidate for person", e);
            // The error is logged here and still thrown, so callers must handle it too.
            throw e;
        }
        return result;
    }

    /**
     * Because rows are sorted by event_date descending, the first row read is the person's most
     * recent baptism. For example, events dated in 1990 and in 2005 yield the 2005 record.
     */
    public static DomBaptism getBaptismForPerson(int personId) throws SQLException
    {
        DomBaptism result = null;
        try(Connection connection = Session.sconnection(new DefaultServiceSessionProvider()))
        {
            String sql = "SELECT * FROM v_my_baptisms WHERE person_id = ? ORDER BY event_date DESC";
            try(PreparedStatement ps = Session.prepareStatement(connection, sql))
            {
                if(ps == null)
                {
                    return result;
                }
                int id = 0;
                //WHERE person_id = ?
                ps.setInt(++id, personId);
                try(ResultSet rs = ps.executeQuery())
                {
                    result = rs.next() ? new DomBaptism(rs) : null;
                }
            }
        }
        catch(SQLException e)
        {
            logger.error("Failed to load baptism for person", e);
            throw e;
        }
        return result;
    }

    /**
     * Returns true when the stored copy was modified after the given in-memory copy. For example,
     * a copy loaded with modified_on 10:00 while the stored row says 10:05 is dirty. With equal
     * timestamps it is not, because before() is strict. A null argument, or a record that no
     * longer exists (ObjectNotFound), counts as not dirty.
     */
    public static boolean isDirty(DomBaptism baptism) throws SQLException
    {
        if(baptism == null)
        {
            return false;
        }

        DomBaptism b = null;
        try
        {
            b = instance().get(baptism.getId());
        }
        catch(ObjectNotFound e)
        {
            return false;
        }

        return baptism.getModified_on().before(b.getModified_on());
    }

    /**
     * Calls the same numbering function that the create template nests, so it can show the number
     * a new record would likely receive. Index 1 is the VARCHAR result and index 2 the
     * congregation, which may be null.
     */
    public static String getNextDocNr(Integer congregation) throws SQLException
    {
        String result = null;
        try(Connection connection = Session.sconnection(new DefaultServiceSessionProvider()))
        {
            String sql = "{?=call get_next_baptism_doc_nr(?)}";
            try(CallableStatement cs = Session.prepareCall(connection, sql))
            {
                if(cs == null)
                {
                    return result;
                }
                int id = 0;
                cs.registerOutParameter(++id, Types.VARCHAR);
                // setObject with Types.INTEGER lets a null congregation pass through as a typed
                // SQL NULL, which setInt could not do.
                cs.setObject(++id, congregation, Types.INTEGER);
                cs.execute();
                result = cs.getString(1);
            }
        }
        catch(SQLException e)
        {
            logger.error("Failed to load next baptism document number", e);
            throw e;
        }
        return result;
    }

    @Override
    public void setDataSource(DataSource ds)
    {
        dataSource = ds;
    }

    /**
     * The statement is cast to CallableStatement because the create template is a call escape with
     * a return value. The method returns the new id, or -1 when no statement was prepared.
     */
    @Override
    public int create(Connection connection, PreparedStatement statement, DomBaptism baptism) throws SQLException
    {
        if(statement != null)
        {
            int result = -1;
            int id = 0;
            CallableStatement cs = (CallableStatement)statement;
            cs.registerOutParameter(++id, Types.INTEGER);
            // Index 2 gets the congregation resolved with the configured fallback, so it is filled
            // even when the record has no congregation of its own; with neither it is SQL NULL.
            Integer congId = resolveCongregationId(baptism.getCongregationId());
            cs.setObject(++id, congId, Types.INTEGER);

            // Indexes 3 and 4 both receive the record's own congregation, not the resolved one.
            // Index 3 feeds get_next_baptism_doc_nr inside the call and index 4 is
            // create_baptism's own argument, so both stay null together when the record has none.
            if(baptism.getCongregationId() == null)
            {
                cs.setNull(++id, Types.INTEGER);
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, baptism.getCongregationId());
                cs.setInt(++id, baptism.getCongregationId());
            }

            cs.setString(++id, baptism.getCongregationName());
            // The following binds must stay in the function's argument order, ending with book at
            // index 19 and page at index 20.
            cs.setDate(++id, baptism.getApplicationDate());

            if(baptism.getState() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, baptism.getState());
            }

            cs.setDate(++id, baptism.getEventDate());
            cs.setDate(++id, baptism.getEventFuzzyDate());
            cs.setTime(++id, baptism.getEventStart());
            cs.setTime(++id, baptism.getEventEnd());
            cs.setString(++id, baptism.getScripturalPassage());
            cs.setString(++id, baptism.getLegitimation());

            if(baptism.getOffciantId() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, baptism.getOffciantId());
            }

            if(baptism.getLocationId() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, baptism.getLocationId());
            }

            cs.setString(++id, baptism.getComment());

            if(baptism.getPersonId() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, baptism.getPersonId());
            }

            if(baptism.getIsGodFather() == null)
            {
                cs.setNull(++id, Types.BOOLEAN);
            }
            else
            {
                cs.setBoolean(++id, baptism.getIsGodFather());
            }

            cs.setString(++id, baptism.getBook());
            cs.setString(++id, baptism.getPage());

            cs.execute();
            // getInt reports SQL NULL as 0, so the getObject check keeps a NULL result from
            // overwriting the record's id with 0. The 0 is still returned to the caller in that
            // case.
            result = cs.getInt(1);
            if(cs.getObject(1) != null)
                baptism.setId(result);
            return result;
        }
        return -1;
    }

    /**
     * Binds the record id at index 2 ahead of the same fields create uses, plus the change comment
     * as the last argument. It returns the passed object itself, not a copy reloaded from the
     * database.
     */
    @Override
    public DomBaptism modify(Connection connection, PreparedStatement statement, DomBaptism baptism) throws SQLException
    {
        if(statement != null)
        {
            int id = 0;
            CallableStatement cs = (CallableStatement)statement;
            cs.registerOutParameter(++id, Types.INTEGER);

            cs.setInt(++id, baptism.getId());
            // Unlike create, only one raw congregation argument follows the resolved one, because
            // the modify template has no nested numbering call.
            cs.setObject(++id, resolveCongregationId(baptism.getCongregationId()), Types.INTEGER);

            if(baptism.getCongregationId() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, baptism.getCongregationId());
            }

            cs.setString(++id, baptism.getCongregationName());
            cs.setDate(++id, baptism.getApplicationDate());
            if(baptism.getState() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
            {
                cs.setInt(++id, baptism.getState());
            }

            cs.setDate(++id, baptism.getEventDate());
            cs.setDate(++id, baptism.getEventFuzzyDate());
            cs.setTime(++id, baptism.getEventStart());
            cs.setTime(++id, baptism.getEventEnd());
            cs.setString(++id, baptism.getScripturalPassage());
            cs.setString(++id, baptism.getLegitimation());

            if(baptism.getOffciantId() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
                cs.setInt(++id, baptism.getOffciantId());

            if(baptism.getLocationId() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
                cs.setInt(++id, baptism.getLocationId());

            cs.setString(++id, baptism.getComment());

            if(baptism.getPersonId() == null)
            {
                cs.setNull(++id, Types.INTEGER);
            }
            else
                cs.setInt(++id, baptism.getPersonId());
            if(baptism.getIsGodFather() == null)
            {
                cs.setNull(++id, Types.BOOLEAN);
            }
            else
                cs.setBoolean(++id, baptism.getIsGodFather());

            cs.setString(++id, baptism.getBook());
            cs.setString(++id, baptism.getPage());
            // modified_comment is the 21st and last parameter. It has no counterpart in create.
            cs.setString(++id, baptism.getModifiedComment());

            cs.execute();
        }
        return baptism;
    }

    /**
     * An explicit id always wins. Without one, the congregation held in Configuration is used, and
     * when neither is present the result is null. For example, a null record value with a
     * configured congregation of 7 resolves to 7.
     */
    private static Integer resolveCongregationId(Integer explicitCongregationId)
    {
        if(explicitCongregationId != null)
        {
            return explicitCongregationId;
        }

        if(Configuration.congregation != null)
        {
            return Configuration.congregation.getId();
        }

        return null;
    }

    @Override
    public List<DomBaptism> find(Connection connection, PreparedStatement statement, Object object, String... fields) throws SQLException
    {
        return null;
    }

    /**
     * Binds the 20 search filters in the parameter order of f_search_baptism. Integer filters go
     * through setObject with Types.INTEGER so that an unset filter is sent as SQL NULL. The method
     * returns null when no statement was prepared.
     */
    @Override
    public List<BaptismResult> search(Connection connection, PreparedStatement ps, BaptismExpression e, String... fields) throws SQLException
    {
        if(ps != null)
        {
            int id = 0;
            ps.setString(++id, Util.emptyToNull(e.documentNumberFrom.getValue()));
            ps.setString(++id, Util.emptyToNull(e.documentNumberTo.getValue()));
            ps.setObject(++id, e.congregation.getValue(), Types.INTEGER);
            ps.setObject(++id, e.state.getValue(), Types.INTEGER);
            ps.setObject(++id, e.stateExcept.getValue(), Types.INTEGER);
            ps.setDate(++id, e.eventDateStart.getValue());
            ps.setDate(++id, e.eventDateEnd.getValue());
            ps.setDate(++id, e.appDateStart.getValue());
            ps.setDate(++id, e.appDateEnd.getValue());
            ps.setTime(++id, e.eventTimeStart.getValue());
            ps.setTime(++id, e.eventTimeEnd.getValue());
            ps.setObject(++id, e.place.getValue(), Types.INTEGER);
            // The main person's filters come as last name then first name, but the participant
            // filters below come as first name then last name. Each pair must match the order of
            // the function's arguments.
            ps.setString(++id, Util.metaToDb(e.lastName.getValue()));
            ps.setString(++id, Util.metaToDb(e.firstName.getValue()));
            ps.setDate(++id, e.birthDate.getValue());
            ps.setObject(++id, e.ageFrom.getValue(), Types.INTEGER);
            ps.setObject(++id, e.ageTo.getValue(), Types.INTEGER);
            ps.setObject(++id, e.sex.getValue(), Types.INTEGER);
            ps.setString(++id, Util.metaToDb(Util.emptyToNull(e.participantFirstName.getValue())));
            ps.setString(++id, Util.metaToDb(Util.emptyToNull(e.participantLastName.getValue())));

            try(ResultSet rs = ps.executeQuery())
            {
                return BaptismResult.fromResultSet(rs);
            }
        }
        return null;
    }

    /**
     * Accepts either a DomBaptism or a bare Integer id. Any other type fails at the cast. The
     * second argument is the configured congregation id, or -1 when none is set.
     */
    @Override
    public int delete(Connection connection, PreparedStatement statement, Object object) throws SQLException
    {
        if(statement != null)
        {
            CallableStatement cs = (CallableStatement)statement;
            int id = 0;
            int objectID = (object instanceof DomBaptism) ? ((DomBaptism)object).getId() : (Integer)object;
            cs.setObject(++id, objectID, Types.INTEGER);
            cs.setObject(++id, Configuration.congregation != null ? Configuration.congregation.getId() : -1, Types.INTEGER);
            cs.execute();
            // The deletion is committed here on the given connection, so any earlier uncommitted
            // work on that connection is committed with it.
            connection.commit();
            return objectID;
        }
        return -1;
    }

    /**
     * The id is bound as an INTEGER. When column names are passed, the record is built only from
     * those columns. When no row matches, or no statement was prepared, the method returns null.
     */
    @Override
    public DomBaptism get(Connection connection, PreparedStatement statement, Object object, String... fields) throws SQLException
    {
        if(statement != null)
        {
            int id = 0;
            statement.setObject(++id, object, Types.INTEGER);
            try(ResultSet rs = statement.executeQuery())
            {
                if(rs.next())
                {
                    return fields.length > 0 ? new DomBaptism(rs, Util.createStringSet(fields)) : new DomBaptism(rs);
                }
            }
        }
        return null;
    }

    /**
     * Opens its own connection. Use the overload that takes a Connection to read inside an ongoing
     * transaction.
     */
    public List<DomParticipant> getParticipants(int baptismId) throws SQLException
    {
        List<DomParticipant> result = null;

        try(Connection connection = Session.sconnection(new DefaultServiceSessionProvider()))
        {
            result = getParticipants(connection, baptismId);
        }
        catch(SQLException e)
        {
            logger.error("Failed to load baptism participants", e);
            throw e;
        }

        return result;
    }

    public List<DomParticipant> getParticipants(Connection connection, int baptismId) throws SQLException
    {
        List<DomParticipant> result = null;

        String sql = "SELECT * FROM v_baptisms_participants WHERE baptism_id = ?";

        try(PreparedStatement ps = Session.prepareStatement(connection, sql))
        {
            if(ps != null)
            {
                int id = 0;
                ps.setInt(++id, baptismId);
                try(ResultSet rs = ps.executeQuery())
                {
                    // Only these seven view columns are mapped onto each participant.
                    result = MParticipant.fromResultSet(rs, Util.createStringSet(
                            "id",
                            "baptism_id",
                            "person_id",
                            "role_id",
                            "person_firstname",
                            "person_lastname",
                            "person_deathdate"));
                }
            }
        }

        return result;
    }

    public void setParticipants(int baptismId, List<DomParticipant> lstParts) throws SQLException
    {
        try(Connection connection = Session.sconnection(new DefaultServiceSessionProvider()))
        {
            setParticipants(connection, baptismId, lstParts, true);
        }
        catch(SQLException e)
        {
            logger.error("Failed to update baptism participants", e);
            throw e;
        }
    }

    /**
     * Deletes stored participants missing from the new list before creating or updating anything,
     * using DomParticipant.equals through List.contains to match items. Passing false for commit
     * lets the caller group this with other changes. The nested create, modify and delete calls
     * also pass false, so nothing is committed part-way.
     */
    public void setParticipants(Connection connection, int baptismId, List<DomParticipant> lstParts, boolean commit) throws SQLException
    {
        List<DomParticipant> lst = getParticipants(connection, baptismId);
        
        String insSql = "{?=call create_baptism_participant(?, ?, ?, ?)}";
        String modSql = "{call modify_baptism_participant(?, ?, ?, ?, ?)}";
        String delSql = "{call delete_baptism_participant(?, ?)}";
        
        //lookup deleted items and remove items from parent
        for(DomParticipant initPart : lst)
        {
            if(!lstParts.contains(initPart))
            {
                MParticipant.instance().deleteParticipant(connection, initPart, delSql, baptismId, false);
            }
        }

        //lookup added and modified items and add/update items
        for(DomParticipant part : lstParts)
        {
            //check for added items
            if(!lst.contains(part))
            {
                MParticipant.instance().createParticipant(connection, baptismId, part, insSql, false);
            }
            else
            {
                //check for changes in items
                for(DomParticipant initPart : lst)
                {
                    // hasEqualFields is tested before equals, so a participant with no changes
                    // breaks out without an update. Only a stored item that equals the new one yet
                    // differs in its fields triggers modifyParticipant.
                    if(initPart.hasEqualFields(part))
                    {
                        break;
                    }
                    if(initPart.equals(part))
                    {
                        //changes between members, update part
                        MParticipant.instance().modifyParticipant(connection, baptismId, part, modSql, false);
                        break;
                    }
                }
            }
        }
        // Without commit the changes stay pending on the connection until the caller commits or
        // rolls back.
        if(commit)
        {
            connection.commit();
        }
    }

    public List<DomPerson> getGodParents(int baptismId) throws SQLException
    {
        List<DomPerson> result = null;
        try(Connection connection = Session.sconnection(new DefaultServiceSessionProvider()))
        {
            result = getGodParents(connection, baptismId);
        }
        catch(SQLException e)
        {
            logger.error("Failed to load baptism godparents", e);
            throw e;
        }
        return result;
    }

    /**
     * Maps only id, firstname and lastname, so the returned DomPerson objects hold just these
     * fields.
     */
    public List<DomPerson> getGodParents(Connection connection, int baptismId) throws SQLException
    {
        List<DomPerson> result = null;

        String sql = "SELECT * FROM v_baptisms_godparents WHERE baptism_id = ?";
        try(PreparedStatement ps = Session.prepareStatement(connection, sql))
        {
            if(ps != null)
            {
                int id = 0;
                ps.setInt(++id, baptismId);
                try(ResultSet rs = ps.executeQuery())
                {
                    result = MPerson.fromResultSet(rs, Util.createStringSet("id", "firstname", "lastname"));
                }
            }
        }
        return result;
    }

    /**
     * Unlike the participant and godparent loaders, this one returns an empty list rather than
     * null when no statement is prepared or no rows exist. One DomBaptismHistory is built for each
     * row, limited to the listed columns.
     */
    public List<DomBaptismHistory> getBaptismHistory(int baptismId) throws SQLException
    {
        List<DomBaptismHistory> result = new ArrayList<>();
        try(Connection connection = Session.sconnection(new DefaultServiceSessionProvider()))
        {
            String sql = " SELECT * FROM v_my_baptisms_history WHERE baptism_id = ? ";
            try(PreparedStatement ps = Session.prepareStatement(connection, sql))
            {
                if(ps == null)
                {
                    return result;
                }
                int id = 0;
                ps.setObject(++id, baptismId, Types.INTEGER);

                Set<String> cols = Util.createStringSet(
                        "id",
                        "baptism_id",
                        "congregation_id",
                        "congregation_name",
                        "application_date",
                        "state",
                        "event_date",
                        "event_date_fuzzy_end",
                        "event_start",
                        "event_end",
                        "donation_id",
                        "scriptural_passage",
                        "legitimation",
                        "officiant_id",
                        "location_id",
                        "comment",
                        "person_id",
                        "person_firstname",
                        "person_lastname",
                        "person_birthdate",
                        "person_code",
                        "is_godfather",
                        "modified_comment",
                        "modified_on",
                        "modified_by",
                        "deleted");

                try(ResultSet rs = ps.executeQuery())
                {
                    while(rs.next())
                    {
                        result.add(new DomBaptismHistory(rs, cols));
                    }
                }
            }
        }
        catch(SQLException e)
        {
            logger.error("Failed to load baptism history", e);
            throw e;
        }
        return result;
    }

    public void setGodParents(int baptismId, List<DomPerson> lstGodParents) throws SQLException
    {
        try(Connection connection = Session.sconnection(new DefaultServiceSessionProvider()))
        {
            setGodParents(connection, baptismId, lstGodParents, true);
        }
        catch(SQLException e)
        {
            logger.error("Failed to update baptism godparents", e);
            throw e;
        }
    }

    /**
     * Works in two passes. The first removes stored godparents absent from the new list, and the
     * second adds listed godparents that are not stored, with membership decided by
     * DomPerson.equals. For example, a stored list of A and B and a new list of B and C removes A,
     * then adds C.
     */
    public void setGodParents(Connection connection, int baptismId, List<DomPerson> lstGodParents, boolean commit) throws SQLException
    {
        List<DomPerson> lst = getGodParents(connection, baptismId);

        String sql = "{call remove_baptism_godparent(?, ?, ?)}";

        try(CallableStatement cs = Session.prepareCall(connection, sql))
        {
            if(cs != null)
            {
                // Parameter 3, the configured congregation or -1, is the same for every call, so
                // it is set once. Only parameters 1 and 2 are rebound on each pass of the loop
                // before the statement is run again.
                cs.setInt(3, Configuration.congregation != null ? Configuration.congregation.getId() : -1);

                //lookup deleted items
                for(DomPerson person : lst)
                {
                    if(!lstGodParents.contains(person))
                    {
                        cs.setInt(1, baptismId);
                        cs.setInt(2, person.getId());
                        cs.execute();
                    }
                }
            }
        }
        
        sql = "{call add_baptism_godparent(?, ?, ?)}";
        
        try(CallableStatement cs = Session.prepareCall(connection, sql))
        {
            if(cs != null)
            {
                // The add statement is a separate call, so its congregation parameter has to be
                // set again here.
                cs.setInt(3, Configuration.congregation != null ? Configuration.congregation.getId() : -1);
                //lookup added items
                for(DomPerson person : lstGodParents)
                {
                    if(!lst.contains(person))
                    {
                        cs.setInt(1, baptismId);
                        cs.setInt(2, person.getId());
                        cs.execute();
                    }
                }
            }
        }
        // Commits only when asked, so the transactional overload leaves the decision to the
        // caller.
        if(commit)
        {
            connection.commit();
        }
    }
}
