package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenusTest {

	@Test
	public void aKeyOnTheSplashOpensTheMainMenuAndTheCursorMoves() throws Exception {
		Phone.start();
		GameScreen screen = (GameScreen) Phone.get(Phone.midlet, "game");
		Phone.press(Phone.DOWN);
		assertEquals(0, Phone.getInt(screen, "state"));
		Phone.press(Phone.DOWN, Phone.DOWN);
		assertEquals(2, Phone.getInt(screen, "cursor"));
		Phone.press(Phone.UP, Phone.UP, Phone.UP);
		assertEquals(7, Phone.getInt(screen, "cursor"));
	}
}
