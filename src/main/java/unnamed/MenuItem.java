package unnamed;

public final class MenuItem {

	// the character
	public int state;
	// the tournament's opponents
	public int[] progress;
	// the round
	public int slot;
	// the time in milliseconds, 0 = none
	public long time;
}
