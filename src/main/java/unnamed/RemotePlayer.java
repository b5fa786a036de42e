/*
 * Applies a peer's creature state, received in packets, to a local Creature. onPacket decodes a
 * packet and flags the player active, so the next update advances the creature once and clears the
 * flag. A packet with 255 in its slot byte carries direction, x, y and state; any other value
 * there is a slot number to select.
 */
package unnamed;

public final class RemotePlayer implements Panel {

	private Creature creature;
	private PacketChannel channel;
	private int lastState;
	private Panel next;
	public Point position = new Point(0, 0);
	private boolean active;
  
	public RemotePlayer(PacketChannel link) { this.channel = link; }
  
	public final void begin(Match m, Creature unit) {
		this.creature = unit;
		this.lastState = creature.state;
		// Beginning a remote player always turns the inset view off.
		GameState.showInset = false;
	}
  
	public final Creature unit() { return this.creature; }
  
	public final void update(long now) {
		if (active) {
			creature.update(now);
			creature.updateSoundFlag();
			active = false;
		}
	}
  
	public final boolean isLocal() { return false; }
  
	public final boolean isActive() { return active; }
  
	public final void setNext(Panel next) { this.next = next; }
  
	public final Panel next() { return next; }
  
	public final void onPacket() { 
		active = true;
		readState();
	}
	
	private void readState() {
		int state;	  
		// Peeking leaves the slot byte unread; a full state packet reads bytes 1 to 10 and carries
		// 255 in byte 11.
		if ((state = channel.peekByte(PacketChannel.slotOffset)) != 255) {
			creature.trySelectSlot(state);
			return;
		}
		creature.dir = channel.readByte();
		position.x = channel.readInt();
		position.y = channel.readInt();
		creature.pos.x = position.x;
		creature.pos.y = position.y;
		// Only states 0 to 3 are applied, and only on change, so repeated packets do not restart a
		// state.
		switch (state = channel.readByte()) {
			case 0:
			case 1:
			case 2:
			case 3:
				if (this.lastState != state) {
					this.lastState = state;
					creature.changeState(state);
				}
				break;
		}
	}
  
}
