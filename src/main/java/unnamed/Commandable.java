/*
 * Contract for a Drawable that takes key commands and per-tick updates, and can be activated and
 * suspended.
 */
package unnamed;

public abstract interface Commandable extends Drawable {
	public abstract void onCommand(int keyCode, int gameAction, boolean pressed);

	public abstract void update(long now);

	public abstract void activate();

	public abstract void suspend();
}
