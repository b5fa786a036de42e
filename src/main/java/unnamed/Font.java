/*
 * Draws text from a bitmap font whose glyphs sit side by side in one image, each glyph starting at
 * its entry in offsets. Drawing clips to one glyph's box and shifts the image so only that glyph
 * shows. Text is bytes read as unsigned characters, with one pixel between glyphs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A bitmap font: the glyphs side by side in one atlas, a glyph ends where the next begins. */
public final class Font {

	private Image atlas;
	private char first;
	private char last;
	private short[] offsets;
	private int height;

	public Font(Image atlas, char first, char last, short[] offsets, byte height) {
		this.atlas = atlas;
		this.first = first;
		this.last = last;
		this.offsets = offsets;
		this.height = height;
	}

	public final int charWidth(char c) {
		if (c < first || c > last) {
			return 0;
		}
		int i = c - first;
		// The width is the gap to the next offset, or to the image's edge for the last glyph;
		// offsets {0,5,9} in a 12-wide image give widths 5, 4 and 3.
		int end = i + 1 < offsets.length ? offsets[i + 1] : atlas.getWidth();
		return end - offsets[i];
	}

	public final void drawChar(Graphics g, char c, int x, int y) {
		int w = charWidth(c);
		if (w <= 0) {
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// clipRect intersects with the caller's clip, which is restored afterwards so later
		// drawing is not confined to this glyph.
		g.clipRect(x, y, w, height);
		g.drawImage(atlas, x - offsets[c - first], y, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public final int textWidth(byte[] text) {
		int w = 0;
		for (int i = 0; i < text.length; i++) {
			// Every byte adds a one-pixel gap, even the last byte or a character outside the font.
			w += charWidth((char) (text[i] & 255)) + 1;
		}
		return w;
	}

	public final void drawText(Graphics g, byte[] text, int x, int y) {
		for (int i = 0; i < text.length; i++) {
			char c = (char) (text[i] & 255);
			drawChar(g, c, x, y);
			x += charWidth(c) + 1;
		}
	}

	public final void drawText(Graphics g, byte[] text, int x, int y, boolean centred) {
		// Centring starts the text half its measured width left of x.
		drawText(g, text, centred ? x - textWidth(text) / 2 : x, y);
	}

	public final void drawNumber(Graphics g, int value, int x, int y) {
		drawText(g, String.valueOf(value).getBytes(), x, y);
	}

	public static char digitChar(int digit) {
		// Digit 3 gives '3'.
		return (char) ('0' + digit);
	}
}
