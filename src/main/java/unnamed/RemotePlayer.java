package unnamed;

public final class RemotePlayer implements Panel {

	private Creature currentUnit;
	private PacketChannel channel;
	private int lastTurn;
	private Panel next;
	public Point position = new Point(0, 0);
	private boolean active;
  
	public RemotePlayer(PacketChannel link) { this.channel = link; }
  
	public final void begin(Match m, Creature unit) {
		this.currentUnit = unit;
		this.lastTurn = currentUnit.state;
		GameState.showInset = false;
	}
  
	public final Creature unit() { return this.currentUnit; }
  
	public final void update(long dt) {
		if (active) {
			currentUnit.update(dt);
			currentUnit.updateSoundFlag();
			active = false;
		}
	}
  
	public final boolean isLocal() { return false; }
  
	public final boolean isActive() { return active; }
  
	public final void setNext(Panel next) { this.next = next; }
  
	public final Panel next() { return next; }
  
	public final void activate() { 
		active = true;
		readTurn();
	}
	
	private void readTurn() {
		int state;	  
		if ((state = channel.peekByte(PacketChannel.bufferSize)) != 255) {
			currentUnit.trySelectSlot(state);
			return;
		}
		currentUnit.dir = channel.readByte();
		position.x = channel.readInt();
		position.y = channel.readInt();
		currentUnit.pos.x = position.x;
		currentUnit.pos.y = position.y;
		switch (state = channel.readByte()) {
			case 0:
			case 1:
			case 2:
			case 3:
				if (this.lastTurn != state) {
					this.lastTurn = state;
					currentUnit.changeState(state);
				}
				break;
		}
	}
  
}
