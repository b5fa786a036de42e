/*
 * Feeds keypad input to one Creature. When a PacketChannel link is present, it sends one packet
 * per tick before updating that creature: a pending slot choice if a slot key was pressed,
 * otherwise the heading, position and state. begin must supply the creature before update runs,
 * since update uses it without a null check.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class RemotePlayer2 implements Panel {
	public Creature creature;
	public GameController controller;
	public PacketChannel link;
	/**
	 * Slot chosen by key press but not yet sent; -1 when none is pending.
	 */
	private int pendingSlot = -1;

	private Panel next;

	public RemotePlayer2(GameController controller) {
		this.controller = controller;
	}

	public final void begin(Match game, Creature creature) {
		this.creature = creature;
	}

	public final Creature unit() {
		return creature;
	}

	public final void update(long time) {
		if (link != null) {
			if (pendingSlot >= 0) {
				sendSlot(pendingSlot);
			} else {
				sendState();
			}
		}

		// The packet sent above describes the creature before this tick's update.
		creature.update(time);
	}

	private void sendState() {
		link.resetWrite();
		link.writeByte(creature.dir);
		link.writeInt(creature.pos.x);
		link.writeInt(creature.pos.y);
		link.writeByte(creature.state);
		// State packets put 255 at slotOffset, the byte that slot packets fill with 0–2.
		link.writeByteAt(255, PacketChannel.slotOffset);

		// A failed state send opens dialog 49 and play continues.
		if (!link.send()) {
			controller.showDialog(49);
		}
	}

	private void sendSlot(int slot) {
		link.resetWrite();
		link.writeByteAt(slot, PacketChannel.slotOffset);

		// A failed slot send throws, and pendingSlot stays set.
		if (!link.send()) {
			throw new RuntimeException("other player is unreachable");
		}

		pendingSlot = -1;
	}

	public final void onKey(int keyCode, int gameAction, boolean pressed) {
		if (pressed) {
			keyPressed(keyCode, gameAction);
		} else {
			keyReleased(gameAction);
		}
	}

	private void keyPressed(int keyCode, int gameAction) {

		if (creature == null) {
			return;
		}

		// Input is ignored while the creature is in state 5.
		if (creature.state == 5) {
			return;
		}

		switch (keyCode) {
		case Canvas.KEY_NUM1:
			creature.trySelectSlot(0);

			// The slot is queued for sending even when trySelectSlot refused it.
			if (link != null) {
				pendingSlot = 0;
			}

			return;
		case Canvas.KEY_NUM2:
			creature.trySelectSlot(1);
			if (link != null) {
				pendingSlot = 1;
			}
			return;
		case Canvas.KEY_NUM3:
			creature.trySelectSlot(2);
			if (link != null) {
				pendingSlot = 2;
			}
			return;
		case Canvas.KEY_NUM5:
			creature.jump();
			return;
		default:
			// Key codes are matched first, so keys 1, 2, 3 and 5 never reach this game-action
			// mapping.
			switch (gameAction) {
			case Canvas.UP:
			case Canvas.FIRE:
				creature.jump();
				return;
			case Canvas.RIGHT:
				creature.steerRight();
				return;
			case Canvas.LEFT:
				creature.steerLeft();
				return;
			}
			return;
		}
	}

	private void keyReleased(int gameAction) {
		if (creature == null) {
			return;
		}

		// Releasing left or right resumes straight running.
		switch (gameAction) {
		case Canvas.RIGHT:
		case Canvas.LEFT:
			creature.runStraight();
			return;
		}
	}

	public final boolean isLocal() {
		return true;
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
