package unnamed;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.evdarel.queen.j2me.Main;

/** Runs the game on MicroEmulator's headless phone in this JVM and presses its keys. */
public final class Phone {

	/**
	 * The key codes press() sends. Directions, fire and soft keys are all negative.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static Main midlet;
	public static GameCanvas canvas;

	// Starts the MIDlet once (again once it has ended, or when fresh) and waits for its splash to take a key.
	public static Main start(boolean fresh) throws Exception {
		// currentState 4 marks a MIDlet that has ended.
		if (fresh || midlet == null || midlet.currentState == 4) {
			// a phone starts a program in a new VM: no record store is open yet
			Field store = SaveStore.class.getDeclaredField("store");
			store.setAccessible(true);
			store.set(null, null);
			// --usesystemclassloader keeps the MIDlet on this JVM's classes, so tests read and set
			// the same GameState statics it uses.
			Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", System.getProperty("queen.jad"),
					"com.evdarel.queen.j2me.Main" });
			midlet = (Main) MIDletBridge.getCurrentMIDlet();
			canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
			// Gives the splash time to come up before any key is sent.
			Thread.sleep(1300);
		}
		return midlet;
	}

	public static Main start() throws Exception {
		return start(false);
	}

	// The menus, from the top, with no history.
	public static GameScreen menus() throws Exception {
		start();
		GameScreen screen = (GameScreen) get(midlet, "menus");
		GameController controller = (GameController) get(midlet, "controller");
		synchronized (canvas) {
			// -1 and 15 are the controller states without a game. Any other game is quit first,
			// with its time cleared.
			if (controller.state != -1 && controller.state != 15) {
				controller.elapsedMs = 0L;
				controller.requestQuit();
			}
			GameState.recordToShow = -1;
			screen.setState(0);
			canvas.screen = screen;
		}
		return screen;
	}

	// Keys go through the phone's event queue, as a player's do: no paint runs while one is handled.
	public static void press(int... keys) throws InterruptedException {
		DisplayAccess display = display();
		for (int i = 0; i < keys.length; i++) {
			display.keyPressed(keys[i]);
			display.keyReleased(keys[i]);
			// Waits 60 ms between keys.
			Thread.sleep(60);
		}
		handled(display);
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	// Waits until the phone has handled the keys put before.
	public static void handled(DisplayAccess display) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events queued before it. If 2 s pass, the wait ends without
		// failing.
		display.getDisplay().callSerially(done::countDown);
		done.await(2, TimeUnit.SECONDS);
	}

	// The lines a MessageList shows, each ended by a new line.
	public static String text(Object list) throws Exception {
		short[][] lines = (short[][]) get(list, "lines");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			for (int k = 0; k < lines[i].length; k++) {
				// Each short becomes one char.
				sb.append((char) lines[i][k]);
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	// Loads the game's classes anew, as another phone would. A phone's stream may give fewer bytes
	// than asked for; it loads a level for longer than a command takes to reach it from the other phone.
	public static ClassLoader loader() throws Exception {
		URL[] urls = new URL[] { new File("target/classes").toURI().toURL(), new File("target/test-classes").toURI().toURL() };
		return new URLClassLoader(urls, Phone.class.getClassLoader()) {
			// Game classes are defined again by this loader, each with its own statics. Everything
			// else comes from the parent loader.
			protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith("unnamed.") && !name.startsWith("com.evdarel.")) {
					return super.loadClass(name, resolve);
				}
				Class c = findLoadedClass(name);
				return c != null ? c : findClass(name);
			}

			public InputStream getResourceAsStream(String name) {
				// Only whole names made of m and one digit are delayed.
				if (name.matches("m\\d")) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
				}
				return new FilterInputStream(super.getResourceAsStream(name)) {
					public int read(byte[] b, int off, int len) throws IOException {
						// Returns at most 100 bytes per read, whatever len asks for.
						return super.read(b, off, Math.min(len, 100));
					}
				};
			}
		};
	}

	public static Object get(Object owner, String name) throws Exception {
		Class c = owner.getClass();
		// Walks up the superclasses. A name that no class declares ends in a NullPointerException
		// once the superclass is null.
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	public static int getInt(Object owner, String name) throws Exception {
		// The field must hold an Integer.
		return ((Integer) get(owner, name)).intValue();
	}
}
