/*
 * Contract for objects that report a single integer size when asked.
 */
package de.dranorex.event;

public interface SizeProvider {
	public int size();
}
