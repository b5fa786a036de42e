/*
 * Keeps a camera centered on a target creature and maps world points to screen points; the offset
 * is the target's position minus half the view size. Returned points are reused and overwritten by
 * the next call.
 */
package unnamed;

public final class Viewport {

	public Creature target;
	private Point tmpA = new Point(0, 0);
	private Point tmpB = new Point(0, 0);
	public Point size;
	public Point center;

	public Viewport() {
		this.size = new Point(176, 208);
		this.center = new Point(88, 104);
	}

	public Viewport(int width, int height) {
		this.size = new Point(width, height);
		this.center = new Point(width / 2, height / 2);
	}

	public final Point getOffset() {
		if (this.target != null) {
			Point p = this.target.pos;
			this.tmpA.set(p.x, p.y);
			this.tmpA.x -= this.center.x;
			this.tmpA.y -= this.center.y;
		}
		// With no target the last offset is kept, initially 0,0.
		return this.tmpA;
	}

	public final Point getOffsetFor(Creature unit) {
		Point p = unit.pos;
		this.tmpB.set(p.x, p.y);
		Point offset = getOffset();
		this.tmpB.x -= offset.x;
		this.tmpB.y -= offset.y;
		// A further 23 and 42 move the point to the sprite's top-left corner.
		this.tmpB.x -= 23;
		this.tmpB.y -= 42;
		return this.tmpB;
	}
  
	public final Point toViewport(Point p) {
		Point offset = getOffset();
		// The given point itself is changed and returned.
		p.x -= offset.x;
		p.y -= offset.y;
		return p;
	}
	
}
