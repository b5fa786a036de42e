package unnamed;

/**
 * An ability of a character (slot i of character k is ability k * 3 + i) and, once
 * used, the effect it carries on a creature until it runs out.
 */
public final class Item {

	// Effects: 0 sprint, 1 slow, 2 reverse steering, 3 knock, 4 spell (freezes the others),
	// 5 silence (no abilities), 6 stun, 7 hover over low walls, 8 shield (no new effect),
	// 9 mud, 10 steal energy, 11 grip (soft ground does not slow).
	private static final int[] EFFECTS = new int[] { 0, 3, 4, 7, 1, 6, 11, 2, 5, 8, 10, 4, 0, 9, 6, 8, 5, 3 };
	/**
	 * The cost depends only on the slot, because ability = kind * 3 + slot. For example, ability 5
	 * is slot 2 and costs 6.
	 */
	private static final int[] COSTS = new int[] { 2, 4, 6 };
	// how long each effect lasts in milliseconds, 0 = it acts at once
	private static final int[] DURATIONS = new int[] { 4000, 4000, 4000, 0, 0, 4000, 2500, 4000, 5000, 4000, 0, 5000 };
	private static final boolean[] ON_OTHER = new boolean[] { false, true, true, true, false, true, true, false, false, true, true, false };

	public int ability;
	public boolean busy;
	public long timeOffset;
	public int tier = -1;
	public int iconIndex;
	private Creature target;

	public static int forKind(int kind, int slot) {
		return kind * 3 + slot;
	}

	public static int costOf(int ability) {
		return COSTS[ability % 3];
	}

	public static int slotIconId(int kind, int slot) {
		return forKind(kind, slot);
	}

	// The ability of the slot acts on the other creature.
	public static boolean actsOnOther(int kind, int slot) {
		// Slot -1 means no slot, so it never counts as acting on the other creature.
		return slot >= 0 && ON_OTHER[EFFECTS[forKind(kind, slot)]];
	}

	public static boolean hasEffect(Creature c, int effect) {
		for (int i = 0; i < c.attached.length; i++) {
			if (c.attached[i] != null && EFFECTS[c.attached[i].ability] == effect) {
				return true;
			}
		}
		return false;
	}

	public final void use(Creature user, Creature[] all) {
		int effect = EFFECTS[ability];
		target = user;
		if (ON_OTHER[effect]) {
			// With two creatures the target is the one that did not use the ability.
			for (int i = 0; i < all.length; i++) {
				if (all[i] != user) {
					target = all[i];
				}
			}
			// A shield (effect 8) blocks any effect aimed at its wearer.
			if (hasEffect(target, 8)) {
				return;
			}
			GameState.showInset = true;
		}
		// Timed effects must attach; when attaching fails, nothing happens. Effects 3, 4 and 10
		// act once and are never attached.
		if (DURATIONS[effect] > 0) {
			if (!target.attach(this)) {
				return;
			}
			busy = true;
			iconIndex = ability;
			// A negative timeOffset makes the first update start the clock.
			timeOffset = -1L;
			tier = -1;
		}
		switch (effect) {
		case 3:
			target.changeState(3);
			break;
		case 4:
			target.setFrames(target.kind, 1, null);
			target.changeState(6);
			break;
		case 10:
			// At most 3 energy is moved, and the target never drops below 0. A target with 2 loses
			// 2.
			int taken = target.energy < 3 ? target.energy : 3;
			target.setEnergy(target.energy - taken);
			user.setEnergy(user.energy + taken);
			break;
		default:
			apply(effect, true);
		}
	}

	private void apply(int effect, boolean on) {
		switch (effect) {
		case 0:
			if (on) {
				target.speedUp();
			} else {
				target.slowDown();
			}
			break;
		case 1:
			if (on) {
				target.slowDown();
			} else {
				target.speedUp();
			}
			break;
		case 2:
			target.reverse = on;
			break;
		case 6:
			// A stun ends by putting the creature back in state 1.
			target.changeState(on ? 8 : 1);
			break;
		case 7:
			target.hover = on;
			break;
		case 9:
			target.mud = on;
			break;
		case 11:
			target.grip = on;
			break;
		}
	}

	// Ends the effect once its time is up; tier counts its last second down.
	public final void update(long now) {
		if (timeOffset < 0L) {
			timeOffset = now;
		}
		long left = DURATIONS[EFFECTS[ability]] - (now - timeOffset);
		// tier is 4 at 999 ms left and 0 under 200 ms, and -1 while more than a second is left.
		tier = left < 1000L ? (int) (left / 200L) : -1;
		if (left <= 0L) {
			target.detach(this);
		}
	}

	// Undoes the effect.
	public final void release() {
		// Sprint and slow undo each other by calling the opposite speed change.
		apply(EFFECTS[ability], false);
		tier = -1;
	}
}
