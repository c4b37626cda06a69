/*
 * Callback contract whose single method receives the widget that a component action concerns.
 */
package de.dranorex.event;

import de.dranorex.gui.Widget;

public interface ComponentActionListener {
	public void onComponentAction(Widget component);
}
