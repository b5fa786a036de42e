/*
 * Renders and drives one race: the map, two creatures, start and finish flags, a HUD and an
 * optional inset view of the other creature. load hands the panels to a Match, takes its creatures
 * and board, and arms a three-second countdown. update ticks the countdown once per second until
 * it drops below zero; then the controller marks the start, both creatures enter state 1, and
 * later updates go to the match. Updates happen only while running, which activate sets and
 * suspend or stop clear, or when GameState.forceUpdate is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView implements Commandable {

	private Image[] icons;
	private Image gauge;
	private Image hudTop;
	private Image hudBottom;
	private Image marks;
	private char[] timeChars = new char[4];
	private Board board;
	private GameController controller;
	private Viewport viewport;
	private Viewport insetViewport;
	private Match match;
	private Creature[] creatures;
	private MapView mapView;
	public boolean running = false;
  
	private long lastTickTime;
	public int secondsLeft = 3;
	private TextTable textTable;
	private Font font;
	public boolean countingDown;
  
	private Image flag;
	private int startFlagX;
	private int startFlagY;
	private int finishFlagX;
	private int finishFlagY;
  
	public GameView(GameController controller) {
		this.controller = controller;
		this.viewport = new Viewport();
		this.mapView = new MapView();
		this.insetViewport = new Viewport(71, 83);
		this.match = new Match(this);
		this.textTable = GameAssets.getTextTable();
		this.font = GameAssets.getSmallFont();
		this.flag = GameAssets.loadImage("p", "f");
		this.hudTop = GameAssets.loadImage("i", "u");
		this.hudBottom = GameAssets.loadImage("i", "d");
		this.marks = GameAssets.loadImageCached("i", "p", true);
		this.icons = GameAssets.loadIcons();
		this.gauge = GameAssets.loadImage("i", "b");
	}
  
	public final void draw(Graphics g) {
		Creature top;
		Creature bottom;
		Point finishFlag;
		try {  mapView.draw(g, viewport); }
		catch (Exception e) {  }
		int i = 0; 
		// The creature with the smaller y is painted first so the other overlaps it; top gets that
		// creature and i indexes the other one.
		if (creatures[0].pos.y > creatures[1].pos.y) { 
			top = creatures[1]; 
			i = 0; 
		} 
		else { 
			top = creatures[0]; 
			i = 1; 
		} 
		bottom = creatures[i];
		top.paint(g, viewport, 0, 0);
		bottom.paint(g, viewport, 0, 0);
	  
		Point startFlag = board.getFlagPoint(true);
		startFlag = viewport.toViewport(startFlag);
		this.startFlagX = startFlag.x;
		this.startFlagY = startFlag.y;
		finishFlag = board.getFlagPoint(false);
		finishFlag = viewport.toViewport(finishFlag);
		this.finishFlagX = finishFlag.x;
		this.finishFlagY = finishFlag.y;
		// The flag image is 93 by 141 and sits 6 pixels down the screen; both halves are tried
		// when either may show, and paintHalf rechecks each.
		if ((startFlagX+93 >= 0 && startFlagY+141 >= 0) || (finishFlagX <= 176 && finishFlagY+141 < 208)) {
			paintHalf(g, true, startFlagX, startFlagY);
			paintHalf(g, false, finishFlagX, finishFlagY);
		}
		g.setClip(0, 6, 176, 208);
		paintHud(g);
		if (GameState.showInset) {
			if(match.current == creatures[1]){
				insetViewport.target = creatures[0];
			}
			else{
				insetViewport.target = creatures[1];
			}
			// When the inset window lies wholly inside the main view, the inset is switched off,
			// the map background cleared, and the frame ends early without the countdown.
			if(insetViewport.getOffset().x > viewport.getOffset().x && insetViewport.getOffset().y > viewport.getOffset().y && (insetViewport.size.x+insetViewport.getOffset().x) < (viewport.getOffset().x+viewport.size.x) && (insetViewport.size.y+insetViewport.getOffset().y) < (viewport.getOffset().y+viewport.size.y)){
				GameState.showInset = false;
				mapView.background = null;
				return;
			}
			else{
				mapView.paint(g, creatures, insetViewport);
			}
		}
		if (countingDown) paintCountdown(g);
	}

	private void paintHud(Graphics g) {
		int leader = 0;
		g.drawImage(this.hudTop, 0, 6, Graphics.TOP | Graphics.LEFT);
		// Each creature's column distance from the start line is scaled onto 115 pixels of the top
		// bar, e.g. 30 of 60 columns puts its mark at x 64. With the >= test, a tie makes the
		// later index the leader.
		int startCol = this.match.board.startLine.col;
		int length = this.match.board.finishLine.col - startCol;
		for (int i = 0; i < creatures.length; i++) {
			int col = this.match.board.toCell(creatures[i].pos).col - startCol;
			int leaderCol = this.match.board.toCell(creatures[leader].pos).col - startCol;
			int y = 7 + col * 115 / length;
			if (col >= leaderCol) leader = i;
			g.setClip(y, 6 + 2, 8, 8);
			// The marks strip holds one 8-pixel mark per creature; shifting it left by i*8 under
			// an 8 by 8 clip shows mark i.
			g.drawImage(this.marks, y - i * 8, 6 + 2, Graphics.TOP | Graphics.LEFT);
		}
		// When GameState.firstPlayer is false in mode 1 the two indices are swapped before being
		// shown as a 1-based number.
		if (!GameState.firstPlayer && GameState.mode == 1) leader = leader == 1 ? 0 : 1;
		g.setClip(0, 6, 176, 208);
		this.font.drawNumber(g, leader + 1, 136 + 6, 11);
		g.drawImage(this.hudBottom, 0, 190, Graphics.TOP | Graphics.LEFT);
		int gaugeX = 152;
		int gaugeY = 186;
		g.setClip(gaugeX, gaugeY, 21, 25);
		g.drawImage(this.gauge, gaugeX, gaugeY, Graphics.TOP | Graphics.LEFT);
		int energy = this.match.current.energy;
		if (energy > 0) {
			// The gauge image holds the empty frame in its left 21 pixels and the full one in its
			// right 21; each energy point below 8 hides 3 rows from the top, e.g. energy 5 clips
			// from y 196 with height 15.
			g.setClip(gaugeX, gaugeY + 1 + (8 - energy) * 3, 21, 24 - (8 - energy) * 3);
			g.drawImage(this.gauge, gaugeX - 21, gaugeY, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 6, 176, 214);
		int step = 13;
		int iconX = 45;
		Item[] effects = this.match.current.attached;
		for (int i = 0; i < effects.length; i++) {
			g.setClip(iconX, 200, 11, 11);
			if (effects[i] != null) {
				int tier = effects[i].tier;
				// Tiers 0 to 4 map to icon 18 (0 to 2) or 19 (3 and 4) through tier/3; any other
				// tier uses the item's own icon.
				int icon = tier > -1 && tier < 5 ? 18 + tier / 3 : effects[i].iconIndex;
				g.drawImage(this.icons[icon], iconX, 200, Graphics.TOP | Graphics.LEFT);
			}
			iconX += step;
		}
		g.setClip(0, 6, 176, 214);
		iconX = 1;
		step = 34 - 20;
		for (int i = 0; i < 3; i++) {
			int defIcon = Item.slotIconId(this.match.current.kind, i);
			int charge = this.match.current.slotCharge[i];
			g.setClip(iconX, 197, 11, 11);
			// A charge of 5 or more draws nothing, 0 to 4 picks icon 18 or 19 as above, and a
			// negative charge shows the slot's default icon.
			if (charge < 5) {
				int icon = charge > -1 && charge < 5 ? 18 + charge / 3 : defIcon;
				g.drawImage(this.icons[icon], iconX, 197, Graphics.TOP | Graphics.LEFT);
			}
			iconX += step;
		}
		g.setClip(0, 6, 176, 214);
		formatTime(GameState.raceMs);
		for (int i = 0; i < 4; i++) {
			// Digits land at x 101, 112, 125 and 136, leaving a wider gap between minutes and
			// seconds.
			this.font.drawChar(g, this.timeChars[i], 101 + 11 * (i > 1 ? i - 1 : i) + (i > 1 ? 13 : 0), 198);
		}
	}

	private void paintHalf(Graphics g, boolean mirror, int sx, int sy) {
		// The start flag (mirror) is drawn 93 pixels left of its point, the finish flag at it; the
		// clip is clamped to the screen, e.g. sx -20 gives x 0 and width 73, and the two pole
		// lines sit at sx+91 and sx+92.
		if ((sx + 93 >= 0 && sy + 141 >= 0 && mirror) || (sx <= 176 && sy + 141 < 208 && !mirror)) {
			int rx, ry;
			int rw, rh;
			rx = sx < 0 ? 0 : sx;
			ry = sy + 6 < 6 ? 6 : sy + 6;
			rw = sx + 93 > 176 ? 176 - sx : sx < 0 ? 93 - (sx < 0 ? sx * -1 : sx) : 93;
			rh = sy + 141 > 208 ? 208 - sy : sy < 0 ? 141 - (sy < 0 ? sy * -1 : sy) : 141;
			g.setClip(rx, ry, rw, rh);
			if (mirror) g.drawImage(this.flag, sx - 93, sy + 6, Graphics.TOP | Graphics.LEFT);
			else g.drawImage(this.flag, sx, sy + 6, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xdeb70b);
			g.drawLine(sx - 2 + 93, sy + 6 + 74, sx - 2 + 93, sy + 6 + 141);
			g.setColor(0x9b8500);
			g.drawLine(sx - 1 + 93, sy + 6 + 74, sx - 1 + 93, sy + 6 + 141);
		}
	}

	private void paintCountdown(Graphics g) {
		g.setColor(0xffffee);
		g.fillRoundRect(64, 105, 60, 26, 18, 18);
		// 3, 2 and 1 show as numbers; 0 shows text entry 52 instead.
		if (this.secondsLeft > 0) {
			this.font.drawNumber(g, this.secondsLeft, 81 + 10, 105 + 8);
			return;
		}
		this.textTable.draw(g, 76, 113, 52);
	}

	public final void activate() {
		running = true;
		// Restarting the tick time on activate means time spent suspended does not count toward
		// the countdown.
		if (countingDown) lastTickTime = System.currentTimeMillis();
		match.activate();
	}

	public final void suspend() { running = false; }

	public final void stop() { running = false; }

	public final void update(long tickTime) {
		if (running || GameState.forceUpdate) {
			if (countingDown) tickCountdown(tickTime);
			else match.update(tickTime);
		}
	}

	private void tickCountdown(long now) {
		// Starting from 3, the ticks give 2, 1, 0 and then -1, so the race starts about four
		// seconds after the countdown begins.
		if ((now - lastTickTime) >= 1000L) {
			secondsLeft--;
			if (secondsLeft < 0) { 
				countingDown = false;
				controller.markStart();
				creatures[0].changeState(1);
				creatures[1].changeState(1);
			}
			lastTickTime = now;
		}
	}

	public final void load(Panel[] panels, int round) {
		try {
			match.load(panels, round);
			creatures = match.creatures;
			viewport.target = match.current;
			board = match.board;
			mapView.setLevel(board, viewport);
			countingDown = true;
			secondsLeft = 3;
			running = false;
		}
		catch (OutOfMemoryError e) { 
			controller.showDialog(74); 
			throw new RuntimeException();
		}
		catch (Exception e) {  }
		System.gc();
	}

	/**
	 * Writes minutes then seconds as two digits each into timeChars, e.g. 754000 ms gives 12 and
	 * 34, so the chars 1, 2, 3, 4.
	 */
	private void formatTime(long ms) {
		int m = 0;
		for (int i = 0; i < 2; i++) {
			m = (int)(i < 1 ? ms / 60000L : ms / 1000L % 60L);
			if (m < 10) {
				this.timeChars[i * 2] = '0';
				this.timeChars[i * 2 + 1] = Font.digitChar(m);
			}
			else {
				this.timeChars[i * 2] = Font.digitChar(m/10);
				this.timeChars[i * 2 + 1] = Font.digitChar(m % 10);
			}
		}
	}

	public final void finishRace() { controller.setState(2); }

	public final void onCommand(int keyCode, int gameAction, boolean pressed) {}
	
}
