/*
 * Links two players over a Bluetooth L2CAP channel and then relays their game traffic. The first
 * player acts as server: it becomes discoverable, opens a notifier and accepts a single
 * connection. The other player runs an inquiry, then searches the found devices one at a time for
 * a matching service and connects to the first btl2cap record. Both paths report to
 * controller.onConnected, which receives null when nothing connected. startGame then starts the
 * receive thread and blocks until the handshake is exchanged. After that, run hands data packets
 * to remotePlayer and turns command packets into changes of controller and GameState.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothLink
implements Runnable, DiscoveryListener {
	/**
	 * Set by either the server thread or the service search; it stays null until a connection
	 * opens.
	 */
	public PacketChannel link;
	private Vector devices = new Vector();
	public boolean running = true;
	public RemotePlayer remotePlayer;
	private GameController controller;
	private Thread thread;
	private LocalDevice localDevice = null;
	/**
	 * The discoverable mode in force before serving, restored once a connection is accepted.
	 */
	private int discoverableMode = -1;
	private String uuidText = "20000000000010008000006057028C19"; // UUID
	private int l2capUuid = 256;
	private DiscoveryAgent agent;
	private L2CAPConnectionNotifier notifier;
	private boolean serviceFound = false;
	private ServiceRecord serviceRecord;
	private String serviceUrl = "";
	/**
	 * Index of the next device to search; advanced before each searchServices call so the
	 * completion callback moves on.
	 */
	private int deviceIndex;

	public BluetoothLink(GameController controller) {
		this.controller = controller;
	}

	/**
	 * The first player sends its character plus tracks 0 and 2, the other its character plus track
	 * 1. run reads the mirror image, so both sides end up holding all three tracks.
	 */
	private void sendHandshake() {
		link.writeByte(GameState.character);
		if (GameState.firstPlayer) {
			link.writeByte(GameState.tracks[0]);
			link.writeByte(GameState.tracks[2]);
		} else {
			link.writeByte(GameState.tracks[1]);
		}
		if (!link.send()) {
			controller.showDialog(49);
		}
	}

	public final void startGame() {
		thread = new Thread(this);
		// The thread starts inside the monitor, so its notify cannot happen until wait has
		// released the lock, and the notify is never lost. startGame returns after the handshake
		// is read or its receive fails.
		synchronized (this) {
			thread.start();
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
	}

	public final void run() {
		running = true;
		sendHandshake();
		try {
			link.receive();
		} catch (IOException e) {
			synchronized (this) {
				notify();
			}
			controller.showDialog(50);
			return;
		}
		GameState.otherCharacter = link.readByte();
		if (GameState.firstPlayer) {
			GameState.tracks[1] = link.readByte();
		} else {
			GameState.tracks[0] = link.readByte();
			GameState.tracks[2] = link.readByte();
		}
		synchronized (this) {
			notify();
		}
		try {
			while (running) {
				link.receive();
				int packet = link.peekByte(PacketChannel.dataOffset);
				// packets without the command flag carry game data
				if ((packet & PacketChannel.COMMAND) != PacketChannel.COMMAND) {
					if (controller.state != 1)
						continue;
					remotePlayer.onPacket();
				} else {
					// XOR clears the set flag, e.g. COMMAND|4 yields 4.
					int command = packet ^ PacketChannel.COMMAND;
					switch (command) {
					// The first ready signal only sets oneReady; whichever signal arrives second
					// starts the race.
					case 4:
						if (controller.oneReady)
							controller.startRace();
						else
							controller.oneReady = true;
						break;
					case 5:
					// Command 5 records a win and 6 a loss, applied only while the controller is
					// in state 1.
					case 6:
						if (controller.state == 1) {
							GameState.won = (command == 5);
							controller.setState(2);
						}
						break;
					// Command 1 marks the other side paused and suspends play; command 2 clears
					// the mark and resumes only from state 12.
					case 1:
						GameState.otherPaused = true;
						controller.gameView.suspend();
						controller.setState(3);
						break;
					case 2:
						GameState.otherPaused = false;
						if (controller.state == 12)
							controller.setState(1);
						break;
					}
				}
			}
		} catch (IOException e) {
		}
		// The loop ends only through an IOException. A cleared running flag, or controller state 6
		// or 15, keeps the error dialog from showing.
		if ((running) && ((controller.state != 6) && (controller.state != 15)))
			controller.showDialog(49);
	}

	public final void sendCommand(int command) {
		link.sendCommand(PacketChannel.COMMAND | command);
	}

	/**
	 * Clears results from any earlier attempt. It returns false when there is no local device or
	 * the inquiry cannot start; the server path returns true at once because it works on its own
	 * thread.
	 */
	public final boolean startDiscovery() {
		serviceUrl = "";
		devices.removeAllElements();
		serviceFound = false;
		boolean available = true;
		try {
			localDevice = LocalDevice.getLocalDevice();
		} catch (Exception e) {
			available = false;
		}
		if (available) {
			if (GameState.firstPlayer)
				startServer();
			else
				available = startInquiry();
		}
		return available;
	}

	public final void stop() {
		cancelDiscovery();
		if (link != null) {
			link.close();
			link = null;
		}
	}

	private void startServer() {
		new Thread() {
			public final void run() {
				try {
					discoverableMode = localDevice.getDiscoverable();
					localDevice.setDiscoverable(DiscoveryAgent.GIAC);
					// The notifier allows 48-byte packets each way and needs no authorization,
					// authentication or encryption.
					notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:" + uuidText + ";name=QoF" + ";authorize=false" + ";authenticate=false" + ";encrypt=false" + ";ReceiveMTU=48" + ";TransmitMTU=48");
					L2CAPConnection connection = (L2CAPConnection) notifier.acceptAndOpen();
					link = new PacketChannel(connection);
					localDevice.setDiscoverable(discoverableMode);
				} catch (SecurityException e) {
					link = null;
					controller.showDialog(50);
				} catch (Exception e) {
					link = null;
					// The dialog shows only when the notifier never opened. Otherwise onConnected
					// is called below with the link, which is null if accepting failed, and the
					// notifier is closed.
					if (notifier == null)
						controller.showDialog(50);
				}
				if (notifier != null) {
					controller.onConnected(link);
					closeNotifier();
				}
			}
		}.start();
	}

	private void closeNotifier() {
		if (notifier != null) {
			try {
				notifier.close();
			} catch (Exception e) {
			}
			try {
				Thread.sleep(300L);
			} catch (InterruptedException e) {
			}
			notifier = null;
		}
	}

	public final void cancelDiscovery() {
		// Cancels whichever discovery this player's role started.
		if (GameState.firstPlayer) {
			closeNotifier();
		} else {
			agent.cancelInquiry(this);
		}
	}

	private boolean startInquiry() {
		agent = localDevice.getDiscoveryAgent();
		try {
			agent.startInquiry(DiscoveryAgent.GIAC, this);
		} catch (BluetoothStateException e) {
			return false;
		}
		return true;
	}

	public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
		try {
			devices.addElement(device);
		} catch (Exception e) {
		}
	}

	private synchronized void searchNextDevice() {
		// Devices are matched on both the L2CAP protocol UUID value and the game's service UUID.
		UUID[] uuids = { new UUID(l2capUuid), new UUID(uuidText, false) };
		if (deviceIndex >= devices.size())
			return;
		try {
			RemoteDevice device = (RemoteDevice) devices.elementAt(deviceIndex);
			if (device == null)
				return;
			try {
				deviceIndex += 1;
				agent.searchServices(null, uuids, device, this);
			} catch (BluetoothStateException e) {
				// A failed search start is passed to the completion handler, which then tries the
				// next device or reports null.
				serviceSearchCompleted(0, SERVICE_SEARCH_ERROR);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Keeps the first record whose URL scheme is btl2cap; later callbacks are ignored once one is
	 * found.
	 */
	public final void servicesDiscovered(int transactionId, ServiceRecord[] records) {
		if (serviceFound)
			return;
		for (int i = 0; i < records.length; i++) {
			try {
				String url = records[i].getConnectionURL(0, false);
				int colon = url.indexOf(':');
				String scheme = url.substring(0, colon);
				if (scheme.equals("btl2cap")) {
					serviceRecord = records[i];
					serviceFound = true;
					return;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * With three devices and no match, each completion searches the next device until deviceIndex
	 * reaches 3, and then onConnected receives null.
	 */
	public final synchronized void serviceSearchCompleted(int transactionId, int responseCode) {
		if (serviceFound) {
			if (serviceRecord != null)
				serviceUrl = serviceRecord.getConnectionURL(0, false);
			int colon = serviceUrl.indexOf(':');
			String scheme = serviceUrl.substring(0, colon);
			if (!scheme.equals("btl2cap"))
				return;
			try {
				this.link = new PacketChannel((L2CAPConnection) Connector.open(serviceUrl));
			} catch (IOException e) {
			}
			devices.removeAllElements();
			controller.onConnected(link);
		} else if (deviceIndex >= devices.size()) {
			devices.removeAllElements();
			controller.onConnected(null);
		} else {
			searchNextDevice();
		}
	}

	public final void inquiryCompleted(int discoveryType) {
		deviceIndex = 0;
		// Only a normally completed inquiry (type 0) that found at least one device starts the
		// service searches; every other outcome reports null.
		if (discoveryType == 0) {
			if (devices.size() > 0) {
				searchNextDevice();
				return;
			}
		}
		controller.onConnected(null);
	}
}
