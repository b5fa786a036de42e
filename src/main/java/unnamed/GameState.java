package unnamed;

public final class GameState {

	// 0 one phone, 1 two phones
	public static int mode = 0;
	// the player's character
	public static int level = -1;
	// this phone created the two-player game
	public static boolean firstPlayer;
	// this phone won the race
	public static boolean timed;
	// training rather than the tournament
	public static boolean demoMode;
	// a new game rather than the saved one
	public static boolean initialized;
	// restart the race
	public static boolean pendingReset;
	// the other phone is paused
	public static boolean isPaused;
	// the track of each round
	public static int[] picks = new int[6];
	// the other phone's character
	public static int remoteValue;
	// [0] the chosen opponent in training
	public static int[] levelProgress = new int[1];
	// the tournament's opponents
	public static int[] order = new int[] { 0, 1, 2, 3, 4, 5 };
	public static int currentTurn;
	public static long totalMs;

	public static boolean hasSave;
	public static boolean forceUpdate;
	public static boolean locked;
	public static int selectedLevel = -1;
	public static int[] slotIndices = new int[] { -1, -1, -1, -1, -1 };
	public static boolean boardActive;

	public static MenuItem[] menuDefs;
	public static int selectedRow = -1;
	public static int savedSlot = -1;

	public static boolean statsPending;
	private static int difficulty = 1;
	private static boolean music = true;
	private static boolean sound = true;

	// Record 1: a byte each for difficulty, music on and sound on.
	public static void setTotal(int total) {
		difficulty = total >> 16 & 255;
		music = (total >> 8 & 255) != 0;
		sound = (total & 255) != 0;
	}

	public static void persist() {
		SaveStore.saveTotal(difficulty << 16 | (music ? 1 : 0) << 8 | (sound ? 1 : 0));
		statsPending = false;
	}

	public static void setMusic(boolean on) {
		music = on;
		statsPending = true;
	}

	public static boolean isMusic() {
		return music;
	}

	public static void setDifficulty(int value) {
		difficulty = value;
		statsPending = true;
	}

	public static int getDifficulty() {
		return difficulty;
	}

	// The options screen is entered (false) or left (true): a change is saved on leaving.
	public static void setSfx(boolean leaving) {
		if (leaving && statsPending) {
			persist();
		}
	}

	public static boolean isSoundOn() {
		return sound && music;
	}

	// One row per character from records 3-8; the menus open them once after a new record.
	public static MenuItem[] buildMenuItems() {
		menuDefs = SaveStore.loadSlots();
		savedSlot = -1;
		return menuDefs;
	}

	// Stores a better tournament time for the player's character.
	public static boolean isRecord(long ms) {
		MenuItem[] rows = SaveStore.loadSlots();
		for (int i = 0; i < rows.length; i++) {
			if (rows[i].state == level && (rows[i].time == 0L || ms < rows[i].time)) {
				rows[i].time = ms;
				SaveStore.saveSlots(rows);
				selectedRow = i;
				savedSlot = i;
				return true;
			}
		}
		return false;
	}
}
