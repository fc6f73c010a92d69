/*
 * Orders map keys by the strings they map to in base and breaks ties by the keys themselves, so
 * two distinct keys never compare equal.
 */
package com.elnolia.uploader.services;

import java.util.Comparator;
import java.util.Map;

class ValueComparator implements Comparator
{
	final ServicePreferences owner;
	Map base;

	public ValueComparator(ServicePreferences owner, Map base)
	{
		this.owner = owner;
		this.base = base;
	}

	public int compareValues(String a, String b)
	{
		int order = ((String)base.get(a)).compareTo((String)base.get(b));
		return order != 0 ? order : a.compareTo(b);
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		return compareValues((String)o1, (String)o2);
	}
}
