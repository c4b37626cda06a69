package de.ixmevo.misc;

import java.util.Vector;

/**
 * The Class EmptyListHolder.
 */
public final class EmptyListHolder {

	/**
	 * Instantiates a new empty list holder.
	 */
	public EmptyListHolder() {
		Vector tmp = new Vector();
	}

}
