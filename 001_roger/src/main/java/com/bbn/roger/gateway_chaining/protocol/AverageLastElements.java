/*
 * Keeps only the most recent `limit` integers, oldest first, and averages them; both operations
 * lock on the list itself so adds and averages from different threads do not interleave.
 */
package com.bbn.roger.gateway_chaining.protocol;

import java.util.LinkedList;

public class AverageLastElements extends LinkedList<Integer>{

	private static final long serialVersionUID = 1L;


	private final int limit;

	public AverageLastElements(int limit) {
		this.limit = limit;
	}

	@Override
	public boolean add(Integer integer) {
		synchronized (this) {
		super.add(integer);
		// Evicts from the head until at most `limit` remain; with limit 5, a sixth add removes the
		// first value.
		while (size() > limit) { super.remove(); }
		}
		return true;
	}

	public Integer calculateAverage() {
	  synchronized (this) {
		  int sum=0;
		  for(Integer i : this) {
			  sum+=i;
		  }
		  if (size()>0) {
			  // Integer division: values 100 and 101 average to 100; an empty list yields null
			  // instead.
			  return sum/size();
		  } else {
			  return null;
		  }
	  }
	}
}
