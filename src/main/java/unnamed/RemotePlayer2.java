package unnamed;

import javax.microedition.lcdui.Canvas;

public final class RemotePlayer2 implements Panel {
	public Creature actor;
	public GameController host;
	public PacketChannel link;
	private int pendingMove = -1;

	private Panel subtitleLine;

	public RemotePlayer2(GameController host) {
		this.host = host;
	}

	public final void begin(Match game, Creature creature) {
		actor = creature;
	}

	public final Creature unit() {
		return actor;
	}

	public final void update(long time) {
		if (link != null) {
			if (pendingMove >= 0) {
				sendCommand(pendingMove);
			} else {
				sendState();
			}
		}

		actor.update(time);
	}

	private void sendState() {
		link.resetWrite();
		link.writeByte(actor.dir);
		link.writeInt(actor.pos.x);
		link.writeInt(actor.pos.y);
		link.writeByte(actor.state);
		link.writeByteAt(255, PacketChannel.bufferSize);

		if (!link.send()) {
			host.showDialog(49);
		}
	}

	private void sendCommand(int cmd) {
		link.resetWrite();
		link.writeByteAt(cmd, PacketChannel.bufferSize);

		if (!link.send()) {
			throw new RuntimeException("other player is unreachable");
		}

		pendingMove = -1;
	}

	public final void onMessage(int code, int kind, boolean remote) {
		if (remote) {
			dispatch(code, kind);
		} else {
			handleNotice(kind);
		}
	}

	private void dispatch(int code, int kind) {

		if (actor == null) {
			return;
		}

		if (actor.state == 5) {
			return;
		}

		switch (code) {
		case Canvas.KEY_NUM1:
			actor.trySelectSlot(0);

			if (link != null) {
				pendingMove = 0;
			}

			return;
		case Canvas.KEY_NUM2:
			actor.trySelectSlot(1);
			if (link != null) {
				pendingMove = 1;
			}
			return;
		case Canvas.KEY_NUM3:
			actor.trySelectSlot(2);
			if (link != null) {
				pendingMove = 2;
			}
			return;
		case Canvas.KEY_NUM5:
			actor.jump();
			return;
		default:
			switch (kind) {
			case Canvas.UP:
			case Canvas.FIRE:
				actor.jump();
				return;
			case Canvas.RIGHT:
				actor.steerRight();
				return;
			case Canvas.LEFT:
				actor.steerLeft();
				return;
			}
			return;
		}
	}

	private void handleNotice(int notice) {
		if (actor == null) {
			return;
		}

		switch (notice) {
		case Canvas.RIGHT:
		case Canvas.LEFT:
			actor.runStraight();
			return;
		}
	}

	public final boolean isLocal() {
		return true;
	}

	public final boolean isActive() {
		return true;
	}

	public final void setNext(Panel listener) {
		subtitleLine = listener;
	}

	public final Panel next() {
		return subtitleLine;
	}
}
