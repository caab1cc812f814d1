/*
 * A search criterion with a Boolean value. encode gives the Gen. resource key for a value, which
 * Resources.getGenString turns into the localized yes or no.
 */
package eelk.koguja.lib.search;

public class CriterionBln extends Criterion<Boolean>
	{
	public static final String YES_KEY = "Yes";
	public static final String NO_KEY = "No";

	public CriterionBln(String name, String userName)
		{
		super(name, userName);
		}

	/**
	 * Returns "Yes" for true and "No" for false or null.
	 */
	public String encode(Boolean value)
		{
		return Boolean.TRUE.equals(value) ? YES_KEY : NO_KEY;
		}
	}
