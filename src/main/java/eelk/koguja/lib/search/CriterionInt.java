/*
 * A search criterion with an Integer value, such as an id or an age.
 */
package eelk.koguja.lib.search;

public class CriterionInt extends Criterion<Integer>
	{
	public CriterionInt(String name, String userName)
		{
		super(name, userName);
		}
	}
