/*
 * Drives one side of a multiplayer race step by step, with no MIDlet and no real clock. The
 * constructor writes the static GameState for mode 1 and builds a GameController; apply(step) then
 * does or reads one thing, returning null, an Integer, a Boolean or an int[] by step. Time is kept
 * in now and moved by fixed amounts, so frames do not depend on wall-clock time.
 */
package unnamed;

import java.util.function.IntFunction;

/** One phone of a two-player game, loaded by a class loader of its own so that it has its own GameState. */
public class PhoneEnd implements IntFunction<Object> {

	/**
	 * Step codes for apply; TRACKS and any unknown code take the default branch.
	 */
	public static final int CONNECT = 0, STATE = 1, START = 2, FRAME = 3, FINISH = 4, WON = 5, REMOTE = 6, LOCAL = 7, TRACKS = 8, STAGE = 9, SCREEN = 10, OTHER_PAUSED = 11, RESUME = 12;

	private GameController controller;
	private long now = System.currentTimeMillis();

	public PhoneEnd(boolean host, int character, int track) {
		GameState.mode = 1;
		GameState.firstPlayer = host;
		GameState.character = character;
		// The host writes tracks[0], the guest tracks[1].
		GameState.tracks[host ? 0 : 1] = track;
		controller = new GameController(null);
	}

	private Match match() throws Exception {
		// GameView's match is private, so it is read by reflection.
		java.lang.reflect.Field f = GameView.class.getDeclaredField("match");
		f.setAccessible(true);
		return (Match) f.get(controller.gameView);
	}

	public Object apply(int step) {
		try {
			switch (step) {
			case CONNECT:
				controller.setState(7);
				return null;
			case STATE:
				return new Integer(controller.state);
			case START:
				// the countdown
				now = System.currentTimeMillis();
				for (int i = 0; i < 5; i++) {
					controller.gameView.update(now += 1000L);
				}
				return null;
			case FRAME:
				controller.update(now += 20L);
				return null;
			case FINISH:
				Board board = match().board;
				// Places the current creature at the centre of the cell two rows below and one
				// column right of the finish line's cell, then runs one 20 ms frame.
				Point line = board.toScreen(board.finishLine.row + 2, board.finishLine.col + 1);
				match().current.pos.set(line.x + 20, line.y + 10);
				controller.update(now += 20L);
				return null;
			case WON:
				return Boolean.valueOf(GameState.won);
			case STAGE:
				return new Integer(controller.stage);
			case SCREEN:
				// -1 when the active screen is not a Widget.
				return new Integer(controller.activeScreen instanceof Widget ? ((Widget) controller.activeScreen).id : -1);
			case OTHER_PAUSED:
				// what the other phone's pause command sets (its pause menu needs a MIDlet)
				GameState.otherPaused = true;
				return null;
			case RESUME:
				controller.setState(12);
				return null;
			case REMOTE:
			case LOCAL:
				Match m = match();
				// When current is creatures[0], LOCAL gives index 0 and REMOTE 1; otherwise the
				// two swap.
				Creature c = m.creatures[(m.current == m.creatures[0]) == (step == LOCAL) ? 0 : 1];
				return new int[] { c.kind, c.pos.x, c.pos.y };
			default:
				return new int[] { GameState.otherCharacter, GameState.tracks[0], GameState.tracks[1], GameState.tracks[2] };
			}
		} catch (Exception e) {
			// apply cannot throw checked exceptions, so reflection failures are wrapped.
			throw new RuntimeException(e);
		}
	}
}
