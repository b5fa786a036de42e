package unnamed;

public final class GameState {

	// 0 one phone, 1 two phones
	public static int mode = 0;
	// the player's character
	public static int character = -1;
	// this phone created the two-player game
	public static boolean firstPlayer;
	// this phone won the race
	public static boolean won;
	// training rather than the tournament
	public static boolean training;
	// a new game rather than the saved one
	public static boolean newGame;
	// restart the race
	public static boolean restart;
	// the other phone is paused
	public static boolean otherPaused;
	// the track of each round
	public static int[] tracks = new int[6];
	// the other phone's character
	public static int otherCharacter;
	// [0] the chosen opponent in training
	public static int[] trainingOpponent = new int[1];
	// the tournament's opponents
	public static int[] opponents = new int[] { 0, 1, 2, 3, 4, 5 };
	// the opponent of the race
	public static int opponent;
	public static long raceMs;

	public static boolean hasSave;
	public static boolean forceUpdate;
	public static boolean locked;
	public static int selectedLevel = -1;
	public static int[] slotIndices = new int[] { -1, -1, -1, -1, -1 };
	public static boolean showInset;

	public static MenuItem[] records;
	public static int selectedRow = -1;
	public static int recordToShow = -1;

	public static boolean settingsChanged;
	private static int difficulty = 1;
	private static boolean music = true;
	private static boolean sound = true;

	// Record 1: a byte each for difficulty, music on and sound on.
	public static void setSettings(int settings) {
		// Difficulty is in bits 16-23, music in 8-15 and sound in 0-7. For example, difficulty 2,
		// music on, sound off is 0x020100.
		difficulty = settings >> 16 & 255;
		music = (settings >> 8 & 255) != 0;
		sound = (settings & 255) != 0;
	}

	public static void saveSettings() {
		SaveStore.saveSettings(difficulty << 16 | (music ? 1 : 0) << 8 | (sound ? 1 : 0));
		// The flag is cleared only once the settings are stored.
		settingsChanged = false;
	}

	public static void setMusic(boolean on) {
		music = on;
		settingsChanged = true;
	}

	public static boolean isMusic() {
		return music;
	}

	/**
	 * InfoPanel indexes three-entry arrays with this value, so it must be 0..2.
	 */
	public static void setDifficulty(int value) {
		difficulty = value;
		settingsChanged = true;
	}

	public static int getDifficulty() {
		return difficulty;
	}

	// The options screen is entered (false) or left (true): a change is saved on leaving.
	public static void optionsScreen(boolean leaving) {
		if (leaving && settingsChanged) {
			saveSettings();
		}
	}

	public static boolean isSoundOn() {
		// Sound plays only while music is also on.
		return sound && music;
	}

	// One row per character from records 3-8; the menus open them once after a new record.
	public static MenuItem[] loadRecords() {
		records = SaveStore.loadRecords();
		recordToShow = -1;
		return records;
	}

	// Stores a better tournament time for the player's character.
	public static boolean saveRecord(long ms) {
		// Rows are read from the store afresh, not taken from records. Only the first row of the
		// character is compared. When no row matches, nothing is written and false is returned.
		MenuItem[] rows = SaveStore.loadRecords();
		for (int i = 0; i < rows.length; i++) {
			// A time of 0 means no record yet, so any time beats it.
			if (rows[i].character == character && (rows[i].time == 0L || ms < rows[i].time)) {
				rows[i].time = ms;
				SaveStore.saveRecords(rows);
				selectedRow = i;
				recordToShow = i;
				return true;
			}
		}
		return false;
	}
}
