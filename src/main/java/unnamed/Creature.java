/*
 * Simulates one runner on an isometric board. update(time) advances charge counters and attached
 * items, then runs the handler for the current integer state, and changeState validates and
 * performs every state switch. Steps are probed with moveFrom into a scratch point and checked
 * against the Board, then undone with moveBack so the speed-0 parity is kept; a final moveFrom
 * into safePos plus snapToSafe commits the step. Entering state 6 puts every other creature of the
 * Match into state 7, and leaving 6 restores them. paint reads the state, dir and frame that
 * update maintains.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Creature {
	public int state = 0;
	/**
	 * State to return to when a state-7 pause ends; written only on the first entry into 7, so
	 * repeated pause requests do not overwrite it with 7.
	 */
	private int savedState = -1;
	
	/**
	 * Heading that indexes OFFSETS and frames; jumps, spawning and state 8 set it to 1, and
	 * heading 5 always shows the idle image.
	 */
	public int dir = 1;
	/**
	 * Effective speed, the OFFSETS row: 0 and 1 share step sizes but 0 moves only on every second
	 * step, and 2 doubles the step.
	 */
	public int speed = 1;
	
	/**
	 * Unclamped counter behind speed; updateSpeed copies it only while it lies in 0..2, so speedUp
	 * at 2 gives level 3 with speed still 2, and one slowDown then returns to level 2 with speed
	 * unchanged.
	 */
	private int speedLevel = 1;

	/**
	 * Pixels travelled along the main axis, per heading, needed before the run animation advances
	 * one frame.
	 */
	private static final int[] stepDelays = new int[] { 3, 5, 5, 5, 5, 5, 3, 5 };

	/**
	 * Horizontal travel per jump frame, indexed by speed.
	 */
	private static final int[] jumpSteps = new int[] { 1, 5, 9 };
	/**
	 * Use-animation phase lengths: frame f advances once animTick exceeds phaseLengths[f], so
	 * phases last 9, 7, 5 and 5 ticks.
	 */
	private static final int[] phaseLengths = new int[] { 8, 6, 4, 4 };

	/**
	 * Ticks, minus one, that each of the two alternating frames of states 3 and 8 is held.
	 */
	private static final int[] blinkLengths = new int[] { 6, 6 };

	// Per-step movement offsets, indexed by speed and direction
	private static final int[][][] OFFSETS = new int[][][] {
			{ { 0, -1 }, { 2, -1 }, { 2, 0 }, { 2, 1 }, { 0, 1 }, { -2, 1 },
					{ -2, 0 }, { -2, -1 }, { 0, 0 } },
			{ { 0, -1 }, { 2, -1 }, { 2, 0 }, { 2, 1 }, { 0, 1 }, { -2, 1 },
					{ -2, 0 }, { -2, -1 }, { 0, 0 } },
			{ { 0, -2 }, { 4, -2 }, { 4, 0 }, { 4, 2 }, { 0, 2 }, { -4, 2 },
					{ -4, 0 }, { -4, -2 }, { 0, 0 } } };

	/**
	 * Run animation length per heading; the frame wraps to 0 on reaching it.
	 */
	private static final int[] frameCounts = new int[] { 8, 8, 8, 8, 8, 8, 8, 8 };
	private Board board;
	/**
	 * Point where the current animation frame began; its distance to pos drives frame advances
	 * while running and jumping.
	 */
	private Point lastPos = new Point(0, 0);

	public Point pos = new Point(0, 0);
	/**
	 * Reusable scratch points so per-tick probing allocates nothing: tmpPos holds probed targets,
	 * safePos the committed step, deltaPos the travelled distance and probePos the cell lookup.
	 */
	private Point safePos = new Point(0, 0);
	private Point tmpPos = new Point(0, 0);
	private Point deltaPos = new Point(0, 0);
	private Point probePos = new Point(0, 0);

	/**
	 * Images reload only when this changes, and kind 3 starts in fastMode.
	 */
	public int kind = -1;

	/**
	 * Run frames per heading; loadImages fills every index except 5, which currentFrame never
	 * reads because heading 5 shows the idle image.
	 */
	private Image[][] frames = new Image[8][];

	private Image idleImage;
	private Image[] knockFrames;
	private Image[] useFrames;
	private Image[] jumpFrames;

	private Image currentImage;

	public Image[] overlayFrames;
	/**
	 * Special frames kept from a setFrames call with state 7 and reused until kind changes.
	 */
	public Image[] cachedFrames;
	private Image shadow;
	/**
	 * Pixel offset of the overlay relative to the creature's screen point.
	 */
	private Point offset;

	/**
	 * State entered when the state-6 sequence ends.
	 */
	private int nextState = -1;

	/**
	 * Jump height in pixels per jump frame, rising to 20 and falling back; paint uses a third of
	 * it at speed 0.
	 */
	private static final int[] liftOffsets = { 5, 10, 15, 20, 20, 15, 10, 5 };
	/**
	 * Minimum milliseconds per state-6 frame; the sequence steps through frames 0 to 9, so it
	 * lasts at least 4×150 + 2×300 + 2×100 + 150 + 200 = 1750 ms.
	 */
	private static final int[] frameTimes = { 150, 150, 150, 150, 300, 300,
			100, 100, 150, 200, 800 };
	private long lastTimeMillis;
	/**
	 * Animation index shared by all states; its range depends on the state: 0–7 running or
	 * jumping, 0–1 blinking, 0–3 using, 0–9 in state 6.
	 */
	private int frame = 0;

	private int animTick = 0;
	private int blinkTick = 0;
	private int blinkCount = 0;
	/**
	 * Speed-0 half-step toggle: moveFrom flips it and moveBack flips it back, so a probe pair
	 * leaves it unchanged.
	 */
	private int parity;
	/**
	 * Time the state-7 pause began; restoreState turns it into the pause length.
	 */
	private long elapsedBase;
	/**
	 * Time from the latest update call, used to stamp and measure pauses.
	 */
	private long now;
	public int energy = 8;

	private Match match;
	/**
	 * Whether a soft-ground slowdown is applied, so that it is undone exactly once.
	 */
	private boolean slowed;
	public boolean fastMode;

	public Item[] slots;
	public Item[] attached;

	public int selectedSlot = -1;
	public boolean grip;
	public boolean reverse;
	public boolean hover;
	public boolean avoidSoftGround;
	public boolean mud;
	private int animStep;
	private boolean visible;
	/**
	 * Per-slot counter kept within -1..5; update moves it up while the slot's cost cannot be met
	 * or effect 5 is active, and down otherwise.
	 */
	public int[] slotCharge;
	public boolean frozen;

	{
		// The three slots live as long as the creature; enterLevel only reassigns their abilities.
		slots = new Item[] { new Item(), new Item(), new Item() };

		// Up to four attached items; attach fails once every place is taken.
		attached = new Item[4];

		slotCharge = new int[] { -1, -1, -1 };
	}

	public Creature(Match match) {
		this.match = match;
		shadow = GameAssets.loadImageCached("i", "s", true);
	}

	/**
	 * Resets movement, effects and energy for a new level, spawns at the cell's iso point shifted
	 * by (20,10), and binds the board. It must run before update, whose handlers read board.
	 */
	public final void enterLevel(int kind, Board board, GridPoint startCell) {
		// Releases items still attached from the previous level.
		detachAll();
		state = 0;
		speed = 1;
		speedLevel = 1;
		parity = 0;
		slowed = false;
		fastMode = false;
		energy = 8;
		frozen = false;
		reverse = false;
		mud = false;
		hover = false;
		grip = false;
		avoidSoftGround = false;
		animStep = 0;
		visible = false;
		Point spawn = new Point(0, 0);
		spawn.setIso(startCell.row, startCell.col);
		

		spawn.x += 20;
		spawn.y += 10;

		// Setting lastPos too makes the first frame advance measure from the spawn point.
		setPos(spawn);

		fastMode = (kind == 3);
		elapsedBase = 0L;

		// Clearing cachedFrames makes setFrames below reload the special frames for the new kind.
		if (this.kind != kind) {
			this.kind = kind;
			loadImages();
			cachedFrames = null;
		}

		this.board = board;

		for (int idx = 0; idx < 3; idx++) {
			slots[idx].ability = Item.forKind(kind, idx);
			slots[idx].busy = false;
			slotCharge[idx] = -1;
		}

		dir = 1;
		// Passing state 7 here makes setFrames cache the special frames it loads.
		setFrames(kind, 7, null);
	}

	private void loadImages() {
		Image image = GameAssets.loadImage("g" + kind, "gr");

		// Headings 0, 6 and 7 share one sprite row and 2, 3 and 4 another, while heading 1 has its
		// own.
		frames[0] = GameAssets.sliceRowFrom17(image);
		frames[7] = frames[0];
		frames[6] = frames[0];
		frames[1] = GameAssets.sliceRowFrom1(image);
		frames[2] = GameAssets.sliceRowFrom9(image);
		frames[4] = frames[2];
		frames[3] = frames[2];

		idleImage = GameAssets.firstFrame(image);
		jumpFrames = GameAssets.sliceRowFrom25(image);

		System.gc();

		knockFrames = GameAssets.loadKnockFrames(kind);
		useFrames = GameAssets.loadUseFrames(kind);

		System.gc();
	}

	/**
	 * With images null, loads special frames for setIndex unless a cache exists, and fills the
	 * cache only when newState is 7; given images are used as they are. The overlay offset and the
	 * state entered after state 6 are set either way, so with a cache only the offset follows
	 * setIndex.
	 */
	public final void setFrames(int setIndex, int newState, Image[] images) {
		if (images == null) {
			if (cachedFrames == null) {
				overlayFrames = GameAssets.loadSpecialFrames(setIndex);

				if (newState == 7) {
					cachedFrames = overlayFrames;
				}
			} else {
				overlayFrames = cachedFrames;
			}
		} else {
			overlayFrames = images;
		}

		offset = GameAssets.overlayOffsets[setIndex];
		nextState = newState;
	}

	/**
	 * Adds what the board holds in the cell under the current position to energy (capped at 8) and
	 * redraws that tile; the moveFrom/moveBack pair around it leaves pos unchanged.
	 */
	private void takePickup() {
		moveFrom(pos, tmpPos);
		probePos.set(pos.x, pos.y);
		GridPoint cell = board.toCell(probePos);

		setEnergy(energy + board.takePickup(cell.row, cell.col));
		board.view.drawTile(cell.row, cell.col);
		moveBack(tmpPos, tmpPos);
	}

	/**
	 * Maps 0, 1 and 2 to 5 and any other d to (d+4) mod 8: 3→7, 4→0, 5→1, 6→2, 7→3.
	 */
	public final void turnBack() {
		dir = (dir <= 2) ? 5 : dir + 4;
		dir %= 8;
	}

	/**
	 * Advances state-6 frames by wall-clock time rather than by ticks; after frame 9 it resets and
	 * enters nextState, and that changeState call also releases the other creatures.
	 */
	private void tickSpecial() {
		if (System.currentTimeMillis() - lastTimeMillis > frameTimes[frame]) {
			frame++;

			if (frame >= 10) {
				frame = 0;

				changeState(nextState);
			}

			lastTimeMillis = System.currentTimeMillis();
		}
	}

	/**
	 * Runs while stopped: it undoes a slowdown still in effect, then if a low wall lies at pos it
	 * turns back and enters state 5.
	 */
	private void checkCollision() {
		if (slowed) {
			slowed = false;

			if (fastMode) {
				slowDown();
			} else {
				speedUp();
			}
		}

		if (board.hasLowWall(pos)) {
			turnBack();
			changeState(5);
		}
	}

	/**
	 * Keeps stepping along dir until isOpenAt holds at pos, then reverses the heading and enters
	 * state 3. Callers reach state 5 already turned around, through checkCollision or changeState.
	 */
	private void probeForward() {
		tmpPos.set(pos.x, pos.y);

		if (board.isOpenAt(tmpPos)) {
			turnBack();
			changeState(3);
		} else {
			moveFrom(pos, safePos);
			snapToSafe();
		}
	}

	/**
	 * Updates slowdown, pickups and animation, then tests the current heading. If it is blocked
	 * and frozen is false, nearby headings are tried in a fixed order and state 0 is entered when
	 * none is open. Otherwise headings 3, 4, 6 and 7 try to turn back toward 1. A successful turn
	 * returns without stepping, so turning costs a tick; if no turn happens, one step along dir is
	 * committed.
	 */
	private void updateRun() {
		updateSlowdown();
		takePickup();
		updateFrame();

		if (!tryMove(dir) && !frozen) {
			switch (dir) {
			case 0:
				if (tryMove(1)) {
					return;
				}
				if (tryMove(7)) {
					return;
				}
				if (tryMove(6)) {
					return;
				}
				changeState(0);
				return;
			// Heading 1 stops at once without trying other headings.
			case 1:
				changeState(0);
				return;
			case 2:
				if (tryMove(1)) {
					return;
				}
				if (tryMove(3)) {
					return;
				}
				if (tryMove(4)) {
					return;
				}
				changeState(0);
				return;
			case 3:
				if (tryMove(1)) {
					return;
				}
				if (tryMove(2)) {
					return;
				}
				if (tryMove(4)) {
					return;
				}
				changeState(0);
				return;
			case 4:
				if (tryMove(1)) {
					return;
				}
				if (tryMove(2)) {
					return;
				}
				if (tryMove(3)) {
					return;
				}
				changeState(0);
				return;
			case 6:
				if (tryMove(1)) {
					return;
				}
				if (tryMove(0)) {
					return;
				}
				if (tryMove(7)) {
					return;
				}
				changeState(0);
				return;
			case 7:
				if (tryMove(1)) {
					return;
				}
				if (tryMove(0)) {
					return;
				}
				if (tryMove(6)) {
					return;
				}
				changeState(0);
				return;
			}
		} else {
			switch (dir) {
			case 3:
				if (tryMove(2)) {
					return;
				}
				if (tryMove(1)) {
					return;
				}
				break;
			case 4:
				if (tryMove(3)) {
					return;
				}
				if (tryMove(2)) {
					return;
				}
				if (tryMove(1)) {
					return;
				}
				break;
			case 6:
				if (tryMove(7)) {
					return;
				}
			case 7:
				if (tryMove(0)) {
					return;
				}
				if (tryMove(1)) {
					return;
				}
				break;
			}
		}

		moveFrom(pos, safePos);
		snapToSafe();
	}

	/**
	 * Applies one slowDown on entering slowing ground and one speedUp on leaving it, tracked by
	 * slowed; fastMode skips this.
	 */
	private void updateSlowdown() {
		if (fastMode) {
			return;
		}

		if (slowsDown() && !slowed) {
			slowed = true;
			slowDown();
		}

		if (!slowsDown() && slowed) {
			slowed = false;
			speedUp();
		}
	}

	/**
	 * grip takes priority over mud, and mud over the board's soft-ground test.
	 */
	private boolean slowsDown() {
		if (grip)
			return false;
		if (mud)
			return true;

		return board.hasSoftGround(pos);
	}

	/**
	 * Sets dir to newDir and tests the next step. With hover only walls block; with
	 * avoidSoftGround the target must be open and not soft; otherwise it must be open. On failure
	 * dir reverts. pos is not changed; the caller commits the step.
	 */
	private boolean tryMove(int newDir) {
		int prevDir = dir;
		dir = newDir;
		moveFrom(pos, tmpPos);

		if (hover) {
			if (board.hasWall(tmpPos)) {
				dir = prevDir;
				moveBack(tmpPos, tmpPos);
			} else {
				moveBack(tmpPos, tmpPos);
				return true;
			}
		} else if (avoidSoftGround) {
			if (board.isOpenAt(tmpPos) && !board.hasSoftGround(tmpPos)) {
				moveBack(tmpPos, tmpPos);
				return true;
			} else {
				dir = prevDir;
				moveBack(tmpPos, tmpPos);
			}
		} else if (board.isOpenAt(tmpPos)) {
			moveBack(tmpPos, tmpPos);
			return true;
		} else {
			dir = prevDir;
			moveBack(tmpPos, tmpPos);
		}

		return false;
	}

	/**
	 * Advances the run frame once the creature has moved more than stepDelays[dir] pixels along
	 * its main axis since lastPos. At speed 1, heading 1 moves 2 px per step, so 6 > 5 is reached
	 * on the third step.
	 */
	private void updateFrame() {
		moveFrom(pos, tmpPos);

		switch (dir) {
		case 0:
			deltaPos.setDiff(lastPos, pos);
			if (deltaPos.y > stepDelays[dir]) {
				frame++;
				if (frame >= frameCounts[0]) {
					frame = 0;
				}
				lastPos.set(pos.x, pos.y);
			}
			break;
		case 1:
			deltaPos.setDiff(pos, lastPos);
			if (deltaPos.x > stepDelays[dir]) {
				frame++;
				if (frame >= frameCounts[1]) {
					frame = 0;
				}
				lastPos.set(pos.x, pos.y);
			}
			break;
		case 2:
			deltaPos.setDiff(pos, lastPos);
			if (deltaPos.x > stepDelays[dir]) {
				frame++;
				if (frame >= frameCounts[2]) {
					frame = 0;
				}
				lastPos.set(pos.x, pos.y);
			}
			break;
		case 3:
			deltaPos.setDiff(pos, lastPos);
			if (deltaPos.x > stepDelays[dir]) {
				frame++;
				if (frame >= frameCounts[1]) {
					frame = 0;
				}
				lastPos.set(pos.x, pos.y);
			}
			break;
		case 4:
			deltaPos.setDiff(pos, lastPos);
			if (deltaPos.y > stepDelays[dir]) {
				frame++;
				if (frame >= frameCounts[4]) {
					frame = 0;
				}
				lastPos.set(pos.x, pos.y);
			}
			break;
		case 6:
			deltaPos.setDiff(lastPos, pos);
			if (deltaPos.x > stepDelays[dir]) {
				frame++;
				if (frame >= frameCounts[6]) {
					frame = 0;
				}
				lastPos.set(pos.x, pos.y);
			}
			break;
		case 7:
			deltaPos.setDiff(lastPos, pos);
			if (deltaPos.x > stepDelays[dir]) {
				frame++;
				if (frame >= frameCounts[7]) {
					frame = 0;
				}
				lastPos.set(pos.x, pos.y);
			}
			break;
		}

		moveBack(tmpPos, tmpPos);
	}

	/**
	 * changeState sets heading 1 for every jump, so only that case advances frames: one frame per
	 * more than jumpSteps[speed] px, returning to running after frame 7.
	 */
	private void updateJump() {
		switch (dir) {
		case 1:
			deltaPos.setDiff(pos, lastPos);
			if (deltaPos.x > jumpSteps[speed]) {
				frame++;
				if (frame >= 8) {
					changeState(1);
				}
				lastPos.set(pos.x, pos.y);
			}
			break;
		}

		moveFrom(pos, tmpPos);

		// Against a wall pos stays put. lastPos is instead pushed one step back (turnBack twice
		// restores heading 1 via 5), so the jump animation keeps advancing in place.
		if (board.hasWall(tmpPos)) {
			moveBack(tmpPos, tmpPos);

			turnBack();
			moveFrom(lastPos, lastPos);
			turnBack();
		} else {
			// Undoes the probe's parity toggle before the real step.
			moveBack(pos, tmpPos);
			moveFrom(pos, safePos);
			snapToSafe();
		}
	}

	/**
	 * Alternates frames 0 and 1, holding each for 7 ticks, and resumes running after 10 swaps,
	 * that is 70 update calls.
	 */
	private void tickKnock() {
		blinkTick++;
		if (blinkTick > blinkLengths[frame]) {
			frame = (frame + 1) % 2;
			blinkTick = 0;
			blinkCount++;

			if (blinkCount >= 10) {
				changeState(1);
			}
		}
	}

	/**
	 * Same alternation as tickKnock but without an end; leaving state 8 needs a changeState from
	 * elsewhere.
	 */
	private void tickStun() {
		blinkTick++;
		if (blinkTick > blinkLengths[frame]) {
			frame = (frame + 1) % 2;
			blinkTick = 0;
		}
	}

	/**
	 * After phases of 9, 7, 5 and 5 ticks it returns to running, and only then does the selected
	 * slot's item act on the match's creatures.
	 */
	private void tickUse() {
		animTick++;
		if (animTick > phaseLengths[frame]) {
			frame++;
			animTick = 0;

			if (frame >= 4) {
				changeState(1);
				slots[selectedSlot].use(this, match.creatures);
			}
		}
	}

	/**
	 * Per-tick entry point; time should come from one clock, since pause lengths are differences
	 * of it.
	 */
	public final void update(long time) {
		now = time;

		// Attached item timers stand still while paused in state 7.
		if (state != 7) {
			for (int i = 0; i < attached.length; i++) {
				if (attached[i] != null) {
					attached[i].update(time);
				}
			}
		}

		// While effect 5 is active every slot counter climbs toward 5, as when a slot's cost
		// cannot be met.
		if (Item.hasEffect(this, 5)) {
			for (int i = 0; i < 3; i++) {
				if (slotCharge[i] < 5) {
					slotCharge[i]++;
				}
			}
		} else {
			for (int i = 0; i < 3; i++) {
				if ((energy < Item.costOf(slots[i].ability)) && (slotCharge[i] < 5)) {
					slotCharge[i]++;
				} else if ((energy >= Item.costOf(slots[i].ability)) && (slotCharge[i] > -1)) {
					slotCharge[i]--;
				}
			}
		}

		switch (state) {
		case 0:
			checkCollision();
			break;
		case 1:
			updateRun();
			break;
		case 2:
			updateJump();
			break;
		case 3:
			tickKnock();
			break;
		case 4:
			tickUse();
			break;
		case 5:
			probeForward();
			break;
		case 6:
			tickSpecial();
			break;
		case 8:
			tickStun();
			break;
		default:
			break;
		}
	}

	private void snapToSafe() {
		pos.set(safePos.x, safePos.y);
	}

	// At speed 0 only every second call actually moves
	private void moveFrom(Point from, Point to) {
		if (speed == 0) {
			parity = (parity + 1) % 2;
		}

		if ((speed == 0) && parity != 0) {
			to.set(from.x, from.y);
			return;
		}

		// from and to may be the same Point; several callers pass the same point as both.
		to.x = from.x + OFFSETS[speed][dir][0];
		to.y = from.y + OFFSETS[speed][dir][1];
	}

	/**
	 * Inverse of moveFrom: subtracts the offset unless the paired moveFrom skipped the step, then
	 * rolls parity back, wrapping -1 to 1, so a probe pair leaves parity as it was.
	 */
	private void moveBack(Point from, Point to) {
		if ((speed == 0) && parity != 0) {
			to.set(from.x, from.y);
		} else {
			to.x = from.x - OFFSETS[speed][dir][0];
			to.y = from.y - OFFSETS[speed][dir][1];
		}

		if (speed == 0) {
			parity--;
			if (parity < 0) {
				parity = 1;
			}
		}
	}

	/**
	 * Resetting lastPos as well keeps the next frame check from counting this move as travel.
	 */
	private void setPos(Point spot) {
		pos.set(spot.x, spot.y);
		lastPos.set(spot.x, spot.y);
	}

	/**
	 * Steering takes effect only while stopped or running; other states ignore it.
	 */
	public final void setDirection(int newDir) {
		if (state == 1 || state == 0) {
			dir = newDir;
			changeState(1);
		}
	}

	public final void speedUp() {
		speedLevel++;
		updateSpeed();
	}

	public final void slowDown() {
		speedLevel--;
		updateSpeed();
	}

	private void updateSpeed() {
		if (speedLevel <= 2 && speedLevel >= 0) {
			speed = speedLevel;
		}

		// Resetting parity makes speed 0 start on a skipped half-step.
		parity = 0;
	}

	/**
	 * reverse swaps the headings used for left and right.
	 */
	public final void steerLeft() {
		setDirection((reverse) ? 2 : 0);
	}

	public final void runStraight() {
		setDirection(1);
	}

	public final void steerRight() {
		setDirection((reverse) ? 0 : 2);
	}

	public final void jump() {
		// The result is dropped; changeState(2) refuses unless the creature is outside states 2–8.
		changeState(2);
	}

	/**
	 * Ends a state-7 pause by turning elapsedBase into the pause length and shifting each attached
	 * item's timeOffset by it. Paused at now=1000 and restored at now=2500, each item gains 1500.
	 */
	private void restoreState() {
		if (state == 7) {
			state = savedState;
			elapsedBase = now - elapsedBase;

			for (int i = 0; i < attached.length; i++) {
				if (attached[i] != null) {
					attached[i].timeOffset += elapsedBase;
				}
			}

			elapsedBase = 0L;
		}
	}

	/**
	 * Returns false when a request is refused or redirected. Any change made while in state 6
	 * first releases every other creature from state 7. Jump and use are accepted only outside
	 * states 2–8; the other targets are accepted and reset the counters their handlers use.
	 */
	public final boolean changeState(int newState) {
		if (state == 6) {
			Creature[] creatures = match.creatures;

			for (int i = 0; i < creatures.length; i++) {
				if (creatures[i] != this) {
					creatures[i].restoreState();
				}
			}
		}

		switch (newState) {
		case 1:
			// Entering running restarts the animation from pos; coming out of 6 or 8 onto a low
			// wall instead turns back (unless heading 5) and goes to state 5.
			if (state != 1) {
				lastPos.set(pos.x, pos.y);
				frame = 0;

				if (((state == 6) || (state == 8))
						&& board.hasLowWall(pos)) {
					if (dir != 5) {
						turnBack();
					}

					changeState(5);
					return false;
				}
			}
			break;
		case 2:
			switch (state) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				return false;
			default:
				lastPos.set(pos.x, pos.y);
				frame = 0;
				dir = 1;
				state = newState;
				return true;
			}
		case 3:
			frame = 0;
			blinkTick = 0;
			blinkCount = 0;
			break;
		case 4:
			switch (state) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				return false;
			default:
				int slotKind = slots[selectedSlot].ability;

				if (slots[selectedSlot] == null
						|| energy < Item.costOf(slotKind)) {
					return false;
				}

				// The cost is paid before the animation starts; a refusal leaves energy untouched.
				energy -= Item.costOf(slotKind);
				frame = 0;
				animTick = 0;
				state = newState;
				return true;
			}
		case 6:
			// Coming from a slot-1 use refunds that slot's cost, capped at 8.
			if ((state == 4) && (selectedSlot == 1)) {
				setEnergy(energy + Item.costOf(slots[selectedSlot].ability));
			}

			// Every other creature stays in state 7 until this one leaves state 6.
			Creature[] creatures = match.creatures;

			for (int i = 0; i < creatures.length; i++) {
				if (creatures[i] != this) {
					creatures[i].changeState(7);
				}
			}

			frame = 0;

			lastTimeMillis = System.currentTimeMillis();
			break;
		case 7:
			// Only the first entry records the prior state and the start time, so repeated pause
			// requests keep them.
			if (state != 7) {
				savedState = state;
				elapsedBase = now;
			}
			break;
		case 8:
			frame = 0;
			blinkTick = 0;
			blinkCount = 0;
			dir = 1;
			break;
		default:
			break;
		}

		state = newState;

		return true;
	}

	/**
	 * Draws at the viewport offset adjusted by the camera. State 3 shifts the sprite by (3,2),
	 * state 5 blinks, and state 6 adds the overlay at offset. A runtime exception while drawing
	 * ends this creature's paint for the frame.
	 */
	public final void paint(Graphics graphics, Viewport viewport, int camX, int camY) {
		try {
			Point screen = viewport.getOffsetFor(this);
			int yShift = 0;
			int xShift = 0;

			if (state == 3) {
				yShift = 2;
				xShift = 3;
			}

			if (state == 5) {
				// Blink: toggle visibility every fourth paint
				animStep = ++animStep % 4;
				if (animStep == 0) {
					visible = !visible;
				}

				if (visible) {
					graphics.drawImage(currentFrame(),
							screen.x + camX + xShift,
							screen.y - camY - 3 + yShift + 6,
							Graphics.TOP | Graphics.LEFT);
				}
			} else {
				if (state == 2) {
					// Jump height comes from liftOffsets[frame], a third of it at speed 0, and no
					// shadow is drawn while jumping.
					graphics.drawImage(
							currentFrame(),
							screen.x + camX + xShift,
							screen.y
									- (speed == 0 ? liftOffsets[frame] / 3
											: liftOffsets[frame]) - 5
									- camY + yShift + 6,
							Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawImage(shadow,
							screen.x + 19 + camX - 8,
							screen.y + 42 - 5 - camY + 6,
							Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(
							currentFrame(),
							screen.x + camX + xShift,
							screen.y - camY - 3 + yShift + 6,
							Graphics.TOP | Graphics.LEFT);
				}

				if (state == 6) {
					graphics.drawImage(overlayFrame(),
							screen.x + offset.x + camX,
							screen.y + offset.y - camY + 6,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * Picks the image from state and frame; heading 5 shows the idle image in any state. If the
	 * lookup throws, the image chosen last time is returned.
	 */
	private Image currentFrame() {
		try {
			if (dir == 5) {
				currentImage = idleImage;
			} else {
				switch (state) {
				case 0:
					currentImage = idleImage;
					break;
				case 1:
					currentImage = frames[dir][frame];
					break;
				case 2:
					// At speed 0 jumps index jumpFrames by frame/3.
					currentImage = jumpFrames[(speed == 0 ? frame / 3
							: frame)];
					break;
				case 3:
					currentImage = knockFrames[frame];
					break;
				case 4:
					currentImage = useFrames[frame];
					break;
				case 5:
					currentImage = idleImage;
					break;
				case 6:
					currentImage = idleImage;
					break;
				case 7:
					currentImage = idleImage;
					break;
				case 8:
					currentImage = knockFrames[frame];
					break;
				}
			}
		} catch (Exception ignored) {
		}

		return currentImage;
	}

	private Image overlayFrame() {
		try {
			switch (state) {
			case 6:
				return overlayFrames[frame];
			default:
				return null;
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * Returns true for null or when the item was attached, clearing busy and releasing it; returns
	 * false if it is not attached.
	 */
	public final boolean detach(Item item) {
		if (item == null) {
			return true;
		}

		for (int i = 0; i < attached.length; i++) {
			if (attached[i] == item) {
				attached[i].busy = false;
				attached[i].release();
				attached[i] = null;

				return true;
			}
		}

		return false;
	}

	/**
	 * Fails for null, while effect 8 is active, or when all four places are full; an item already
	 * attached takes another place.
	 */
	public final boolean attach(Item item) {
		if (item == null) {
			return false;
		}

		if (Item.hasEffect(this, 8)) {
			return false;
		}

		for (int i = 0; i < attached.length; i++) {
			if (attached[i] == null) {
				attached[i] = item;

				return true;
			}
		}

		return false;
	}

	/**
	 * Blocked by effect 5 or a busy slot. selectedSlot is set before changeState(4), which reads
	 * it to charge the cost, and it stays set even when that change is refused.
	 */
	public final boolean trySelectSlot(int slot) {
		if (Item.hasEffect(this, 5)) {
			return false;
		}

		if (slots[slot].busy) {
			return false;
		}

		selectedSlot = slot;

		return changeState(4);
	}

	/**
	 * Unlike detach, this leaves each item's busy flag as it is.
	 */
	public final void detachAll() {
		for (int i = 0; i < attached.length; i++) {
			if (attached[i] != null) {
				attached[i].release();
				attached[i] = null;
			}
		}
	}

	/**
	 * Only an upper cap of 8 is applied; no lower bound.
	 */
	public final void setEnergy(int amt) {
		energy = (amt > 8) ? 8 : amt;
	}

	/**
	 * Drives the shared GameState.locked flag from this creature's state: state 6 sets it, states
	 * 4 and 8 set it from Item.actsOnOther unless it is already set, and other states clear it if
	 * it is set.
	 */
	public final void updateSoundFlag() {
		boolean flag;

		switch (state) {
		case 6:
			flag = true;
			break;
		case 4:
		case 8:
			if (GameState.locked) {
				return;
			}
			flag = Item.actsOnOther(kind, selectedSlot);
			break;
		default:
			if (GameState.locked) {
				flag = false;
				break;
			}
			return;
		}

		GameState.locked = flag;
	}
}
