package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.function.IntFunction;

import org.junit.Test;

import javax.bluetooth.BluetoothStateException;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

public class BluetoothTest {

	// Loads the game's classes anew, as a second phone would, and makes one end there.
	private static IntFunction<Object> phone(final boolean host, final int character, final int track) throws Exception {
		URL[] urls = new URL[] { new File("target/classes").toURI().toURL(), new File("target/test-classes").toURI().toURL() };
		ClassLoader loader = new URLClassLoader(urls, BluetoothTest.class.getClassLoader()) {
			protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith("unnamed.") && !name.startsWith("com.evdarel.")) {
					return super.loadClass(name, resolve);
				}
				Class c = findLoadedClass(name);
				return c != null ? c : findClass(name);
			}
		};
		return (IntFunction<Object>) loader.loadClass("unnamed.PhoneEnd").getConstructor(boolean.class, int.class, int.class)
				.newInstance(Boolean.valueOf(host), Integer.valueOf(character), Integer.valueOf(track));
	}

	// Each phone has an emulated radio of its own; the threads the game starts use the host's.
	private static void connect(final IntFunction<Object> end, final boolean host) throws Exception {
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				if (host) {
					try {
						BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
					} catch (BluetoothStateException e) {
						throw new RuntimeException(e);
					}
				}
				end.apply(PhoneEnd.CONNECT);
			}
		});
	}

	private static void waitFor(IntFunction<Object> end, int state) throws InterruptedException {
		for (int i = 0; i < 600 && ((Integer) end.apply(PhoneEnd.STATE)).intValue() != state; i++) {
			Thread.sleep(50);
		}
		assertEquals(state, ((Integer) end.apply(PhoneEnd.STATE)).intValue());
	}

	@Test
	public void twoPhonesSwapCharactersAndPicksMoveTheOthersCreatureAndAgreeWhoWon() throws Exception {
		Phone.start();
		EmulatorTestsHelper.startInProcessServer();
		try {
			IntFunction<Object> host = phone(true, 1, 3);
			IntFunction<Object> guest = phone(false, 4, 5);
			connect(host, true);
			connect(guest, false);
			waitFor(host, 1);
			waitFor(guest, 1);

			int[] h = (int[]) host.apply(PhoneEnd.PICKS);
			int[] g = (int[]) guest.apply(PhoneEnd.PICKS);
			assertEquals(4, h[0]);
			assertEquals(1, g[0]);
			assertEquals(3, h[1]);
			assertEquals(3, g[1]);
			assertEquals(5, h[2]);
			assertEquals(5, g[2]);
			assertEquals(h[3], g[3]);

			// both have shown the race once each has told the other it is ready
			Thread.sleep(500);
			host.apply(PhoneEnd.START);
			guest.apply(PhoneEnd.START);
			int[] start = (int[]) host.apply(PhoneEnd.LOCAL);
			for (int i = 0; i < 40; i++) {
				host.apply(PhoneEnd.FRAME);
				guest.apply(PhoneEnd.FRAME);
				Thread.sleep(10);
			}
			// the last state sent is the one before the host's last step: the guest takes that step too
			Thread.sleep(200);
			guest.apply(PhoneEnd.FRAME);
			int[] mine = (int[]) host.apply(PhoneEnd.LOCAL);
			int[] seen = (int[]) guest.apply(PhoneEnd.REMOTE);
			assertEquals(1, seen[0]);
			assertEquals(mine[1], seen[1]);
			assertEquals(mine[2], seen[2]);
			assertTrue(mine[1] > start[1]);

			host.apply(PhoneEnd.FINISH);
			waitFor(host, 1);
			waitFor(guest, 1);
			assertEquals(Boolean.TRUE, host.apply(PhoneEnd.TIMED));
			assertEquals(Boolean.FALSE, guest.apply(PhoneEnd.TIMED));
		} finally {
			EmulatorTestsHelper.stopInProcessServer();
		}
	}
}
