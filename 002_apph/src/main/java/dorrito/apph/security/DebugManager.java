/*
 * Collects registered AWT components in a static list and shows or hides every one of them
 * together whenever debug mode is set.
 */
package dorrito.apph.security;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public class DebugManager {
	private static final List<Component> visibilityList = new ArrayList<>();
	
	public static void setDebugMode(boolean debug) {
		for (Component c : visibilityList) {
			c.setVisible(debug);
		}
	}
	
	public static void addToVisibilityList(Component comp) {
		visibilityList.add(comp);
	}
}
