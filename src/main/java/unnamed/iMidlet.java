/*
 * Holds the running MIDlet so any code can end the application through exit.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class iMidlet {

	public static MIDlet midlet;

	public static void exit() {
		midlet.notifyDestroyed();
	}
}
