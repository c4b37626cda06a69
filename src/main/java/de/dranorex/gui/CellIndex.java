/*
 * Holds a row and column, both -1 until set; two instances are equal when both values match.
 */
package de.dranorex.gui;

final class CellIndex {

	public int row = -1;
	public int column = -1;

	public final boolean equals(Object obj) {
		if (obj instanceof CellIndex) {
			if (((CellIndex) obj).row == this.row && ((CellIndex) obj).column == this.column) {
				return true;
			} else return false;
		} else return false;
	}

	public final int hashCode() {
		return 1;
	}
}
