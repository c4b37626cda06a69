/*
 * Callback contract whose single method receives the widget that a component focus event concerns.
 */
package de.dranorex.event;

import de.dranorex.gui.Widget;

public interface ComponentFocusListener {
	public void onComponentFocus(Widget component);
}
