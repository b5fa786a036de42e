package unnamed;

public abstract interface Commandable extends Drawable {
	public abstract void onCommand(int code, int kind, boolean remote);

	public abstract void update(long dt);

	public abstract void activate();

	public abstract void wake();
}
