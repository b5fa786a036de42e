package unnamed;

/**
 * A records row, read from and written back to the store by SaveStore.
 */
public final class MenuItem {

	// the character
	public int character;
	// the tournament's opponents
	public int[] opponents;
	// the round
	public int stage;
	// the time in milliseconds, 0 = none
	public long time;
}
