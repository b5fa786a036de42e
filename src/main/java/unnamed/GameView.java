package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView implements Commandable {

	private Image[] tileImages;
	private Image cursorImage;
	private Image background;
	private Image timerImage;
	private Image markerImage;
	private char[] timeChars = new char[4];
	private Board currentMatch;
	private GameController host;
	private Viewport viewport;
	private Viewport cameraViewport;
	private Match matchController;
	private Creature[] units;
	private MapView renderer;
	public boolean paused = false;
  
	private long lastTickTime;
	public int secondsLeft = 3;
	private TextTable banner;
	private Font font;
	public boolean timerRunning;
  
	private Image boardImage;
	private int screenAX;
	private int screenAY;
	private int screenBX;
	private int screenBY;
  
	public GameView(GameController host) {
		this.host = host;
		this.viewport = new Viewport();
		this.renderer = new MapView();
		this.cameraViewport = new Viewport(71, 83);
		this.matchController = new Match(this);
		this.banner = GameAssets.getTextRenderer();
		this.font = GameAssets.getSmallFont();
		this.boardImage = GameAssets.loadImage("p", "f");
		this.background = GameAssets.loadImage("i", "u");
		this.timerImage = GameAssets.loadImage("i", "d");
		this.markerImage = GameAssets.loadImageCached("i", "p", true);
		this.tileImages = GameAssets.loadIcons();
		this.cursorImage = GameAssets.loadImage("i", "b");
	}
  
	public final void draw(Graphics g) {
		Creature top;
		Creature bottom;
		Point screen;
		try {  renderer.draw(g, viewport); }
		catch (Exception e) {  }
		int i = 0; 
		if (units[0].pos.y > units[1].pos.y) { 
			top = units[1]; 
			i = 0; 
		} 
		else { 
			top = units[0]; 
			i = 1; 
		} 
		bottom = units[i];
		top.paint(g, viewport, 0, 0);
		bottom.paint(g, viewport, 0, 0);
	  
		Point sprite = currentMatch.getFlagPoint(true);
		sprite = viewport.toViewport(sprite);
		this.screenAX = sprite.x;
		this.screenAY = sprite.y;
		screen = currentMatch.getFlagPoint(false);
		screen = viewport.toViewport(screen);
		this.screenBX = screen.x;
		this.screenBY = screen.y;
		if ((screenAX+93 >= 0 && screenAY+141 >= 0) || (screenBX <= 176 && screenBY+141 < 208)) {
			paintHalf(g, true, screenAX, screenAY);
			paintHalf(g, false, screenBX, screenBY);
		}
		g.setClip(0, 6, 176, 208);
		paintHud(g);
		if (GameState.showInset) {
			if(matchController.current == units[1]){
				cameraViewport.target = units[0];
			}
			else{
				cameraViewport.target = units[1];
			}
			if(cameraViewport.getOffset().x > viewport.getOffset().x && cameraViewport.getOffset().y > viewport.getOffset().y && (cameraViewport.size.x+cameraViewport.getOffset().x) < (viewport.getOffset().x+viewport.size.x) && (cameraViewport.size.y+cameraViewport.getOffset().y) < (viewport.getOffset().y+viewport.size.y)){
				GameState.showInset = false;
				renderer.background = null;
				return;
			}
			else{
				renderer.paint(g, units, cameraViewport);
			}
		}
		if (timerRunning) paintTimer(g);
	}

	private void paintHud(Graphics g) {
		int turnIndex = 0;
		g.drawImage(this.background, 0, 6, Graphics.TOP | Graphics.LEFT);
		int b1 = this.matchController.board.startLine.col;
		int b2 = this.matchController.board.finishLine.col - b1;
		Creature units[] = this.matchController.creatures;
		for (int i = 0; i < units.length; i++) {
			int y2 = this.matchController.board.toCell(units[i].pos).col - b1;
			int y3 = this.matchController.board.toCell(units[turnIndex].pos).col - b1;
			int y = 7 + y2 * 115 / b2;
			if (y2 >= y3) turnIndex = i;
			g.setClip(y, 6 + 2, 8, 8);
			g.drawImage(this.markerImage, y - i * 8, 6 + 2, Graphics.TOP | Graphics.LEFT);
		}
		if (!GameState.firstPlayer && GameState.mode == 1) turnIndex = turnIndex == 1 ? 0 : 1;
		g.setClip(0, 6, 176, 208);
		this.font.drawNumber(g, turnIndex + 1, 136 + 6, 11);
		g.drawImage(this.timerImage, 0, 190, Graphics.TOP | Graphics.LEFT);
		int curX = 152;
		int curY = 186;
		g.setClip(curX, curY, 21, 25);
		g.drawImage(this.cursorImage, curX, curY, Graphics.TOP | Graphics.LEFT);
		int busy = this.matchController.current.energy;
		if (busy > 0) {
			g.setClip(curX, curY + 1 + (8 - busy) * 3, 21, 24 - (8 - busy) * 3);
			g.drawImage(this.cursorImage, curX - 21, curY, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 6, 176, 214);
		int pxPerStep = 13;
		int iconToken = 45;
		Item[] selEx = this.matchController.current.attached;
		for (int i = 0; i < selEx.length; i++) {
			g.setClip(iconToken, 200, 11, 11);
			if (selEx[i] != null) {
				int tier2 = selEx[i].tier;
				int idxIcon = tier2 > -1 && tier2 < 5 ? 18 + tier2 / 3 : selEx[i].iconIndex;
				g.drawImage(this.tileImages[idxIcon], iconToken, 200, Graphics.TOP | Graphics.LEFT);
			}
			iconToken += pxPerStep;
		}
		g.setClip(0, 6, 176, 214);
		iconToken = 1;
		pxPerStep = 34 - 20;
		for (int i = 0; i < 3; i++) {
			int defIcon = Item.slotIconId(this.matchController.current.kind, i);
			int kind = this.matchController.current.slotCharge[i];
			g.setClip(iconToken, 197, 11, 11);
			if (kind < 5) {
				int idxIcon = kind > -1 && kind < 5 ? 18 + kind / 3 : defIcon;
				g.drawImage(this.tileImages[idxIcon], iconToken, 197, Graphics.TOP | Graphics.LEFT);
			}
			iconToken += pxPerStep;
		}
		g.setClip(0, 6, 176, 214);
		formatTime(GameState.raceMs);
		for (int i = 0; i < 4; i++) {
			this.font.drawChar(g, this.timeChars[i], 101 + 11 * (i > 1 ? i - 1 : i) + (i > 1 ? 13 : 0), 198);
		}
	}

	private void paintHalf(Graphics g, boolean mirror, int sx, int sy) {
		if ((sx + 93 >= 0 && sy + 141 >= 0 && mirror) || (sx <= 176 && sy + 141 < 208 && !mirror)) {
			int rx, ry;
			int rw, rh;
			rx = sx < 0 ? 0 : sx;
			ry = sy + 6 < 6 ? 6 : sy + 6;
			rw = sx + 93 > 176 ? 176 - sx : sx < 0 ? 93 - (sx < 0 ? sx * -1 : sx) : 93;
			rh = sy + 141 > 208 ? 208 - sy : sy < 0 ? 141 - (sy < 0 ? sy * -1 : sy) : 141;
			g.setClip(rx, ry, rw, rh);
			if (mirror) g.drawImage(this.boardImage, sx - 93, sy + 6, Graphics.TOP | Graphics.LEFT);
			else g.drawImage(this.boardImage, sx, sy + 6, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xdeb70b);
			g.drawLine(sx - 2 + 93, sy + 6 + 74, sx - 2 + 93, sy + 6 + 141);
			g.setColor(0x9b8500);
			g.drawLine(sx - 1 + 93, sy + 6 + 74, sx - 1 + 93, sy + 6 + 141);
		}
	}

	private void paintTimer(Graphics g) {
		g.setColor(0xffffee);
		g.fillRoundRect(64, 105, 60, 26, 18, 18);
		if (this.secondsLeft > 0) {
			this.font.drawNumber(g, this.secondsLeft, 81 + 10, 105 + 8);
			return;
		}
		this.banner.draw(g, 76, 113, 52);
	}

	public final void activate() {
		paused = true;
		if (timerRunning) lastTickTime = System.currentTimeMillis();
		matchController.activate();
	}

	public final void wake() { paused = false; }

	public final void stop() { paused = false; }

	public final void update(long tickTime) {
		if (paused || GameState.forceUpdate) {
			if (timerRunning) tickTimer(tickTime);
			else matchController.update(tickTime);
		}
	}

	private void tickTimer(long now) {
		if ((now - lastTickTime) >= 1000L) {
			secondsLeft--;
			if (secondsLeft < 0) { 
				timerRunning = false;
				host.markStart();
				units[0].changeState(1);
				units[1].changeState(1);
			}
			lastTickTime = now;
		}
	}

	public final void load(Panel[] participants, int size) {
		try {
			matchController.load(participants, size);
			units = matchController.creatures;
			viewport.target = matchController.current;
			currentMatch = matchController.board;
			renderer.setLevel(currentMatch, viewport);
			timerRunning = true;
			secondsLeft = 3;
			paused = false;
		}
		catch (OutOfMemoryError e) { 
			host.showDialog(74); 
			throw new RuntimeException();
		}
		catch (Exception e) {  }
		System.gc();
	}

	private void formatTime(long ticks) {
		int m = 0;
		for (int i = 0; i < 2; i++) {
			m = (int)(i < 1 ? ticks / 60000L : ticks / 1000L % 60L);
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

	public final void quit() { host.setState(2); }

	public final void onCommand(int keyCode, int gameCode, boolean pressed) {}
	
}
