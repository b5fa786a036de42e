/*
 * Drives a CPU creature. update counts wait down and, every THINK_FRAMES[difficulty] calls, think
 * reads the creature's cell on match.board and makes the same steering, jump and slot calls a
 * player would, then lets the creature advance itself. Between thinks, progress is kept in
 * lastX/lastY (stuck), bestCol/idle (no new column) and steer (the target row); begin resets
 * steer, stuck, bestCol and idle for a new race.
 */
package unnamed;

import java.util.Random;

/** The CPU opponent: it plays its creature as a player would, quicker at a higher difficulty. */
public final class InfoPanel implements Panel {

	/**
	 * Calls between thinks for difficulty 0..2: difficulty 2 thinks every second call.
	 */
	private static final int[] THINK_FRAMES = new int[] { 9, 5, 2 };
	/**
	 * Percent chance per think and slot to use an affordable ability.
	 */
	private static final int[] ABILITY_CHANCE = new int[] { 2, 5, 10 };

	private Creature unit;
	private Match match;
	private Panel next;
	private Random random = new Random();
	private int wait;
	// the row steered to, -1 = none
	private int steer = -1;
	private int stuck;
	private int lastX;
	private int lastY;
	private int bestCol;
	private int idle;
	private boolean flip;

	public final void begin(Match m, Creature unit) {
		this.match = m;
		this.unit = unit;
		this.steer = -1;
		this.stuck = 0;
		this.bestCol = 0;
		this.idle = 0;
	}

	public final Creature unit() {
		return unit;
	}

	public final void update(long now) {
		if (--wait <= 0) {
			wait = THINK_FRAMES[GameState.getDifficulty()];
			think();
		}
		unit.update(now);
	}

	private void think() {
		if (unit.state != 0 && unit.state != 1) {
			return;
		}
		Board board = match.board;
		GridPoint cell = board.toCell(unit.pos);
		int row = cell.row;
		int col = cell.col;
		Point centre = board.toScreen(row, col);
		// across the track: 0 on the row's centre line, +-20 on its edges
		int offset = unit.pos.x - centre.x - 20 + (unit.pos.y - centre.y - 10) * 2;
		stuck = unit.pos.x == lastX && unit.pos.y == lastY ? stuck + 1 : 0;
		lastX = unit.pos.x;
		lastY = unit.pos.y;

		// The next column holds a low wall (0x2000) without the wall flag (0x1000), so the
		// creature jumps over it.
		if (board.hasFlags(row, col + 1, (short) 8192) && !board.hasFlags(row, col + 1, (short) 4096)) {
			unit.jump();
			return;
		}
		// no headway for a while: try the other way round
		if (col > bestCol) {
			bestCol = col;
			idle = 0;
		} else if ((idle += THINK_FRAMES[GameState.getDifficulty()]) > 100) {
			idle = 0;
			flip = !flip;
			steer = side(board, row, col + 1);
		}
		if (steer == -1 && (unit.state == 0 || !board.isOpenCell(row, col + 1))) {
			steer = side(board, row, col + 1);
		} else if (steer != -1 && stuck > 5) {
			steer = -1;
			stuck = 0;
			unit.jump();
			return;
		}
		if (steer != -1) {
			if (row == steer && offset > -6 && offset < 6) {
				steer = -1;
				unit.runStraight();
			} else {
				// want is 2 while the target row is higher or, in that row, the creature sits on
				// the negative side of the centre line; otherwise 0.
				int want = row < steer || row == steer && offset < 0 ? 2 : 0;
				if (unit.state == 0 || unit.dir != want) {
					// Reversed steering swaps the keys, which the XOR mirrors.
					if (want == 0 ^ unit.reverse) {
						unit.steerLeft();
					} else {
						unit.steerRight();
					}
				}
			}
		}

		for (int i = 2; i >= 0; i--) {
			Item item = unit.slots[i];
			if (!item.busy && unit.energy >= Item.costOf(item.ability)
					&& (random.nextInt() >>> 1) % 100 < ABILITY_CHANCE[GameState.getDifficulty()]) {
				unit.trySelectSlot(i);
				return;
			}
		}
	}

	// The nearest row open in column col, looking first toward the lower rows, or the higher ones if flip.
	private int side(Board board, int row, int col) {
		// Scans outward one row at a time, never picking row 0 or the last row; if no row is open
		// it stays on row.
		for (int d = 1; d < board.grid.rows; d++) {
			int r = flip ? row + d : row - d;
			if (r > 0 && r < board.grid.rows - 1 && board.isOpenCell(r, col)) {
				return r;
			}
			r = flip ? row - d : row + d;
			if (r > 0 && r < board.grid.rows - 1 && board.isOpenCell(r, col)) {
				return r;
			}
		}
		return row;
	}

	public final boolean isLocal() {
		return false;
	}

	public final boolean isActive() {
		return true;
	}

	public final void setNext(Panel next) {
		this.next = next;
	}

	public final Panel next() {
		return next;
	}
}
