/*
 * A search criterion with a Double value, such as a donation amount.
 */
package eelk.koguja.lib.search;

public class CriterionFlt extends Criterion<Double>
	{
	public CriterionFlt(String name, String userName)
		{
		super(name, userName);
		}
	}
