/*
 * One search criterion: an internal key, a localized label and the value the user entered. toString
 * renders 'label=value', or an empty string while no value is set.
 */
package eelk.koguja.lib.search;

public class Criterion<V>
	{
	private final String name;
	private final String userName;
	private V value;

	public Criterion(String name, String userName)
		{
		this.name = name;
		this.userName = userName;
		}

	public String getName()
		{
		return name;
		}

	public String getUserName()
		{
		return userName;
		}

	public V getValue()
		{
		return value;
		}

	public void setValue(V value)
		{
		this.value = value;
		}

	@Override
	public String toString()
		{
		return value == null ? "" : userName + "=" + value;
		}
	}
