/*
 * Drives the game as a state machine: setState records a requested state and applyState runs that
 * state's entry action, which often requests another state, so one call can cascade through
 * several states on the caller's stack. GameState.mode selects a single-phone tournament against
 * opponents in a fixed order (mode 0) or a best-of-three match over a BluetoothLink session (mode
 * 1). Menu and dialog choices return through onItemChosen, which maps the widget id set by the
 * state to the next state, and connection results return through onConnected. Races are loaded on
 * a background thread in state 4 and entered in state 1, where update runs the GameView and
 * accumulates play time.
 */
package unnamed;

import com.evdarel.queen.j2me.Main;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameController implements ChoiceListener, Commandable {

   public Main midlet;
   public GameView gameView;
   /**
    * Receives update, draw and key events outside racing; state 1 points it at gameView.
    */
   public Commandable activeScreen;
   /**
    * The two participants passed to GameView.load; in mode 0 slot 0 is the local player, in mode 1
    * firstPlayer decides the slots.
    */
   private Panel[] panels;
   private Menu menu;
   private MessageList dialog;
   private InfoPanel cpuPlayer;
   private RemotePlayer2 localPlayer;
   private RemotePlayer remotePlayer;
   public BluetoothLink session;
   public MusicPlayer music;
   /**
    * startMs marks the last time accumulation, playMs sums the current race, elapsedMs sums won
    * races across a tournament and is what gets saved.
    */
   private long startMs;
   private long playMs;
   public long elapsedMs;
   /**
    * state is the state whose entry action last ran; pendingState is the latest request, and a
    * request equal to state is dropped.
    */
   public int state = -1;
   private int pendingState = -1;
   /**
    * Mode 0 uses 0..5 to index opponents, 5 meaning the tournament is over; mode 1 starts at -1
    * and raises it before each race load.
    */
   public int stage;
   public int opponent;
   public int wins = 0;
   public int message;
   private boolean timerRunning;
   public boolean oneReady;
   private int frameTicks;

   public GameController(Main midlet) {
      this.panels = new Panel[2];
      this.midlet = midlet;
      this.music = new MusicPlayer();
      this.gameView = new GameView(this);
      // pendingState starts at 7 while state stays -1, so the first activate runs new-session
      // setup.
      this.pendingState = 7;
      this.dialog = new MessageList();
      this.dialog.owner = this;
   }

   public final void activate() {
      // From the initial or quit state a new session starts; from pause (3) the game resumes
      // through state 12; any other state ignores the call.
      if (this.state == -1 || this.state == 15) {
         this.setState(7);
      } else if (this.state == 3) {
         this.setState(12);
      }
   }

   private void applyState() {
      // Without this check a request for the current state would rerun its entry action, including
      // loads and sends.
      if (this.state != this.pendingState && this.pendingState != -1) {
         this.state = this.pendingState;
         switch (this.state) {
         case 1:
            this.menu = null;
            this.activeScreen = this.gameView;

            switch (GameState.mode) {
            case 1:
               this.session.sendCommand(4);
               // In mode 1 the first entry only marks this phone ready; an entry while the flag is
               // set starts the race, or suspends it with a countdown when the other phone is
               // paused.
               if (this.oneReady) {
                  if (GameState.otherPaused) {
                     this.gameView.countingDown = true;
                     this.gameView.suspend();
                  } else {
                     this.startRace();
                  }
               } else {
                  this.oneReady = true;
               }
                  break;
            case 0:
               this.music.play(0, -1);
               this.startRace();
            }

            this.startMs = System.currentTimeMillis();
            // Starting frameTicks at 10 makes the first timed update accumulate at once.
            this.frameTicks = 10;
            return;
         case 2:
            switch (GameState.mode) {
            case 1:
               this.gameView.stop();
               this.oneReady = false;
               // 6 is sent and wins counted when this phone won, 5 otherwise.
               int sent = 5;
               if (GameState.won) {
                  this.wins++;
                  sent = 6;
               }

               this.session.sendCommand(sent);
               // matchGoesOn uses the stage just raced, before loadNextRace raises it.
               if (this.matchGoesOn()) {
            	   this.setState(4);
               } else {
                  this.session.running = false;
                  this.ensureMenu();
                  this.menu.setMode(6);
               }
               break;
            case 0:
               int choice = 5;
               if (GameState.won) {
            	   if (!GameState.training) {
                      // Only won non-training races add to the tournament time; a lost race is
                      // replayed, since nextOpponent raises stage only on a win.
                      this.elapsedMs += this.playMs;
            	   }

                  // canContinue fails in training or once stage reaches 5; a finished tournament
                  // clears the saved one, and the menu gets choice 6 instead of 5.
                  if (!this.canContinue()) {
                	  if (!GameState.training) {
                         SaveStore.resetProgress();
                	  }

                     choice = 6;
                  }
               }

               this.ensureMenu();
               this.menu.setMode(choice);
            }

            return;
         case 3:
            this.music.stopPlayer();
            this.gameView.stop();
            if (GameState.mode == 1) {
               // In mode 1 pausing also sets a 3-second countdown and sends command 1 to the other
               // phone.
               this.gameView.secondsLeft = 3;
               this.gameView.countingDown = true;
               this.session.sendCommand(1);
            }

            this.midlet.setState(3);
            return;
         case 4:
            // Each race's time starts at zero, and timerRunning stays off until markStart.
            this.playMs = 0L;
            this.timerRunning = false;
            GameState.raceMs = 0L;
            if (GameState.restart) {
               GameState.restart = false;
            }

            this.ensureMenu();
            this.menu.setMode(-1);
            // Level setup runs off the UI thread, then switches to play.
            (new Thread() {
               public final void run() {
                  System.gc();
                  switch (GameState.mode) {
                  case 1:
                     try {
                        // A RuntimeException while loading ends the thread without any new state,
                        // leaving the controller in state 4.
                        loadNextRace();
                     } catch (RuntimeException e) {
                        return;
                     }

                     // setState runs on this loader thread, so state 1's entry action executes
                     // here rather than on the UI thread.
                     GameController.this.setState(1);
                     break;
                  case 0:
                     if (!GameState.training) {
                        // A tournament resets the six track slots to 0..5 in order; i % 6 equals i
                        // for these values.
                        for (int i = 0; i < 6; i++) {
                           GameState.tracks[i] = i % 6;
                        }
                     }

                     try {
                        loadRace();
                     } catch (RuntimeException e) {
                        return;
                     }

                     // Both branches enter the race; the second also sets newGame so the next
                     // new-session setup starts a fresh tournament.
                     if (GameState.newGame) {
                        GameController.this.setState(1);
                     } else {
                     	GameController.this.setState(1);
                        GameState.newGame = true;
                     }
                  }

               }
            }).start();
            return;
         case 5:
            switch (GameState.mode) {
            case 1:
               this.menu.id = 1;
               this.menu.rightChoice = 1;
               break;
            case 0:
               this.nextOpponent();
               if (GameState.training) {
                  this.setState(4);
                  return;
               }

               // Stages 0 to 4 show the next opponent's text and stage 5 the closing text; a new
               // game swaps the player's own character into slot 5, so it never appears as an
               // opponent.
               if (this.stage < 5) {
                  this.dialog.parse(GameAssets.loadCharacterText(this.opponent));
               } else {
                  this.dialog.parse(GameAssets.loadText("fin"));
               }

               this.ensureMenu();
               // Menu id 0 leads through onItemChosen to the dialog with id 1, whose choice 1
               // loads the race.
               this.menu.id = 0;
               break;
            default:
               return;
            }

            this.menu.setMode(-1);
            return;
         case 6:
            switch (GameState.mode) {
            case 1:
               break;
            case 0:
               if (GameState.training) {
                  if (GameState.settingsChanged) {
                     GameState.saveSettings();
                  }
               } else {
                  // elapsedMs is cleared after saving the record, so state 15 does not also store
                  // it as tournament progress.
                  GameState.saveRecord(this.elapsedMs);
                  this.elapsedMs = 0L;

                  GameState.newGame = true;
               }
               break;
            default:
               break;
            }

            this.setState(15);
            return;
         case 7:
            this.elapsedMs = 0L;
            this.opponent = -1;
            GameState.won = false;
            switch (GameState.mode) {
            case 1:
               this.stage = -1;
               this.wins = 0;
               this.oneReady = false;
               this.session = new BluetoothLink(this);
               this.setState(9);
               return;
            case 0:
               this.stage = 0;
               GameState.selectedLevel = -1;
               this.ensureMenu();
               this.menu.setMode(-1);
               this.setupOnePhonePanels();
               if (GameState.newGame) {
                  if (!GameState.training) {
                     // Example: own = 2 turns [0, 1, 2, 3, 4, 5] into [0, 1, 5, 3, 4, 2]; -1
                     // leaves the order unchanged.
                     int own = GameState.character;

                     for (int i = 0; i < 6; i++) {
                        GameState.opponents[i] = i;
                     }

                     // The player's character is swapped to the last position.
                     if (own != -1) {
                        int tmp = GameState.opponents[5];
                        GameState.opponents[own] = tmp;
                        GameState.opponents[5] = own;
                     }
                  }

                  this.setState(5);
               } else {
                  this.setState(8);
               }
            }

            return;
         case 8:
            MenuItem saved;
            // Menu id 2 returns choice 5 to quit or 8 to load the race; message 58 is shown when
            // nothing was loaded.
            if ((saved = SaveStore.loadProgress()) != null) {
               GameState.character = saved.character;
               GameState.opponents = saved.opponents;
               this.stage = saved.stage;
               this.elapsedMs = saved.time;
               this.ensureMenu();
               this.menu.id = 2;
               this.menu.leftChoice = 5;
               this.menu.rightChoice = 8;
               this.menu.setMode(-1);
            } else {
               this.showDialog(58);
            }

            return;
         case 9:
            // Message 50 is shown if discovery cannot start; otherwise menu id 4 waits for
            // onConnected, its choice 2 cancelling discovery.
            if (!this.session.startDiscovery()) {
               this.showDialog(50);
               return;
            }

            this.ensureMenu();
            this.menu.id = 4;
            this.menu.rightChoice = 2;
            this.menu.setMode(-1);
            return;
         case 10:
            // The unsigned shift clears the sign bit so the result is 0..5; for example 1234567 %
            // 100 = 67 and 67 % 6 = 1. Only track slot 2 is randomised.
            GameState.tracks[2] = ((new Random()).nextInt() >>> 1) % 100 % 6;
            this.ensureMenu();
            this.menu.setMode(-1);
            this.session.startGame();
            this.setupTwoPhonePanels();
            this.setState(4);
            return;
         case 11:
            this.ensureMenu();
            this.menu.id = 5;
            this.menu.rightChoice = 7;
            this.menu.setMode(-1);
            return;
         case 12:
            switch (GameState.mode) {
            // Resuming in mode 1 waits in menu id 6 while the other phone is paused; command 2 is
            // sent in either case.
            case 1:
               if (GameState.otherPaused) {
                  this.ensureMenu();
                  this.menu.id = 6;
                  this.menu.rightChoice = 5;
                  this.menu.setMode(-1);
               } else {
                  this.setState(1);
               }

               this.session.sendCommand(2);
               break;
            case 0:
               // A pending restart reloads the race with the win flag cleared instead of resuming.
               if (GameState.restart) {
                  GameState.won = false;
                  this.setState(4);
                  return;
               }

               this.setState(1);
            }
            break;
         case 15:
            switch (GameState.mode) {
            case 1:
               if (this.session != null) {
                  this.session.running = false;
                  this.session.stop();
                  this.session = null;
               }
               break;
            case 0:
               // Progress is saved only when time has been earned; after a finished tournament
               // state 6 has set elapsedMs to 0, so nothing is written.
               if (this.elapsedMs > 0L) {
                  SaveStore.saveProgress(GameState.character, GameState.opponents,
                        this.stage, this.elapsedMs);
               }
            }

            this.music.stopPlayer();
            System.gc();
            this.midlet.setState(2);
            return;
         case 16:
            this.music.stopPlayer();
            this.ensureMenu();
            this.menu.id = 3;
            // Menu id 3's choice 1 resumes through state 12.
            this.menu.anyChoice = 1;
            this.menu.setMode(-1);
            return;
         }

      }
   }

   public final void requestQuit() {
      this.setState(15);
   }

   public final void showDialog(int message) {
      // The game view is stopped first when the dialog covers a race, a resume or a pause; menu id
      // 5 then leads to quit.
      if (this.state == 1 || this.state == 12 || this.state == 3) {
         this.gameView.stop();
      }

      this.message = message;
      this.setState(11);
   }

   public final void setState(int next) {
      // -1 is never a valid target and is ignored.
      if (next != -1) {
         this.pendingState = next;
         this.applyState();
      }
   }

   private void setupOnePhonePanels() {
      if (this.localPlayer == null) {
         // The local player is reused across single-phone sessions, with its link cleared each
         // time.
         this.localPlayer = new RemotePlayer2(this);
      }

      this.localPlayer.link = null;
      this.panels[0] = this.localPlayer;
      if (this.cpuPlayer == null) {
         this.cpuPlayer = new InfoPanel();
      }

      this.panels[1] = this.cpuPlayer;
   }

   private void setupTwoPhonePanels() {
      // Two-phone sessions build new players bound to the session's link each time.
      this.localPlayer = new RemotePlayer2(this);
      this.localPlayer.link = this.session.link;
      this.remotePlayer = new RemotePlayer(this.session.link);
      if (GameState.firstPlayer) {
         this.panels[0] = this.localPlayer;
         this.panels[1] = this.remotePlayer;
      } else {
         this.panels[1] = this.localPlayer;
         this.panels[0] = this.remotePlayer;
      }

      this.session.remotePlayer = this.remotePlayer;
   }

   private void loadRace() {
      this.gameView.load(this.panels, this.stage);
   }

   private void loadNextRace() {
      // Raising the stage first makes the first mode-1 race, after stage -1, stage 0.
      this.advanceStage();
      this.gameView.load(this.panels, this.stage);
   }

   private void nextOpponent() {
      if (GameState.won) {
    	  this.stage++;
      }

      // GameState.opponents must have an entry at index stage, so stage must stay in 0..5 here.
      this.opponent = GameState.opponents[this.stage];
      GameState.opponent = this.opponent;
   }

   private void ensureMenu() {
      if (this.menu == null) {
         this.menu = new Menu(this);
      }

      // refresh runs on every call, including for a menu that already exists.
      this.menu.refresh();
   }

   public final void update(long now) {
      if (this.activeScreen != null) {
    	  this.activeScreen.update(now);
      }

      // Time counts only in state 1 after markStart while the view runs, and state 1's entry
      // resets startMs, so time outside the race is not added.
      if (this.state == 1 && this.timerRunning && this.gameView.running) {
         this.updateTimer(now);
      }

   }

   // Accumulates play time every tenth frame.
   private void updateTimer(long now) {
      // The post-increment compares the old value: after a reset to 0 it fires when 10 is read, on
      // the eleventh call, adding the wall-clock time since the last accumulation.
      if (this.frameTicks++ == 10) {
         this.playMs += now - this.startMs;
         this.startMs = now;
         this.frameTicks = 0;
         GameState.raceMs = this.playMs;
      }

   }

   private boolean canContinue() {
      return !GameState.training && this.stage < 5;
   }

   private boolean matchGoesOn() {
      // Stage 2 always ends the match; at stage 1 it goes on only when wins is 1, so 2-0 or 0-2
      // ends it; stage 0 always goes on.
      return this.stage == 2 ? false
            : (this.stage != 1 || this.wins != 0 && this.wins != 2);
   }

   private boolean advanceStage() {
      this.stage++;
      return this.matchGoesOn();
   }

   public final void draw(Graphics g) {
      if (this.activeScreen != null) {
         try {
        	 // A RuntimeException while drawing skips the rest of that frame instead of
        	 // propagating.
        	 this.activeScreen.draw(g);
         } catch (RuntimeException e) {
         }
      }

   }

   public final void onConnected(PacketChannel channel) {
      // A null channel shows message 51 instead of starting the two-phone game.
      if (channel != null) {
         this.setState(10);
      } else {
         this.showDialog(51);
      }

   }

   public final void startRace() {
      this.gameView.activate();
   }

   public final void markStart() {
      // Until this runs during a race, keys are not passed to the local player and no time
      // accumulates.
      this.startMs = System.currentTimeMillis();
      this.timerRunning = true;
   }

   public final void onCommand(int keyCode, int gameAction, boolean pressed) {
      if (this.state == 1) {
         // Soft key or '*' leaves the running game.
         if (keyCode == -6 || keyCode == Canvas.KEY_STAR) {
        	 this.setState(3);
            return;
         }

         if (this.timerRunning) {
            // Key input reaches the local player only after markStart has started the clock.
            this.localPlayer.onKey(keyCode, gameAction, pressed);
         }
      } else if (this.activeScreen != null) {
    	  this.activeScreen.onCommand(keyCode, gameAction, pressed);
      }

   }

   public final void suspend() {
      if (this.state == 1) {
         this.setState(16);
      }

   }

   public final void onItemChosen(Widget widget, int choice) {
      // The chosen item is read before the menu is dropped; the next state rebuilds it through
      // ensureMenu.
      int menuChoice = 0;
      if (this.menu != null) {
         menuChoice = this.menu.chosen;
      }

      this.menu = null;
      switch (widget.id) {
      case 0:
         this.dialog.id = 1;
         this.dialog.rightChoice = 1;
         this.activeScreen = this.dialog;
         break;
      case 1:
         if (choice == 1) {
            this.setState(4);
         }
         break;
      case 2:
         switch (menuChoice) {
         case 5:
            this.setState(15);
            break;
         case 8:
            this.setState(4);
         }
         break;
      case 3:
         if (choice == 1) {
            this.setState(12);
         }
         break;
      case 4:
         if (choice == 2) {
            this.session.cancelDiscovery();
            break;
         }
         break;
      case 5:
         this.setState(15);
         break;
      case 6:
         // In menu id 6, choice 5 pauses this phone and any other choice resumes the race.
         if (choice == 5) {
            this.setState(3);
         } else {
         	this.setState(1);
         }
      }

   }
}
