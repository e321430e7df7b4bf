/*
 * Contract for an integer counter whose updates return the new value.
 */
package com.lorleno.core.module.count;

public interface ICounter {

	int addCount();

	int addCount(int count);

	int subCount();

	int subCount(int count);

	int getCount();

}
