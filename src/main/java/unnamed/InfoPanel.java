package unnamed;

import java.util.Random;

/** The CPU opponent: it plays its creature as a player would, quicker at a higher difficulty. */
public final class InfoPanel implements Panel {

	private static final int[] THINK_FRAMES = new int[] { 9, 5, 2 };
	private static final int[] ABILITY_CHANCE = new int[] { 2, 5, 10 };

	private Creature unit;
	private Match match;
	private Panel next;
	private Random random = new Random();
	private int wait;
	private int steer = -1;
	private int stuck;
	private int lastX;
	private int lastY;

	public final void begin(Match m, Creature unit) {
		this.match = m;
		this.unit = unit;
		this.steer = -1;
		this.stuck = 0;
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
		GridPoint cell = board.toGridPos(unit.pos);
		int row = cell.row;
		int col = cell.col;
		stuck = unit.pos.x == lastX && unit.pos.y == lastY ? stuck + 1 : 0;
		lastX = unit.pos.x;
		lastY = unit.pos.y;

		if (board.hasFlags(row, col + 1, (short) 8192) && !board.hasFlags(row, col + 1, (short) 4096)) {
			unit.requestSpecial();
			return;
		}
		boolean wall = !board.isOpenCell(row, col + 1) || unit.state == 0;
		if (steer == -1 && (wall || stuck > 2)) {
			steer = side(board, row, col + 1);
			if (stuck > 4) {
				steer = 2 - steer;
				stuck = 0;
			}
			if (steer == 0 ^ unit.reverse) {
				unit.toggleRun();
			} else {
				unit.toggleWalk();
			}
		} else if (steer != -1 && board.isOpenCell(row, col + 1) && board.isOpenCell(row, col + 2)) {
			steer = -1;
			unit.wake();
		}

		for (int i = 2; i >= 0; i--) {
			Item item = unit.slots[i];
			if (!item.busy && unit.energy >= Item.costOf(item.state)
					&& (random.nextInt() >>> 1) % 100 < ABILITY_CHANCE[GameState.getDifficulty()]) {
				unit.trySelectSlot(i);
				return;
			}
		}
	}

	// The way round a wall in column col: 0 toward the lower rows, 2 toward the higher ones.
	private int side(Board board, int row, int col) {
		for (int d = 1; d < board.grid.x; d++) {
			if (row - d > 0 && board.isOpenCell(row - d, col)) {
				return 0;
			}
			if (row + d < board.grid.x - 1 && board.isOpenCell(row + d, col)) {
				return 2;
			}
		}
		return 0;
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
