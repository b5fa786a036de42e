/*
 * Loads the "str" text resource into a list of byte-array entries and draws them by index. The
 * data starts with a header of three ints (one unused, one giving the size of the offset table in
 * bytes, one giving the text length), followed by the offset table and the text. formatTime turns
 * a millisecond count into a five-character minutes:seconds label.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextTable {
	private Vector entries = new Vector(80);

	public TextTable() {
		loadEntries();
	}

	private void loadEntries() {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(GameAssets.loadText("str"));
		DataInputStream dataStream = new DataInputStream(byteStream);
		try {
			dataStream.readInt();
			int offsetBytes = dataStream.readInt();
			int dataLength = dataStream.readInt();
			// Four bytes per offset, so 12 bytes give 3 offsets.
			int[] offsets = new int[offsetBytes / 4];
			for (int k = 0; k < offsets.length; k++)
				offsets[k] = dataStream.readInt();
			byte[] data = new byte[dataLength];
			dataStream.read(data);
			splitEntries(offsets, data);
			dataStream.close();
			byteStream.close();
		} catch (IOException e) {
		}
	}

	private void splitEntries(int[] offsets, byte[] data) {
		// Each entry runs from one offset to the next, so n offsets give n - 1 entries; offsets 0,
		// 5, 9 give entries of 5 and 4 bytes.
		for (int i = 0; i < offsets.length - 1; i++) {
			int start = offsets[i];
			byte[] entry = new byte[offsets[(i + 1)] - start];
			for (int k = 0; k < entry.length; k++)
				entry[k] = data[(start + k)];
			entries.insertElementAt(entry, i);
		}
	}

	public final byte[] getEntry(int index) {
		return (byte[])entries.elementAt(index);
	}

	public final void draw(Graphics graphics, int x, int y, int index) {
		// An index of -1 draws nothing.
		if (index != -1)
			GameAssets.getMainFont().drawText(graphics, getEntry(index), x, y);
	}

	/**
	 * 125000 ms gives 2 minutes and 5 seconds, which formats as " 2:05". A zero minute count is
	 * padded with '0', giving "00:" instead of " 0:".
	 */
	public static byte[] formatTime(long time) {
		int minutes = (int) (time / 60000L);
		char[] chars = new char[5];
		GameAssets.getSmallFont();
		if (minutes < 10) {
			chars[0] = (minutes == 0 ? '0' : ' ');
			chars[1] = Font.digitChar(minutes);
		} else {
			chars[0] = Font.digitChar(minutes / 10);
			chars[1] = Font.digitChar(minutes % 10);
		}
		chars[2] = ':';
		int seconds = (int) (time / 1000L % 60L);
		if (seconds < 10) {
			chars[3] = '0';
			chars[4] = Font.digitChar(seconds);
		} else {
			chars[3] = Font.digitChar(seconds / 10);
			chars[4] = Font.digitChar(seconds % 10);
		}
		return String.valueOf(chars).getBytes();
	}
}
