package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Interface for objects that can draw themselves onto a {@link Graphics}
 * context.
 */
public interface Drawable {

    /**
     * Draws this object onto the given graphics context.
     *
     * @param graphics the graphics context to draw on
     */
    void draw(Graphics graphics);
	
}
