/*
 * Frames fixed-size packets over a Bluetooth L2CAP connection: byte 0 counts payload bytes and the
 * payload follows. Writers append bytes or little-endian ints after the count and call send;
 * readers call receive and then take values in the order they were written, each read lowering the
 * count until it reaches zero and resets the read position to 1. Only sendCommand and close are
 * synchronized.
 */
package unnamed;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;

public final class PacketChannel {

	public static int COMMAND = 128;
	private static int BASE_SIZE = 11;
	public static int slotOffset;
	public static int dataOffset;
	private static int packetSize;
	private byte[] readBuffer;
	private byte[] writeBuffer;
	private int readPos;
	private int writePos;
	private L2CAPConnection connection;
  
	static {
		// With base 11 a packet is 12 bytes, the count plus 11 payload bytes; slotOffset points at
		// the last byte.
		slotOffset = BASE_SIZE;
		dataOffset = 1;
		packetSize = BASE_SIZE + 1;
  	}
  
	public PacketChannel(L2CAPConnection conn) {
		this.readPos = 1;
		this.writePos = 1;
		connection = conn;
		readBuffer = new byte[packetSize];
		writeBuffer = new byte[packetSize];
	}
  
	public final int receive() throws IOException {
		connection.receive(readBuffer);
		// Returns the count byte of the packet just received.
		return readBuffer[0];
	}
  
	private void resetRead() {
		this.readPos = 1;
		readBuffer[0] = 0;
	}
  
	public final void resetWrite() {
		// dataOffset is 1, so this clears the first payload byte as well as the count.
		writeBuffer[dataOffset] = 0;
		this.writePos = 1;
		writeBuffer[0] = 0;
	}
  
	public final int readByte() {
		int ret = readBuffer[readPos++] & 0xFF;
		
		readBuffer[0]--;
		if (readBuffer[0] <= 0) resetRead();
		return ret;
	}
  
	public final void writeByte(int value) {
		writeBuffer[writePos++] = (byte)(value & 0xFF);
		writeBuffer[0]++;
	}
  
	public final void writeByteAt(int value, int offset) { writeBuffer[offset] = (byte)value; }
	
	public final int peekByte(int offset) { return readBuffer[offset] & 0xFF; }
  
	public final void writeInt(int v) {
		writeBuffer[writePos++] = (byte)(v & 0xFF);
		writeBuffer[writePos++] = (byte)(v >> 8 & 0xFF);
		writeBuffer[writePos++] = (byte)(v >> 16 & 0xFF);
		writeBuffer[writePos++] = (byte)(v >> 24 & 0xFF);
		writeBuffer[0] += 4;
	}
  
	public final int readInt() {
		// Little-endian, e.g. bytes 0x10 0x27 0 0 read as 10000; the top byte is not masked, so
		// its sign carries through to negative values.
		int value = (readBuffer[readPos++] & 0xFF) + ((readBuffer[readPos++] & 0xFF) << 8) + ((readBuffer[readPos++] & 0xFF) << 16) + (readBuffer[readPos++] << 24);
		readBuffer[0] -= 4;
		if (readBuffer[0] <= 0) resetRead();
		return value;
	}
  
	public final boolean send() {
		boolean success = true;
		try {
			connection.send(writeBuffer);
		} catch (IOException e) {
			success = false;
		}
		return success;
	}
  
	public final synchronized boolean sendCommand(int cmd) {
		boolean success = true;
		resetWrite();
		try {
			// A command is a one-byte payload sent in a full-size packet.
			writeBuffer[0] = 1;
			writeBuffer[1] = (byte)(cmd & 0xFF);
			connection.send(writeBuffer);
		} catch (IOException e) {
			success = false;
		}
		return success;
	}
  
	public final synchronized void close() {
		try { connection.close(); }
		catch (IOException e) {	}
	}
  
}
