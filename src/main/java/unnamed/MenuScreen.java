/*
 * Draws a records table. activate loads the records and formats each time before setting loaded,
 * and draw paints the header panel, then one row per record, then whatever the parent Widget
 * draws. Rows are spaced 20 pixels apart, and GameState.selectedRow, when not -1, picks the row
 * that gets a highlight bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
extends Widget {
	private Image headerImage;
	private int rowY;
	private TextTable textTable;
	private MenuItem[] records;
	/**
	 * Formatted times, indexed in step with records; room for six entries.
	 */
	private byte[][] times;
	/**
	 * Keeps paintItems from drawing rows until activate has finished filling times.
	 */
	private boolean loaded = false;
	private Image cursorImage;

	public MenuScreen() {
		textTable = GameAssets.getTextTable();
		headerImage = GameAssets.loadImageCached("i", "g", true);
		times = new byte[6][];
		cursorImage = GameAssets.loadImageCached("i", "c", true);
		super.color = 0xffffee;
	}

	public final void activate() {
		loaded = false;
		records = GameState.records;

		records = GameState.loadRecords();

		for (int i = 0; i < records.length; i++) {
			times[i] = TextTable.formatTime(records[i].time);
		}
		loaded = true;
		rightChoice = 1;
	}

	public final void draw(Graphics graphics) {
		paintHeader(graphics);
		paintItems(graphics);
		super.draw(graphics);
	}

	private void paintHeader(Graphics graphics) {
		graphics.drawImage(headerImage, 0, 6, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0xffffee);
		graphics.fillRoundRect(15, 36, 150, 20, 17, 17);
		textTable.draw(graphics, 70, 41, 7);
		graphics.drawImage(cursorImage, 20, 36, Graphics.TOP | Graphics.LEFT);
		// The second cursor is placed against the panel's right edge at x 165, less the cursor
		// height and 5 pixels.
		graphics.drawImage(cursorImage, 165 - cursorImage.getHeight() - 5, 36, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0xffffee);
		graphics.fillRoundRect(15, 66, 150, 120, 17, 17);
	}

	private void paintItems(Graphics graphics) {
		if (!loaded)
			return;
		rowY = 72;
		Font font = GameAssets.getMainFont();
		if (GameState.selectedRow != -1) {
			graphics.setColor(0xff8888);
			// The bar's top is 68 + row * 20, e.g. row 2 at 108, while the row's text starts 4
			// pixels lower.
			graphics.fillRoundRect(15, 68 + GameState.selectedRow * 20, 150, 20, 17, 17);
		}
		for (int i = 0; i < records.length; i++) {
			byte[] label;
			// For character 2, text entry 19 is appended to the name, but only when that entry is
			// longer than one byte.
			if ((records[i].character == 2) && (textTable.getEntry(19).length > 1)) {
				byte[] name = textTable.getEntry(GameAssets.nameId(records[i].character));
				byte[] suffix = textTable.getEntry(19);
				label = new byte[name.length + suffix.length];
				System.arraycopy(name, 0, label, 0, name.length);
				System.arraycopy(suffix, 0, label, name.length, suffix.length);
			} else {
				label = textTable.getEntry(GameAssets.nameId(records[i].character));
			}
			font.drawText(graphics, label, 20, rowY);
			font.drawText(graphics, times[i], 135, rowY);
			rowY += 20;
		}
	}
}
