/*
 * Looks up person attributes by id from a cache loaded on first use.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.model.DomAttribute;

import java.util.Map;

public class MAttribute
{
	private static MAttribute theInstance;

	private Map<Integer, DomAttribute> cache;

	private MAttribute() {
	}

	public static MAttribute instance() {
		if (theInstance == null)
			theInstance = new MAttribute();
		return theInstance;
	}

	/**
	 * The attribute, whose text is its name; null for an unknown id.
	 */
	public DomAttribute getCashed(int id) {
		if (cache == null)
			cache = MCongregation.loadCache("SELECT * FROM attributes", DomAttribute::new);
		return cache == null ? null : cache.get(id);
	}
}
