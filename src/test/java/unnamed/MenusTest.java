/*
 * Tests of the main menu and its screens on the emulated phone, run through Phone's helpers. Most
 * tests reset the menus to the top with menus(), press keys through the event queue and read
 * private fields of GameScreen, MessageList and MenuScreen by reflection to check state, cursor
 * and shown text. The running MIDlet and its canvas are static in Phone and shared by every test,
 * so the exit test leaves an ended MIDlet for start() to replace. Other tests call GameState,
 * SaveStore, GameAssets or the build directly, and the options test restores the settings it
 * changes.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class MenusTest {

	// Opens main menu item n and returns what GameScreen shows.
	private static Object open(GameScreen screen, int n) throws Exception {
		// The count is taken from wherever the cursor stands, so callers use this right after
		// menus() puts the cursor on the first item.
		for (int i = 0; i < n; i++) {
			press(DOWN);
		}
		press(FIRE);
		// press() has already waited for the queue, so the field holds the screen the FIRE opened.
		return get(screen, "currentScreen");
	}

	@Test
	public void aKeyOnTheSplashOpensTheMainMenuAndTheCursorSkipsUnselectableLines() throws Exception {
		// A fresh start shows the splash, which the first key only leaves.
		start(true);
		GameScreen screen = (GameScreen) get(midlet, "menus");
		press(DOWN);
		assertEquals(0, getInt(screen, "state"));
		// From the first line, two DOWNs land on index 2.
		press(DOWN, DOWN);
		assertEquals(2, getInt(screen, "cursor"));
		// Three UPs and FIRE open state 12, where the cursor starts at 2 and two DOWNs leave it
		// there.
		press(UP, UP, UP, FIRE);
		assertEquals(12, getInt(screen, "state"));
		assertEquals(2, getInt(screen, "cursor"));
		press(DOWN, DOWN);
		assertEquals(2, getInt(screen, "cursor"));
	}

	@Test
	public void helpCreditsAndAboutShowTheirTextsWhichScroll() throws Exception {
		GameScreen screen = menus();
		MessageList list = (MessageList) get(screen, "textScreen");
		open(screen, 4);
		press(DOWN, FIRE);
		assertTrue(text(list).startsWith("HOW TO PLAY\n"));
		// press() releases each key at once, so DOWN is held here for 300 ms to make the list
		// scroll.
		org.microemu.DisplayAccess display = display();
		display.keyPressed(DOWN);
		Thread.sleep(300);
		display.keyReleased(DOWN);
		// Waits for the release to be handled before scroll is read.
		handled(display);
		assertTrue(getInt(list, "scroll") > 0);
		press(FIRE);
		assertEquals(14, getInt(screen, "state"));

		// menus() again for each item, because open() counts from the top.
		open(menus(), 5);
		assertTrue(text(list).startsWith("QUEEN\n"));
		open(menus(), 6);
		// The About text must carry the version given by the JAD's MIDlet-Version property.
		assertTrue(text(list).indexOf("Version " + midlet.getAppProperty("MIDlet-Version")) > 0);
	}

	// A stream may give fewer bytes than asked for: the texts before hlp in t.dat are read whole.
	@Test
	public void aTextIsTheSameWhenItsStreamGivesFewBytesAtATime() throws Exception {
		// Phone.loader() loads the class anew with streams that give at most 100 bytes per read,
		// and its text must match the normally loaded one.
		Object hlp = Phone.loader().loadClass("unnamed.GameAssets").getMethod("loadText", String.class).invoke(null, "hlp");
		assertArrayEquals(GameAssets.loadText("hlp"), (byte[]) hlp);
	}

	// The build reads strings.txt as Latin-1, the encoding its bytes are written in.
	@Test
	public void theBuildTakesAStringsFileOfLatin1Characters() throws Exception {
		Path from = Paths.get("src/build/res");
		Path to = Files.createTempDirectory("res");
		// Files.walk gives the root and each directory before its contents, so the root copies
		// onto the new empty directory and subdirectories exist before their files.
		for (Iterator i = Files.walk(from).iterator(); i.hasNext();) {
			Path p = (Path) i.next();
			Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		// The appended line is written as single Latin-1 bytes, so the é in it is one byte.
		Files.write(to.resolve("strings.txt"), "Caf\u00e9\n".getBytes("ISO-8859-1"), StandardOpenOption.APPEND);
		File out = new File(to.toFile(), "out");
		// Runs the build source with the java launcher of this JVM in its own process, headless.
		Process build = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"src/build/Resources.java", to.toString(), out.toString()).inheritIO().start();
		assertEquals(0, build.waitFor());
		byte[] table = Files.readAllBytes(new File(out, "t.dat").toPath());
		assertTrue(new String(table, StandardCharsets.ISO_8859_1).indexOf("Caf\u00e9") > 0);
	}

	// A frame that fails ends the game loop; the next resume, as on every screen change, starts it again.
	@Test
	public void theGameLoopRunsAgainOnResumeAfterAFrameFails() throws Exception {
		GameScreen screen = menus();
		final int[] frames = new int[1];
		// The screen is swapped under the canvas lock, as menus() does.
		synchronized (canvas) {
			canvas.screen = new Commandable() {
				public void update(long now) {
					// Only the first frame throws; each later one counts.
					if (frames[0]++ == 0) {
						throw new RuntimeException();
					}
				}

				public void draw(Graphics g) {
				}

				public void onCommand(int keyCode, int gameAction, boolean pressed) {
				}

				public void activate() {
				}

				public void suspend() {
				}
			};
		}
		// Gives the loop time to run the failing frame and stop.
		Thread.sleep(100);
		canvas.resume();
		Thread.sleep(100);
		// The menus are put back before the assertion so a failure does not leave the test screen
		// in place.
		canvas.screen = screen;
		assertTrue(frames[0] > 1);
	}

	@Test
	public void charactersListsTheSixAndShowsEachOnesText() throws Exception {
		GameScreen screen = menus();
		open(screen, 4);
		press(DOWN, DOWN, FIRE);
		assertEquals(6, getInt(screen, "state"));
		int[] items = (int[]) get(screen, "menuItems");
		assertEquals(6, items.length);
		press(DOWN, FIRE);
		assertTrue(text((MessageList) get(screen, "currentScreen")).startsWith("ONYX\n"));
	}

	@Test
	public void optionsChangeOnSelectAndAreReadBackFromTheRecordStore() throws Exception {
		// Options start at music on and difficulty 1 so the presses below have a known effect.
		GameScreen screen = menus();
		GameState.setMusic(true);
		GameState.setDifficulty(1);
		open(screen, 2);
		assertEquals(7, getInt(screen, "state"));
		press(FIRE, DOWN, FIRE, LEFT);
		assertEquals(0, getInt(screen, "state"));
		// Closing the store and setting other values in memory before reopening shows that the
		// values asserted next come from the record store.
		SaveStore.close();
		GameState.setMusic(true);
		GameState.setDifficulty(0);
		SaveStore.open();
		assertFalse(GameState.isMusic());
		assertEquals(2, GameState.getDifficulty());
		// Puts back the starting settings and saves them for later tests.
		GameState.setMusic(true);
		GameState.setDifficulty(1);
		GameState.saveSettings();
	}

	@Test
	public void recordsListTheSixCharactersAndKeepOnlyABetterTime() throws Exception {
		GameScreen screen = menus();
		// No row is selected when the records open.
		GameState.recordToShow = -1;
		MenuScreen records = (MenuScreen) open(screen, 3);
		MenuItem[] rows = (MenuItem[]) get(records, "records");
		assertEquals(6, rows.length);
		for (int i = 0; i < 6; i++) {
			assertEquals(i, rows[i].character);
		}
		assertEquals("00:00", new String(((byte[][]) get(records, "times"))[4]));

		GameState.character = 4;
		long best = SaveStore.loadRecords()[4].time;
		// A time 1000 ms better than the stored one, or 90000 ms when the stored time is 0, is
		// accepted and selects row 4.
		assertTrue(GameState.saveRecord(best == 0L ? 90000L : best - 1000L));
		assertEquals(4, GameState.selectedRow);
		long now = SaveStore.loadRecords()[4].time;
		// A time 1000 ms slower is refused and leaves the stored time as it was.
		assertFalse(GameState.saveRecord(now + 1000L));
		assertEquals(now, SaveStore.loadRecords()[4].time);
	}

	@Test
	public void exitAsksFirstNoGoesBackYesEndsTheProgram() throws Exception {
		GameScreen screen = menus();
		// UP from the first item reaches Exit; the first FIRE asks and the second, on the first
		// choice, goes back to state 0 with the MIDlet still running.
		press(UP, FIRE, FIRE);
		assertEquals(0, getInt(screen, "state"));
		assertSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
		// The second choice ends the MIDlet; currentState 4 is the value Phone.start() takes as
		// ended.
		press(FIRE, DOWN, FIRE);
		Thread.sleep(500);
		assertEquals(4, midlet.currentState);
		assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
