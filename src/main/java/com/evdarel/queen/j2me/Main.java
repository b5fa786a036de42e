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
	private int pausedState = -1;

	private GameCanvas screens = new GameCanvas(Display.getDisplay(this));
	private GameScreen game = new GameScreen(this);
	public boolean gameStarted = false;
	private GameController gameState;

	public void startApp() throws MIDletStateChangeException {
		if (gameStarted && currentState == 5) {
			currentState = nextState = pausedState;
			screens.resume();
		}
		else if (!gameStarted)
			setState(7);
	}

	private void applyState() {
		if (currentState == nextState)
			return;
		currentState = nextState;
		switch (currentState) {
		case 1: // game screen
			showScreen(gameState);
			if (GameState.mode == 1 &&
					gameState.state == 12) {
				if (GameState.otherPaused)
					gameState.gameScreen.wake();
				else {
					gameState.setState(1);
					gameState.gameScreen.activate();
				}
			}
			break;
		case 2:
			game.onCancel();
			showScreen(game);
			break;
		case 3:
			game.setState(8);
			showScreen(game);
			break;
		case 4: // shutdown
			SaveStore.close();
			iMidlet.fxEnd();
			break;
		case 5: // paused by the system
			screens.suspend();
			if (gameState.state == 1) 
				gameState.setState(3);
			break;
		case 6:
			gameState.requestQuit();
			break;
		case 7: // first start
			iMidlet.midlet = this;
			showScreen(game);
			SaveStore.open();
			game.init();
			gameState = new GameController(this);
			gameStarted = true;
			break;
		}
	}

	private void showScreen(Commandable screen) {
		screens.screen = screen;
		screens.resume();
	}

	public final void setState(int state) {
		nextState = state;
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
