/*
 * Tests of tournament, continued tournament, training and the pause menu, played on the running
 * MIDlet by key presses. Races are not driven to an end: finish() adds to elapsedMs, sets the
 * result and moves the controller to state 2 under the canvas lock, then confirms the result
 * screen. nextRace() checks the opponent screen, its intro text and the creature raced against.
 * waitFor() polls controller.state, which changes on the phone's own threads, so each key sequence
 * is followed by a wait for the state it should reach.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;

public class ModesTest {

	private GameScreen menus;
	private GameController controller;

	@Before
	public void setUp() throws Exception {
		// Every test starts at the top menu with no saved tournament.
		menus = menus();
		controller = (GameController) get(midlet, "controller");
		SaveStore.resetProgress();
	}

	private void waitFor(int state) throws InterruptedException {
		// Polls at most 100 times 30 ms, about three seconds, then asserts so a timeout shows the
		// expected and actual state.
		for (int i = 0; i < 100 && controller.state != state; i++) {
			Thread.sleep(30);
		}
		assertEquals(state, controller.state);
	}

	// Ends the running race as won or lost and confirms its result.
	private void finish(boolean won, long ms) throws Exception {
		waitFor(1);
		// The canvas lock keeps the game loop from running between the three writes.
		synchronized (canvas) {
			controller.elapsedMs += ms;
			GameState.won = won;
			controller.setState(2);
		}
		// State 2 shows the result screen, widget id 7, at once; FIRE confirms it.
		assertEquals(7, ((Widget) controller.activeScreen).id);
		press(FIRE);
	}

	// Next opponent, its text, the race.
	private void nextRace(int opponent) throws Exception {
		waitFor(5);
		assertEquals(0, ((Widget) controller.activeScreen).id);
		assertEquals(opponent, controller.opponent);
		press(FIRE);
		// The race against one's own character opens with "THE FINAL RACE"; any other opens with
		// the opponent's name from the text table in capitals.
		assertTrue(text(controller.activeScreen).startsWith(opponent == GameState.character ? "THE FINAL RACE" : new String(GameAssets.getTextTable().getEntry(GameAssets.nameId(opponent))).toUpperCase()));
		press(FIRE);
		waitFor(1);
		Match match = (Match) get(controller.gameView, "match");
		// The opponent's creature is the one of the two that is not current.
		assertEquals(opponent, match.creatures[match.current == match.creatures[0] ? 1 : 0].kind);
	}

	@Test
	public void aTournamentRunsThroughTheFiveOthersThenTheOwnCharacterAndKeepsARecord() throws Exception {
		// These keys choose character 3.
		press(FIRE, FIRE, DOWN, FIRE);
		assertEquals(3, GameState.character);
		nextRace(0);
		// A loss is followed by the same opponent again.
		finish(false, 0L);
		nextRace(0);
		// Opponents after the first, in the order the tournament gives for character 3.
		int[] others = new int[] { 1, 2, 5, 4 };
		for (int i = 0; i < 4; i++) {
			finish(true, 1000L);
			nextRace(others[i]);
		}
		finish(true, 1000L);
		nextRace(3);
		long best = SaveStore.loadRecords()[3].time;
		// The five earlier wins added 1000 ms each, so -5000 takes them back and the total beats
		// any stored best; with no best, 60000 ms is used.
		finish(true, best == 0L ? 60000L : -5000L);
		Thread.sleep(100);
		assertTrue(SaveStore.loadRecords()[3].time < (best == 0L ? Long.MAX_VALUE : best));
		// The tournament's end opens the records on row 3 and clears the saved progress.
		assertSame(get(menus, "recordsScreen"), get(menus, "currentScreen"));
		assertEquals(3, GameState.selectedRow);
		assertNull(SaveStore.loadProgress());
	}

	@Test
	public void aTournamentQuitAfterAWinIsContinuedAtTheSameOpponent() throws Exception {
		press(FIRE);
		press(FIRE, FIRE);
		nextRace(0);
		finish(true, 7000L);
		nextRace(5);
		// '*' pauses, UP and FIRE ask to quit (menu state 13), DOWN and FIRE quit to controller
		// state 15.
		press('*', UP, FIRE);
		assertEquals(13, getInt(menus, "state"));
		press(DOWN, FIRE);
		waitFor(15);
		// Cleared so the continued game must restore the character from saved progress.
		GameState.character = -1;

		press(DOWN, FIRE);
		waitFor(8);
		// Main-menu DOWN and FIRE reach state 8 with widget id 2, where RIGHT continues.
		assertEquals(2, ((Widget) controller.activeScreen).id);
		press(RIGHT);
		waitFor(1);
		assertEquals(1, GameState.character);
		assertEquals(1, controller.stage);
		// The 7000 ms of the one win are restored with stage 1 and its opponent 5.
		assertEquals(7000L, controller.elapsedMs);
		assertEquals(5, GameState.opponents[controller.stage]);
		press('*', UP, FIRE, DOWN, FIRE);
		waitFor(15);

		// continued at the final, won slower than the record: no saved game is left
		MenuItem[] rows = SaveStore.loadRecords();
		// Record for character 1 set to 1000 ms and progress saved at stage 5 with 7000 ms, so the
		// win at the final adds to a total slower than the record, which stays.
		rows[1].time = 1000L;
		SaveStore.saveRecords(rows);
		SaveStore.saveProgress(1, GameState.opponents, 5, 7000L);
		press(DOWN, FIRE);
		waitFor(8);
		press(RIGHT);
		waitFor(1);
		finish(true, 1000L);
		waitFor(15);
		assertEquals(1000L, SaveStore.loadRecords()[1].time);
		// back on the main menu at Continue
		press(FIRE);
		assertEquals(11, controller.state);
		assertEquals(58, controller.message);
	}

	@Test
	public void trainingRaceRunsAgainAfterALossAndEndsAfterAWin() throws Exception {
		GameState.character = 5;
		// Character 5 is set first so the assertion below shows the training menu replaced it with
		// 1.
		press(FIRE, DOWN, DOWN, FIRE);
		assertTrue(text(get(menus, "textScreen")).startsWith("TRAINING"));
		// These keys pick character 1, opponent 3 and track 2, as asserted after the race starts.
		press(RIGHT, RIGHT, FIRE, RIGHT, DOWN, FIRE, RIGHT, DOWN, DOWN, FIRE);
		waitFor(1);
		assertTrue(GameState.training);
		assertEquals(1, GameState.character);
		assertEquals(3, GameState.trainingOpponent[0]);
		assertEquals(2, GameState.tracks[0]);
		assertEquals(3, ((Match) get(controller.gameView, "match")).creatures[1].kind);
		finish(false, 0L);
		// A loss starts the race again; a win then ends training with no saved progress.
		waitFor(1);
		finish(true, 0L);
		waitFor(15);
		assertNull(SaveStore.loadProgress());
	}

	@Test
	public void pauseResumesRestartsShowsTheCharacterAndQuits() throws Exception {
		press(FIRE, FIRE, FIRE);
		nextRace(0);
		GameView view = controller.gameView;
		Creature me = ((Match) get(view, "match")).current;

		Thread.sleep(300);
		// '*' sets the controller to state 3 with the pause menu in menu state 8; FIRE resumes
		// through a countdown.
		press('*');
		assertEquals(3, controller.state);
		assertEquals(8, getInt(menus, "state"));
		press(FIRE);
		waitFor(1);
		assertTrue(view.countingDown);

		// Moves the creature 200 px off, then restart must put it back at start cell 0, x = col *
		// 20 + 20.
		me.pos.x += 200;
		press(SOFT_LEFT, DOWN, FIRE);
		waitFor(1);
		assertEquals(((Match) get(view, "match")).board.getStartCell(0).col * 20 + 20, me.pos.x);

		// The third pause item shows the character's text; FIRE returns to the pause menu.
		press('*', DOWN, DOWN, FIRE);
		assertTrue(text(get(menus, "textScreen")).startsWith("JADE"));
		press(FIRE);
		assertEquals(8, getInt(menus, "state"));
		press(UP, UP, FIRE);
		waitFor(1);

		// the system pauses the program and starts it again, twice: the pause menu runs each time
		for (int i = 0; i < 2; i++) {
			midlet.pauseApp();
			// pauseApp sets state 16 with widget id 3; startApp must clear the canvas's paused
			// flag, and '0' goes back to the race.
			assertEquals(16, controller.state);
			assertEquals(3, ((Widget) controller.activeScreen).id);
			midlet.startApp();
			assertFalse(((Boolean) get(canvas, "paused")).booleanValue());
			press('0');
			waitFor(1);
		}

		// FIRE on the quit question goes back to the pause menu; FIRE, DOWN, FIRE then quits and
		// leaves the menus at state 0.
		press('*', UP, FIRE);
		assertEquals(13, getInt(menus, "state"));
		press(FIRE);
		assertEquals(8, getInt(menus, "state"));
		press(FIRE, DOWN, FIRE);
		waitFor(15);
		assertEquals(0, getInt(menus, "state"));
	}
}
