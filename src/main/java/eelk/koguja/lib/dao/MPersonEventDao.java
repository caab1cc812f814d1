/*
 * Base of the DAOs of a person's one-row church events (confirmations, funerals): reads the
 * person's most recent event from a v_my_* view and writes an event back through a modify
 * function taking id, person, congregation, event date and comment.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomPersonEvent;
import eelk.koguja.lib.search.Expression;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.service.DefaultServiceSessionProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import javax.sql.DataSource;

public abstract class MPersonEventDao<T extends DomPersonEvent> extends MBaseDao<T, Expression, Result>
{
	private final String personSql;
	private final MCongregation.RowReader<T> reader;
	private DataSource dataSource;

	/**
	 * personSql selects the person's events, most recent first, with the person id as its only
	 * placeholder.
	 */
	protected MPersonEventDao(String modifySql, String personSql, MCongregation.RowReader<T> reader) {
		super(null, modifySql, null, null, null);
		this.personSql = personSql;
		this.reader = reader;
	}

	@Override
	public void setDataSource(DataSource ds) {
		dataSource = ds;
	}

	/**
	 * The person's most recent event, or null.
	 */
	protected T getForPerson(int personId) throws SQLException {
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider());
				PreparedStatement ps = Session.prepareStatement(connection, personSql)) {
			if (ps == null)
				return null;
			ps.setInt(1, personId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? reader.read(rs) : null;
			}
		}
	}

	@Override
	public T modify(Connection connection, PreparedStatement s, T object) throws SQLException {
		if (s != null) {
			int id = 0;
			s.setInt(++id, object.getId());
			s.setObject(++id, object.getPersonId(), Types.INTEGER);
			s.setObject(++id, object.getCongregationId(), Types.INTEGER);
			s.setDate(++id, object.getEventDate());
			s.setString(++id, object.getComment());
			s.execute();
		}
		return object;
	}

	@Override
	public int create(Connection connection, PreparedStatement s, T object) throws SQLException {
		return -1;
	}

	@Override
	public int delete(Connection connection, PreparedStatement s, Object object) throws SQLException {
		return -1;
	}

	@Override
	public T get(Connection connection, PreparedStatement s, Object id, String... fields) throws SQLException {
		return null;
	}

	@Override
	public List<T> find(Connection connection, PreparedStatement s, Object where, String... fields) throws SQLException {
		return null;
	}

	@Override
	public List<Result> search(Connection connection, PreparedStatement s, Expression expression, String... fields) throws SQLException {
		return null;
	}
}
