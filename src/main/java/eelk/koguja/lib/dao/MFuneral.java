/*
 * Reads a person's funeral from v_my_funerals and writes it back through modify_funeral, as when
 * two persons merge.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.model.DomFuneral;

import java.sql.SQLException;

public class MFuneral extends MPersonEventDao<DomFuneral>
{
	private static MFuneral theInstance;

	private MFuneral() {
		super("{call modify_funeral(?, ?, ?, ?, ?)}",
				"SELECT * FROM v_my_funerals WHERE person_id = ? ORDER BY event_date DESC", DomFuneral::new);
	}

	public static MFuneral instance() {
		if (theInstance == null)
			theInstance = new MFuneral();
		return theInstance;
	}

	public DomFuneral getFuneralForPerson(int personId) throws SQLException {
		return getForPerson(personId);
	}
}
