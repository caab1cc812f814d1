/*
 * Base of the search expressions: keeps the criteria in the order they were added. toString joins
 * the non-empty texts of the criteria with ", "; getType tells the kind of search.
 */
package eelk.koguja.lib.search;

import java.util.ArrayList;
import java.util.List;

public abstract class Expression
	{
	private final List<Criterion<?>> criteria = new ArrayList<Criterion<?>>();

	/**
	 * Returns the criterion, so a subclass can register it where it creates it.
	 */
	protected <C extends Criterion<?>> C addCriterion(C c)
		{
		criteria.add(c);
		return c;
		}

	protected int getType()
		{
		return 0;
		}

	@Override
	public String toString()
		{
		StringBuilder result = new StringBuilder();
		for (Criterion<?> c : criteria)
			{
			// A criterion without a value is skipped before its toString runs, because several
			// overrides in PersonExpression do not expect a null value.
			if (c.getValue() == null)
				continue;
			String text = c.toString();
			if (text == null || text.isEmpty())
				continue;
			if (result.length() > 0)
				result.append(", ");
			result.append(text);
			}
		return result.toString();
		}
	}
