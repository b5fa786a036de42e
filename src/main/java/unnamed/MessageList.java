package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageList extends Widget {

	private int scroll = 0;
	private int scrollDirection;
	private Image headerImage = GameAssets.loadImageCached("i", "r", true);
	private Image scrollMark = GameAssets.loadImageCached("i", "n", true);
	private Image[] icons = GameAssets.loadIcons();
	private Image[] bubbles = GameAssets.sliceFrames(GameAssets.loadImage("i", "o"), 0, 6, 20, 20);
	private short[][] lines;

	  public final void draw(Graphics g) {
		g.drawImage(this.headerImage, 0, 6, Graphics.TOP | Graphics.LEFT);
		int messSize = this.lines.length;
		// Lines begin 26 pixels down, moved up by the scroll offset; the clip hides what runs past
		// the panel.
		int startY = 26 - this.scroll;
		g.setClip(3, 9, 166, 184);
		for (int i = 0; i < messSize; i++) drawLine(g, 6, startY + i * 13, this.lines[i]);
		g.setClip(0, 6, 176, 214);
		int maxScroll = maxScroll();
		if (maxScroll > 0) {
			// The mark travels 127 pixels, e.g. scroll 65 of 130 puts it at y 95.
			int barY = 32 + this.scroll * 127 / maxScroll;
			g.drawImage(this.scrollMark, 167, barY, Graphics.TOP | Graphics.LEFT);
		}
		super.draw(g);
	}

	public final void update(long now) {
		switch (this.scrollDirection) {
			case 1:
				scrollUp();
				break;
			case 2:
				scrollDown();
				break;  
		}  
	}

	private void scrollUp() {
		this.scroll -= 13;
		// A step past either end is undone, so scroll stays a multiple of 13 between 0 and
		// maxScroll.
		if (this.scroll < 0) this.scroll += 13; 
	}
  
	private void scrollDown() {
		this.scroll += 13;
		if (this.scroll > maxScroll()) this.scroll -= 13;
	}
	
	/**
	 * Content height minus a 169-pixel visible area; 13 lines or fewer give zero or less, which
	 * hides the bar and stops scrolling down.
	 */
	private int maxScroll() { return this.lines.length * 13 - 169; }

	public final void onCommand(int keyCode, int gameAction, boolean pressed) {
		if (pressed) {
			switch (gameAction) {
				case Canvas.UP: 
					this.scrollDirection = 1;
					return; 
				case Canvas.DOWN: 
					this.scrollDirection = 2;
					return; 
				default:
					this.scrollDirection = 0;
					super.onCommand(keyCode, gameAction, pressed);
					return;
			} 
		} 
		else this.scrollDirection = 0;
	}

	private void setLines(Vector data) {
		int size = data.size();
		short[][] result = new short[size][];
		for (int i = 0; i < size; i++) {
			result[i] = (short[])data.elementAt(i);
		}
		this.lines = result;
		this.scroll = 0;
	}

	public final void parse(byte[] bytes) { 
		Vector tmp = new Vector();
		splitLines(bytes, tmp);
		setLines(tmp);
	}

	private static void splitLines(byte[] bytes, Vector data) {
		short b;
		int srci = 0;
		int dsti = 0;
		short[] buffer = new short[64];
		while (srci < bytes.length) {
			b = (short)(bytes[srci] & 0xFF);
			switch (b) {
				case '<':
					// Image tag "<high.low>" packed into one short
					srci++;
					byte[] frameDigits = new byte[4];
					int di = 0;
					byte c;
					while ((c = bytes[srci++]) != '.') frameDigits[di++] = c;
					String frameStr = new String(frameDigits);
					byte frameIdx = Integer.valueOf(frameStr.substring(0, di)).byteValue();
					di = 0;
					while ((c = bytes[srci++]) != '>') frameDigits[di++] = c;
					String spriteStr = new String(frameDigits);
					byte spriteIdx = Integer.valueOf(spriteStr.substring(0, di)).byteValue();
					short encoded = (short)(frameIdx << 8);
					buffer[dsti++] = (short)(encoded | spriteIdx & 0xFF);
					continue;
				case '\n': 
					// Only '\r' ends a line; it is copied into an exact-length array and the
					// buffer cleared for the next line.
					break;
				case '\r': 
					short[] lineArr = new short[dsti];
					for (int i = 0; i < dsti; i++) {
						lineArr[i] = buffer[i];
						buffer[i] = 0;
					}
					data.addElement(lineArr); 
					dsti = 0;
					break;
				default: 
					buffer[dsti++] = b; 
					break;
			}
			srci++;
		}
  	}

	private void drawLine(Graphics g, int startX, int startY, short[] lineData) {
		int dstX = startX;
		int dstY = startY;
		Font font = GameAssets.getMainFont();
		for (int i = 0; i < lineData.length; i++) {
			short b = lineData[i];
			// Characters advance by their width plus 1; bubbles (20 pixels) and icons (11 pixels)
			// sit 2 pixels above the row bottom and advance by their size plus 1.
			int tag = b & 0xff00;
			switch (tag) {
				case 0:
					char c = (char)(b & 0xFF);
					font.drawChar(g, c, dstX, dstY + 13 - 12);
					int w = font.charWidth(c);
					dstX += w + 1;
					break;
				case 0x100:
					g.drawImage(this.bubbles[b & 0xFF], dstX, dstY + 13 - 20 - 2, Graphics.TOP | Graphics.LEFT);
					dstX += 20 + 1;
					break;
				case 0x200:
					g.drawImage(this.icons[b & 0xFF], dstX, dstY + 13 - 11 - 2, Graphics.TOP | Graphics.LEFT);
					dstX += 11 + 1;
					break;
			}  
		}
	}
  
}
