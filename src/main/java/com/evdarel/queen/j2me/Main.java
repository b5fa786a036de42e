/*
 * Runs the MIDlet's lifecycle as a small state machine keyed by integer codes. setState records
 * the requested code, and applyState runs that state's entry actions only when it differs from the
 * current one. State 7 does the one-time setup, building the GameController that the game-screen,
 * pause and quit states later use. pauseApp remembers the active state before switching to 5, and
 * startApp restores it.
 */
package com.evdarel.queen.j2me;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Commandable;
import unnamed.GameCanvas;
import unnamed.GameController;
import unnamed.GameScreen;
import unnamed.GameState;
import unnamed.SaveStore;
import unnamed.iMidlet;

public class Main extends MIDlet {

	public int nextState = -1;
	public int currentState = -1;
	/**
	 * The state that was active when the system paused the MIDlet, so startApp can return to it.
	 */
	private int pausedState = -1;

	private GameCanvas canvas = new GameCanvas(Display.getDisplay(this));
	private GameScreen menus = new GameScreen(this);
	public boolean gameStarted = false;
	private GameController controller;

	public void startApp() throws MIDletStateChangeException {
		// Resuming from a system pause assigns both fields directly instead of calling setState,
		// so the restored state's entry actions are not run again and only the canvas is resumed.
		if (gameStarted && currentState == 5) {
			currentState = nextState = pausedState;
			canvas.resume();
		}
		else if (!gameStarted)
			setState(7);
	}

	private void applyState() {
		// Requesting the current state again does nothing, e.g. setState(2) while already in 2
		// does not call menus.onCancel a second time.
		if (currentState == nextState)
			return;
		currentState = nextState;
		switch (currentState) {
		case 1: // game screen
			showScreen(controller);
			// In mode 1 with the controller in state 12, the game view stays suspended while
			// GameState.otherPaused is set; otherwise the controller goes back to state 1 and the
			// view is reactivated.
			if (GameState.mode == 1 &&
					controller.state == 12) {
				if (GameState.otherPaused)
					controller.gameView.suspend();
				else {
					controller.setState(1);
					controller.gameView.activate();
				}
			}
			break;
		case 2:
			menus.onCancel();
			showScreen(menus);
			break;
		case 3:
			menus.setState(8);
			showScreen(menus);
			break;
		case 4: // shutdown
			SaveStore.close();
			iMidlet.exit();
			break;
		case 5: // paused by the system
			canvas.suspend();
			if (controller.state == 1) 
				controller.setState(3);
			break;
		case 6:
			controller.requestQuit();
			break;
		case 7: // first start
			// The midlet reference, save store and menus are set up before the GameController is
			// built, and gameStarted then keeps later startApp calls from repeating this setup.
			iMidlet.midlet = this;
			showScreen(menus);
			SaveStore.open();
			menus.init();
			controller = new GameController(this);
			gameStarted = true;
			break;
		}
	}

	private void showScreen(Commandable screen) {
		canvas.screen = screen;
		canvas.resume();
	}

	public final void setState(int state) {
		nextState = state;
		// currentState is already updated before the switch runs, so a swallowed exception can
		// leave the new state recorded even though its actions stopped partway.
		try {
			applyState();
		} catch (RuntimeException e) {
		}
	}

	public void pauseApp() {
		pausedState = currentState;
		setState(5);
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

}
