/*
 * A search criterion with a java.sql.Date value, bound with setDate.
 */
package eelk.koguja.lib.search;

import java.sql.Date;

public class CriterionDdt extends Criterion<Date>
	{
	public CriterionDdt(String name, String userName)
		{
		super(name, userName);
		}
	}
