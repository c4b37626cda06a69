package de.ixmevo.misc;

/**
 * The Class EmptyListHolder.
 */
public final class EmptyListHolder {

	/**
	 * Instantiates a new empty list holder.
	 */
	public EmptyListHolder() {
	}

}
