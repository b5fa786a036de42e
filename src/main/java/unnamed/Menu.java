package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The controller's screens around a race. id names the screen: -1 loading, 0 next
 * opponent, 1 ready, 2 continue the saved tournament, 3 paused, 4 searching for a phone,
 * 5 a message, 6 waiting for the other phone; setMode(5|6) shows the race result and,
 * when confirmed, takes the controller to state 5 or 6.
 */
public final class Menu extends Widget {

	private GameController controller;
	private TextTable textTable;
	private Image header;
	private int result = -1;

	public Menu(GameController controller) {
		this.controller = controller;
		this.owner = controller;
		this.textTable = GameAssets.getTextTable();
		this.header = GameAssets.loadImageCached("i", "g", true);
		this.color = 0xffffee;
	}

	public final void refresh() {
		// This resets to the loading screen with no choices and no pending result.
		this.id = -1;
		this.leftChoice = 0;
		this.rightChoice = 0;
		this.anyChoice = 0;
		this.chosen = 0;
		this.result = -1;
	}

	public final void setMode(int mode) {
		if (mode == 5 || mode == 6) {
			this.result = mode;
			// Result screens are drawn as id 7. result keeps the state that finish() moves the
			// controller to.
			this.id = 7;
			this.rightChoice = 1;
		} else if (this.id == 0) {
			this.rightChoice = 1;
		}
		this.controller.activeScreen = this;
	}

	public final void finish() {
		super.finish();
		if (this.result != -1) {
			this.controller.setState(this.result);
		}
	}

	public int labelFor(int choice) {
		// Choice 8 is labelled with text 69; every other choice is labelled as Widget labels it.
		return choice == 8 ? 69 : super.labelFor(choice);
	}

	public final void draw(Graphics g) {
		// The screen is 176x220. The text is centred at x 88, half the width, inside the box at
		// 15..165.
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		g.drawImage(this.header, 0, 6, Graphics.TOP | Graphics.LEFT);
		g.setColor(this.color);
		g.fillRoundRect(15, 66, 150, 80, 17, 17);
		switch (this.id) {
		case 0:
			line(g, 3, 76);
			line(g, GameAssets.nameId(this.controller.opponent), 96);
			break;
		case 1:
			line(g, 46, 96);
			break;
		case 2:
			line(g, 5, 76);
			line(g, GameAssets.nameId(GameState.character), 96);
			text(g, TextTable.formatTime(this.controller.elapsedMs), 116);
			break;
		case 3:
			line(g, 73, 86);
			line(g, 53, 106);
			break;
		case 4:
			line(g, 47, 96);
			break;
		case 5:
			line(g, this.controller.message, 96);
			break;
		case 6:
			line(g, 48, 96);
			break;
		case 7:
			line(g, GameState.won ? 54 : 55, 76);
			if (GameState.mode == 0) {
				// after the final race, the tournament's total time
				boolean total = this.result == 6 && !GameState.training;
				line(g, total ? 72 : 68, 96);
				text(g, TextTable.formatTime(total ? this.controller.elapsedMs : GameState.raceMs), 116);
			}
			break;
		default:
			line(g, 0, 96);
		}
		super.draw(g);
	}

	private void line(Graphics g, int id, int y) {
		text(g, this.textTable.getEntry(id), y);
	}

	private void text(Graphics g, byte[] text, int y) {
		GameAssets.getMainFont().drawText(g, text, 88, y, true);
	}
}
