package unnamed;

import static org.junit.Assert.*;

import java.util.function.IntFunction;

import org.junit.Test;

import javax.bluetooth.BluetoothStateException;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

public class BluetoothTest {

	// Loads the game's classes anew, as a second phone would, and makes one end there.
	private static IntFunction<Object> phone(final boolean host, final int character, final int track) throws Exception {
		// Each phone gets its own class loader, so the two phones do not share GameState's static
		// fields.
		return (IntFunction<Object>) Phone.loader().loadClass("unnamed.PhoneEnd").getConstructor(boolean.class, int.class, int.class)
				.newInstance(Boolean.valueOf(host), Integer.valueOf(character), Integer.valueOf(track));
	}

	// Each phone has an emulated radio of its own; the threads the game starts use the host's.
	private static void connect(final IntFunction<Object> end, final boolean host) throws Exception {
		// The end runs on a thread with a new emulated stack. The host makes that stack the
		// default so the threads it starts use it too.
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

	private static int get(IntFunction<Object> end, int step) {
		return ((Integer) end.apply(step)).intValue();
	}

	// Waits until what the end answers to step is value.
	private static void waitFor(IntFunction<Object> end, int step, int value) throws InterruptedException {
		// The wait is at most 600 tries of 50 ms, about 30 seconds.
		for (int i = 0; i < 600 && get(end, step) != value; i++) {
			Thread.sleep(50);
		}
		assertEquals(value, get(end, step));
	}

	// Waits until the end runs race stage + 1: its stage moves on while the race loads.
	private static void racing(IntFunction<Object> end, int stage) throws InterruptedException {
		waitFor(end, PhoneEnd.STAGE, stage);
		waitFor(end, PhoneEnd.STATE, 1);
	}

	// Once each end's ready command has restarted the other's countdown, counts both down;
	// then the winner's creature crosses the finish line.
	private static void race(IntFunction<Object> host, IntFunction<Object> guest, IntFunction<Object> winner) throws InterruptedException {
		Thread.sleep(500);
		host.apply(PhoneEnd.START);
		guest.apply(PhoneEnd.START);
		winner.apply(PhoneEnd.FINISH);
	}

	@Test
	public void twoPhonesSwapCharactersAndPicksMoveTheOthersCreatureAndPlayTheMatchToItsResult() throws Exception {
		Phone.start();
		// with no radio a phone says so instead of searching
		IntFunction<Object> alone = phone(false, 1, 3);
		alone.apply(PhoneEnd.CONNECT);
		// State 11 and screen 5 (a message) show there is no radio.
		assertEquals(11, get(alone, PhoneEnd.STATE));
		assertEquals(5, get(alone, PhoneEnd.SCREEN));

		EmulatorTestsHelper.startInProcessServer();
		try {
			IntFunction<Object> host = phone(true, 1, 3);
			IntFunction<Object> guest = phone(false, 4, 5);
			connect(host, true);
			connect(guest, false);
			racing(host, 0);
			racing(guest, 0);

			int[] h = (int[]) host.apply(PhoneEnd.TRACKS);
			int[] g = (int[]) guest.apply(PhoneEnd.TRACKS);
			// Index 0 is the other phone's character, 1 the host's track, 2 the guest's track, and
			// 3 must be the same on both phones.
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
			// The guest's view of the host's creature must match the host's own state.
			assertEquals(1, seen[0]);
			assertEquals(mine[1], seen[1]);
			assertEquals(mine[2], seen[2]);
			// Over 40 frames the host's creature has moved forward.
			assertTrue(mine[1] > start[1]);

			host.apply(PhoneEnd.FINISH);
			racing(host, 1);
			racing(guest, 1);
			assertEquals(Boolean.TRUE, host.apply(PhoneEnd.WON));
			assertEquals(Boolean.FALSE, guest.apply(PhoneEnd.WON));

			// both paused: the host resumes first and waits for the guest to resume
			host.apply(PhoneEnd.OTHER_PAUSED);
			host.apply(PhoneEnd.RESUME);
			// Screen 6 means the host is waiting for the other phone.
			assertEquals(6, get(host, PhoneEnd.SCREEN));
			// the guest's player resumes later than the host's command takes to arrive
			Thread.sleep(200);
			guest.apply(PhoneEnd.RESUME);
			racing(host, 1);

			// the guest wins race 2, the host race 3 and the match: each shows its own result
			race(host, guest, guest);
			racing(host, 2);
			racing(guest, 2);
			race(host, guest, host);
			// Screen 7 shows the race result, after the third race here.
			waitFor(host, PhoneEnd.SCREEN, 7);
			waitFor(guest, PhoneEnd.SCREEN, 7);
			// After the final race the guest's stage stays at 2.
			assertEquals(2, get(guest, PhoneEnd.STAGE));
			assertEquals(Boolean.TRUE, host.apply(PhoneEnd.WON));
			assertEquals(Boolean.FALSE, guest.apply(PhoneEnd.WON));
		} finally {
			// The emulator server is stopped even when an assertion fails.
			EmulatorTestsHelper.stopInProcessServer();
		}
	}
}
