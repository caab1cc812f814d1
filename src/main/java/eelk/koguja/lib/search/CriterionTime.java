/*
 * A search criterion with a java.sql.Time value, bound with setTime.
 */
package eelk.koguja.lib.search;

import java.sql.Time;

public class CriterionTime extends Criterion<Time>
	{
	public CriterionTime(String name, String userName)
		{
		super(name, userName);
		}
	}
