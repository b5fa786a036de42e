/*
 * Runs one race. load reads the round's board, picks the other character from two-phone, training
 * or tournament state, places both creatures on their start cells and links each panel to the
 * other. Each update moves both panels, then ends the race at the first creature past the finish.
 */
package unnamed;

/** A race: the track, the two creatures and the panels that play them. */
public final class Match {

	public Creature[] creatures;
	public Creature current;
	public Board board;
	private GameView view;
	private Panel[] panels;
	private long lastNow;
	private boolean resumed;

	public Match(GameView view) {
		this.view = view;
		this.creatures = new Creature[] { new Creature(this), new Creature(this) };
	}

	public final void load(Panel[] panels, int round) {
		this.panels = panels;
		this.board = GameAssets.loadLevel(GameState.tracks[round]);
		int other;
		if (GameState.mode == 1) {
			other = GameState.otherCharacter;
		} else if (GameState.training) {
			other = GameState.trainingOpponent[0];
		} else {
			other = GameState.opponents[round];
		}
		this.current = creatures[0];
		for (int i = 0; i < 2; i++) {
			// current ends as the local panel's creature, or creatures[0] when neither is local.
			if (panels[i].isLocal()) {
				this.current = creatures[i];
			}
			creatures[i].enterLevel(panels[i].isLocal() ? GameState.character : other, board, board.getStartCell(i));
		}
		for (int i = 0; i < 2; i++) {
			panels[i].begin(this, creatures[i]);
			panels[i].setNext(panels[1 - i]);
		}
		GameState.showInset = false;
	}

	// Shown (again): the countdown starts over, and the carried effects did not run out meanwhile.
	public final void activate() {
		view.secondsLeft = 3;
		view.countingDown = true;
		resumed = true;
	}

	public final void update(long now) {
		if (resumed) {
			for (int i = 0; i < 2; i++) {
				for (int k = 0; k < creatures[i].attached.length; k++) {
					if (creatures[i].attached[k] != null) {
						// Shifting start times by the gap since the last frame keeps Item.update's
						// remaining time as it was before the pause.
						creatures[i].attached[k].timeOffset += now - lastNow;
					}
				}
			}
			resumed = false;
		}
		lastNow = now;
		for (int i = 0; i < 2; i++) {
			panels[i].update(now);
		}
		for (int i = 0; i < 2; i++) {
			// Creature 0 is checked first, so it wins a tie.
			if (board.isPastFinish(creatures[i].pos)) {
				GameState.won = creatures[i] == current;
				view.finishRace();
				return;
			}
		}
	}
}
