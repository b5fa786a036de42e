/*
 * Race tests on GameController's GameView and its Panels, driven frame by frame with a clock of
 * their own rather than key presses. setUp starts the MIDlet for the controller and sets a
 * training race for character 1 against opponent 0 on track 0 at difficulty 1. load() builds the
 * match from two panels, frames(n) steps both panels 20 ms at a time, and place() sets a creature
 * running on a given cell. Tests then read or change creatures, slots and the board directly.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class RaceTest {

	private GameController controller;
	private Match match;
	private Panel[] panels;
	/**
	 * Game time starts at the wall clock and moves only by the test's own steps.
	 */
	private long now = System.currentTimeMillis();

	@Before
	public void setUp() throws Exception {
		Phone.start();
		controller = new GameController(Phone.midlet);
		match = (Match) Phone.get(controller.gameView, "match");
		GameState.mode = 0;
		GameState.training = true;
		GameState.character = 1;
		GameState.trainingOpponent[0] = 0;
		GameState.tracks[0] = 0;
		GameState.setDifficulty(1);
	}

	private void load(Panel a, Panel b) {
		panels = new Panel[] { a, b };
		controller.gameView.load(panels, 0);
	}

	private void frames(int n) {
		for (int i = 0; i < n; i++) {
			now += 20L;
			// Both panels get the same time each frame, so 50 frames make one second of game time.
			for (int k = 0; k < 2; k++) {
				panels[k].update(now);
			}
		}
	}

	// Puts creature c on the centre of board cell (row, col), running forward.
	private void place(Creature c, int row, int col) {
		Point p = match.board.toScreen(row, col);
		c.pos.set(p.x + 20, p.y + 10);
		c.changeState(1);
	}

	@Test
	public void aRaceDrivenByFramesThroughGameViewEndsWithTheCpuWinning() {
		// The loop's limit is 20 s of wall-clock time, while game time moves 20 ms per pass.
		load(new RemotePlayer2(controller), new InfoPanel());
		controller.gameView.activate();
		// a spell freezes the others for a time counted in real milliseconds
		long end = System.currentTimeMillis() + 20000L;
		while (controller.state != 2 && System.currentTimeMillis() < end) {
			now += 20L;
			controller.gameView.update(now);
		}
		assertEquals(2, controller.state);
		assertFalse(GameState.won);
		assertSame(match.creatures[0], match.current);
		assertTrue(match.board.isPastFinish(match.creatures[1].pos));
	}

	@Test
	public void anAbilityIsRefusedForEnergyAndWhileSilenced() {
		load(new RemotePlayer2(controller), new InfoPanel());
		Creature me = match.creatures[0];
		me.changeState(1);
		// One energy below the slot's cost: the slot is refused and the state stays 1.
		me.energy = Item.costOf(me.slots[2].ability) - 1;
		assertFalse(me.trySelectSlot(2));
		assertEquals(1, me.state);

		Creature amber = match.creatures[1];
		// Amber's slot 2 puts effect 5 on the player, after which slot 0 is refused and the 8
		// energy stays.
		amber.enterLevel(2, match.board, match.board.getStartCell(1));
		amber.changeState(1);
		amber.slots[2].use(amber, match.creatures);
		assertTrue(Item.hasEffect(me, 5));
		me.energy = 8;
		assertFalse(me.trySelectSlot(0));
		assertEquals(8, me.energy);
	}

	@Test
	public void aTimedEffectEndsAndIsUndoneAndAShieldKeepsNewOnesOff() {
		load(new RemotePlayer2(controller), new RemotePlayer2(controller));
		Creature jade = match.creatures[0];
		Creature other = match.creatures[1];
		other.changeState(1);
		// Jade's slot 1 stops the other creature (speed 0), marks the slot busy and shows the
		// inset.
		jade.slots[1].use(jade, match.creatures);
		assertEquals(0, other.speed);
		assertTrue(jade.slots[1].busy);
		assertTrue(GameState.showInset);
		// 250 frames are 5000 ms of game time, after which the effect is undone and detached.
		frames(250);
		assertEquals(1, other.speed);
		assertNull(other.attached[0]);
		assertFalse(jade.slots[1].busy);

		other.enterLevel(3, match.board, match.board.getStartCell(1));
		// The other creature's slot 0 gives it effect 8, so Jade's slot 1 then changes nothing and
		// the slot is not marked busy.
		other.slots[0].use(other, match.creatures);
		assertTrue(Item.hasEffect(other, 8));
		jade.slots[1].use(jade, match.creatures);
		assertEquals(1, other.speed);
		assertFalse(jade.slots[1].busy);
	}

	@Test
	public void aPickupAddsEnergyAndIsTakenOffTheTrack() {
		load(new RemotePlayer2(controller), new RemotePlayer2(controller));
		Creature me = match.creatures[0];
		Board board = match.board;
		int row = -1;
		int col = -1;
		// Scans for the first cell holding 16; finding one stops both loops.
		for (int r = 0; r < board.grid.rows && row == -1; r++) {
			for (int c = 0; c < board.columns; c++) {
				if (board.getCell(r, c) == 16) {
					row = r;
					col = c;
					break;
				}
			}
		}
		place(me, row, col);
		me.energy = 2;
		frames(1);
		// Energy goes from 2 to 6 and the cell is cleared to 0.
		assertEquals(6, me.energy);
		assertEquals(0, board.getCell(row, col));
	}

	@Test
	public void aWallStopsARunWhileALowWallCanBeJumped() {
		load(new RemotePlayer2(controller), new RemotePlayer2(controller));
		Creature me = match.creatures[0];
		Board board = match.board;
		// track 0: a low wall across column 20, a wall over rows 8-11 of column 28
		place(me, 10, 18);
		// After 100 frames, 2 s, the run has stopped in column 19 before the low wall; a jump then
		// crosses column 20.
		frames(100);
		assertEquals(0, me.state);
		assertEquals(19, board.toCell(me.pos).col);
		me.jump();
		frames(60);
		assertTrue(board.toCell(me.pos).col > 20);

		place(me, 10, 26);
		// From column 26 the run stops in column 27, and a jump does not reach column 28.
		frames(100);
		assertEquals(27, board.toCell(me.pos).col);
		me.jump();
		frames(60);
		assertTrue(board.toCell(me.pos).col < 28);
	}

	// The inset view draws a creature 25 px lower: blinking after a wall, it stays in its place.
	@Test
	public void aBlinkingCreatureIsDrawnWhereItStandsAndTheHudBuildsWithEmptySlots() {
		load(new RemotePlayer2(controller), new InfoPanel());
		Creature me = match.creatures[0];
		me.pos.set(100, 100);
		int[] tops = new int[2];
		int[] row = new int[176];
		for (int k = 0; k < 2; k++) {
			Image image = Image.createImage(176, 208);
			// Paints once running (state 1) and once in state 5, then compares the first painted
			// row of each.
			me.state = k == 0 ? 1 : 5;
			// a blinking creature shows on every fourth paint
			for (int i = 0; i < 4; i++) {
				// Four paints make sure the blinking creature is drawn on one of them.
				me.paint(image.getGraphics(), new Viewport(), -15, -25);
			}
			// Finds the first row with a pixel that is not white, ignoring alpha; 208 when none
			// is.
			for (tops[k] = 0; tops[k] < 208; tops[k]++) {
				image.getRGB(row, 0, 176, 0, tops[k], 176, 1);
				int i = 0;
				while (i < 176 && (row[i] & 0xffffff) == 0xffffff) {
					i++;
				}
				if (i < 176) {
					break;
				}
			}
		}
		assertEquals(tops[0], tops[1]);
		assertNotNull(GameAssets.createHud());
	}

	// The other phone sends its creature's state in every packet: a knock is taken once, not started again.
	@Test
	public void theOtherPhonesCreatureTakesARepeatedStateOnce() throws Exception {
		// A 64-byte buffer stands in for the radio: send copies into it and receive copies it back
		// whole, with an MTU of 48.
		final byte[] air = new byte[64];
		PacketChannel channel = new PacketChannel(new L2CAPConnection() {
			public void send(byte[] data) {
				System.arraycopy(data, 0, air, 0, data.length);
			}

			public int receive(byte[] data) {
				System.arraycopy(air, 0, data, 0, data.length);
				return data.length;
			}

			public int getTransmitMTU() {
				return 48;
			}

			public int getReceiveMTU() {
				return 48;
			}

			public boolean ready() {
				return true;
			}

			public void close() {
			}
		});
		RemotePlayer2 local = new RemotePlayer2(controller);
		local.link = channel;
		RemotePlayer remote = new RemotePlayer(channel);
		load(local, remote);
		// State 3 is set once; the loop sends it in three packets.
		local.unit().changeState(3);
		for (int i = 0; i < 3; i++) {
			local.update(now += 20L);
			channel.receive();
			remote.onPacket();
			remote.update(now);
		}
		assertEquals(3, remote.unit().state);
		// An equal blinkTick shows the remote creature started the state once rather than again
		// for each packet.
		assertEquals(Phone.getInt(local.unit(), "blinkTick"), Phone.getInt(remote.unit(), "blinkTick"));
	}

	@Test
	public void theCpuFinishesEveryTrack() {
		// Both panels are InfoPanels, opponent 4 on every track.
		GameState.trainingOpponent[0] = 4;
		for (int track = 0; track < 6; track++) {
			GameState.tracks[0] = track;
			load(new InfoPanel(), new InfoPanel());
			match.creatures[0].changeState(1);
			match.creatures[1].changeState(1);
			int i = 0;
			// At most 4000 frames, 80 s of game time, to pass the finish.
			while (i++ < 4000 && !match.board.isPastFinish(match.creatures[0].pos)) {
				frames(1);
			}
			assertTrue("track " + track, i < 4000);
		}
	}

	@Test
	public void theViewAroundEveryOpenCellShowsOnlyCellsOfTheBoard() {
		// Reused for every pixel to avoid allocation in the loop.
		GridPoint shown = new GridPoint(0, 0);
		GridPoint drawnAt = new GridPoint(0, 0);
		Point pixel = new Point(0, 0);
		for (int track = 0; track < 6; track++) {
			GameState.tracks[0] = track;
			load(new InfoPanel(), new InfoPanel());
			Board board = match.board;
			for (int r = 0; r < board.grid.rows; r++) {
				for (int c = 0; c < board.columns; c++) {
					// Cells with flag 4096 set are skipped.
					if (board.hasFlags(r, c, (short) 4096)) {
						continue;
					}
					Point p = board.toScreen(r, c);
					int cx = p.x + 20;
					int cy = p.y + 10;
					// the 176x208 view centred on a creature anywhere in this cell:
					// MapView draws a board cell at each pixel's iso cell
					for (int y = cy - 114; y < cy + 114; y += 2) {
						for (int x = cx - 108; x < cx + 108; x += 4) {
							shown.setGridCoords(x, y);
							pixel.set(x, y);
							GridPoint cell = board.toCell(pixel);
							boolean drawn = board.inBounds(cell.row, cell.col);
							if (drawn) {
								board.grid.cellToIso(cell.row, cell.col, drawnAt);
								// A pixel fails when its board cell is out of bounds or maps to a
								// different iso cell than the one MapView would show there.
								drawn = drawnAt.row == shown.row && drawnAt.col == shown.col;
							}
							if (!drawn) {
								fail("track " + track + " cell " + r + "," + c + " pixel " + x + "," + y);
							}
						}
					}
				}
			}
		}
	}
}
