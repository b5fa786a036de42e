/*
 * Runs a full-screen game loop on its own thread that forwards updates, painting and key events to
 * the current screen object. resume starts the display and the thread once, then unpauses; suspend
 * only pauses, and a paused loop polls every 500 ms instead of ticking. Each unpaused tick updates
 * and repaints under the canvas lock, and any exception ends the loop.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	private boolean running;
	private boolean paused = true;
	public Commandable screen;
	private Commandable lastScreen;
	private Display display;

	public GameCanvas(Display display) {
		this.setFullScreenMode(true);
		this.display = display;
	}

	public final void run() {
		try {
			while (this.running) {
				long startTime = System.currentTimeMillis();
				if (!this.paused) {
					synchronized (this) {
						this.screen.update(startTime);
						repaint();
						serviceRepaints();
					}
					long dt = System.currentTimeMillis() - startTime;
					// The rest of a 20 ms frame is waited out, e.g. a 7 ms tick waits 13 ms;
					// slower ticks only yield.
					if (dt < 20L) {
						synchronized (this) {
							wait(20L - dt);
						}
					} else {
						Thread.yield();
					}
					continue;
				}
				Thread.sleep(500L);
			}
		} catch (Exception e) {
			// Clearing running lets a later resume start a fresh thread.
			this.running = false;
		}
	}

	public final void paint(Graphics g) {
		this.screen.draw(g); 
	}

	public final void resume() {
		if (!this.running) {
			this.running = true;
			this.display.setCurrent(this);
			new Thread(this).start();
		}
		if (this.screen != null) this.screen.activate();
		this.paused = false;
	}

	public final void suspend() {
		this.paused = true;
		if (this.screen != null) this.screen.suspend();
	}

	public final void keyPressed(int keyCode) {
		// Remembering the screen at press time lets keyReleased drop the release when the press
		// changed screens, so a new screen never gets a release without its press.
		this.lastScreen = this.screen;
		try {
			this.screen.onCommand(keyCode, getGameAction(keyCode), true);
		}
		catch (RuntimeException e) {}
	}

	public final void keyReleased(int keyCode) {
		if (this.lastScreen == this.screen) {
			try {
				this.screen.onCommand(keyCode, getGameAction(keyCode), false);
			}
			catch (RuntimeException e) {}
		}
	}

	public final void hideNotify() {
		suspend();
	}

	public final void showNotify() {
		try { resume(); }
		catch (RuntimeException e) {}
	}
  
}
