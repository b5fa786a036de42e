package unnamed;

/** A player of a race: this phone's (RemotePlayer2), the other phone's (RemotePlayer) or the CPU (InfoPanel). */
public interface Panel {

	void begin(Match m, Creature unit);

	Creature unit();

	void update(long now);

	boolean isLocal();

	boolean isActive();

	void setNext(Panel next);

	Panel next();
}
