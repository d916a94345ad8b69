/*
 * Holds at most the ten newest integers: add and addCapped append at the tail, then drop the
 * oldest entries from the head.
 */
package com.zalritec.ism.traffic;

import java.util.LinkedList;

public final class BoundedIntList extends LinkedList
{
	public BoundedIntList()
	{
	}

	public final boolean addCapped(final Integer integer)
	{
		final boolean add = super.add(integer);
		if (this.size() > 10)
		{
			this.removeRange(0, this.size() - 10);
		}
		return add;
	}

	@Override
	public boolean add(Object o) {
		return this.addCapped((Integer) o);
	}
}
