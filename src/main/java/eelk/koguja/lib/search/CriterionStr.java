/*
 * A search criterion with a String value. An empty string counts as no value, so it renders as an
 * empty string too.
 */
package eelk.koguja.lib.search;

public class CriterionStr extends Criterion<String>
	{
	public CriterionStr(String name, String userName)
		{
		super(name, userName);
		}

	@Override
	public String toString()
		{
		String value = getValue();
		return value == null || value.isEmpty() ? "" : super.toString();
		}
	}
