/*
 * The generic data-access contract: create, modify, delete, get and search of one kind of object.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.model.ObjectNotFound;

import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

public interface IDao<T, E, R> {
	void setDataSource(DataSource ds);

	int create(T object, boolean commit) throws SQLException;

	T modify(T object, boolean commit) throws SQLException;

	int delete(Object id) throws ObjectNotFound;

	T get(Object id) throws ObjectNotFound;

	List<R> search(E expression, String... fields) throws SQLException;
}
