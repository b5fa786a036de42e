/*
 * Runs the game's front-end as a state machine: 15 is the splash, 16 hands drawing, updates and
 * keys to the sub-screen in currentScreen, and 0 to 14 are menus drawn here. Key presses go from
 * onCommand to handleAction, which reads the highlighted item from the cached list built by
 * getMenuItems and then changes menu, opens a text or records screen, or hands control to the
 * midlet. History is kept in two parallel stacks of state and cursor that setState and openScreen
 * push and goBack pops. Sub-screens report back through onItemChosen. init must run before any
 * menu is drawn, because menus use the images it loads.
 */
package unnamed;

import com.evdarel.queen.j2me.Main;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements ChoiceListener, Commandable
{
 private Image logo;
 private Image picture;
 private Image cursorImage;
 private TextTable textTable;
 private Main midlet;
 /**
  * Cached item ids of the current menu; null makes getMenuItems rebuild it, and every state change
  * sets it back to null.
  */
 private int[] menuItems = null;
 /**
  * Character ids in the order the character menus list them.
  */
 private static final int[] characters = new int[]{ 1, 3, 2, 4, 5, 0 };
 /**
  * Row of the optional extra character entry; it starts past the last row, so no cursor is shifted
  * until that entry is added.
  */
 private int suffixRow = characters.length;
 private int state;
 private int cursor;
 private MessageList textScreen;
 private MenuScreen recordsScreen;
 private Commandable currentScreen;
 private int logoX;
 private int logoY;
 /**
  * Time of the first activate on the splash, or -1 until then; update measures the one-second
  * splash from it.
  */
 private long startTime = -1L;
 private boolean splashActive = true;
 /**
  * Parallel to cursorStack: each push adds one entry to both, so goBack restores a menu together
  * with its highlighted row.
  */
 private Vector stateStack = new Vector();
 private Vector cursorStack = new Vector();
 /**
  * Set only when leaving the main menu through item 5; onCancel then returns along the history
  * instead of resetting to the main menu.
  */
 private boolean hasHistory = false;
 
 public GameScreen(Main midlet)
 {
  this.midlet = midlet;
  textTable = GameAssets.getTextTable();
  logo = GameAssets.loadImage("p", "a");
  // Centres the logo on the 176 by 220 splash, whose middle is 88, 110.
  logoX = 88 - logo.getWidth() / 2;
  logoY = 110 - logo.getHeight() / 2;
  state = 15;
  currentScreen = this;
 }
 
 public final void init()
 {
  picture = GameAssets.loadImage("p", "e");
  cursorImage = GameAssets.loadImage("i", "c");
  textScreen = new MessageList();
  textScreen.owner = this;
  textScreen.id = -1;
  recordsScreen = new MenuScreen();
  recordsScreen.id = 10;
  recordsScreen.owner = this;
 }
 
 /**
  * The id tells onItemChosen which flow to continue; push keeps the current menu on the history
  * stacks.
  */
 private void showText(byte[] data, int id, int leftChoice, int rightChoice, boolean push)
 {
  textScreen.parse(data);
  textScreen.id = id;
  textScreen.leftChoice = leftChoice;
  textScreen.rightChoice = rightChoice;
  openScreen(textScreen, push);
 }
 
 public final void draw(Graphics graphics)
 {
  switch(state)
  {
  case 16:
   currentScreen.draw(graphics);
   break;
  case 15:
   paintSplash(graphics);
   break;
  default:
   graphics.drawImage(logo, 0, 6, Graphics.TOP | Graphics.LEFT);
   graphics.drawImage(picture, 100, 6, Graphics.TOP | Graphics.LEFT);
   // Title shown above the items; -1 draws none.
   int textId;
   switch(state)
   {
   case 0:
    textId = -1;
    break;
   case 1:
    textId = 23;
    break;
   case 2:
   case 3:
   case 4:
    textId = 15;
    break;
   case 5:
    textId = 67;
    break;
   case 6:
    textId = 64;
    break;
   case 7:
    textId = 26;
    break;
   case 8:
    textId = 10;
    break;
   case 9:
   case 10:
    textId = 39;
    break;
   case 11:
    textId = 36;
    break;
   case 12:
    textId = -1;
    break;
   case 13:
    textId = -1;
    break;
   case 14:
    textId = 8;
    break;
   default:
    textId = -1;
   }
   
   textTable.draw(graphics, 110, 46, textId);
   int[] items = this.getMenuItems(state);
   int itemY = 66;
   
   for(int i = 0; i < items.length; ++i)
   {
    textTable.draw(graphics, 105, itemY, items[i]);
    itemY += 13;
   }
   
   // The cursor sits one pixel above its item: row 2 is drawn at 65 + 2 * 13 = 91, its item at 92.
   int cursorY = cursor * 13 + 65;
   graphics.drawImage(cursorImage, 80, cursorY, Graphics.TOP | Graphics.LEFT);
   int leftId;
   switch(state)
   {
	case 0:
    case 8:
    case 12:
     leftId = -1;
     break;
   default:
     leftId = 2;
   }
     
   // States 0, 8 and 12 have no left label; the others show text 2 in a rounded box 10 pixels
   // wider than the text.
   if(leftId != -1)
   {
    graphics.setColor(0xffffee);
    Font font = GameAssets.getMainFont();
    int boxWidth = 10 + font.textWidth(textTable.getEntry(leftId));
    graphics.fillRoundRect(4, 197, boxWidth, 16, 17, 17);
    graphics.setColor(0);
    graphics.drawRoundRect(4, 197, boxWidth, 16, 17, 17);
    textTable.draw(graphics, 8, 199, leftId);
   }
   
   // Right soft-key label, which state 7 omits.
   switch(state)
   {
    case 7:
     textId = -1;
     break;
    default:
     textId = 1;
   }
   
   textTable.draw(graphics, 157, 199, textId);
  }
 }
 
 private void paintSplash(Graphics g)
 {
  // White while the logo shows alone; after one second the background turns black and a prompt
  // appears under the logo.
  g.setColor(splashActive ? 0xffffff : 0);
  g.fillRect(0, 0, 176, 220);
  g.drawImage(logo, logoX, logoY, Graphics.TOP | Graphics.LEFT);
  
  if (!splashActive)
  {
   Font font = GameAssets.getMainFont();
   int index;
   
   if (midlet.gameStarted)
        index = 53;
   else index = 0;

   font.drawText(g, textTable.getEntry(index), 88, 198, true);
  }
 }
	 
 public final void activate()
 {
  if(state == 16)
  {
   currentScreen.activate();
  }
  else
  {
   // The splash timer starts only on the first activation.
   if(state == 15 && startTime == -1L)
   {
    startTime = System.currentTimeMillis();
   }
  }
    
 }
 
 public final void suspend()
 {
  if(state == 16)
  {
   currentScreen.suspend();
  }
 }
 
 /**
  * key is 5 for select, 0 for left, 1 for right and 6 for back, as mapped in onCommand; the item
  * is read first, so cursor must index a valid row.
  */
 private void handleAction(int key)
 {
  int item = getMenuItems(state)[cursor];
  
  switch(state)
  {
  // The main menu reacts only to right and select.
  case 0:
   switch(key)
   {
   case 1:
   case 5:
    switch(item)
    {
    case 4:
     this.setState(1);
     GameState.newGame = true;
     break;
    case 5:
     GameState.newGame = false;
     GameState.training = false;
     GameState.mode = 0;
     // Keeps the main menu on the history so onCancel can return to it.
     pushState(state, cursor);
     hasHistory = true;
     midlet.setState(1);
     break;
    case 6:
     GameState.optionsScreen(false);
     this.setState(7);
     break;
    case 7:
     openScreen(recordsScreen, true);
     break;
    case 8:
     this.setState(14);
     break;
    case 9:
     this.setState(12);
     break;
    case 34:
     showText(GameAssets.loadText("cr"), 2, 0, 1, true);
     break;
    case 35:
     byte[] bytes = GameAssets.loadText("ab");
     String version = midlet.getAppProperty("MIDlet-Version");
     byte[] byteVersion = version.getBytes();

     // the version string replaces the text starting at the '#' placeholder
     int insert = 0;
     // With no '#' in the text, insert stays 0 and the version overwrites the start of the text.
     for(int i = 0; i < bytes.length; ++i)
      if(bytes[i] == '#')
      {
       insert = i;
       break;
      }

     for(int i = 0; i < byteVersion.length; ++i)
      bytes[i + insert] = byteVersion[i];

     showText(bytes, 3, 0, 1, true);
     break;
    }
   }
   
   
   break;
  case 1:
   // isBackKey has already run goBack when it returns true.
   if(isBackKey(key))
   {
    return;
   }
   // Any other key, left included, acts on the highlighted item.
   switch(item)
   {
   case 24:
    GameState.mode = 0;
    GameState.training = false;
    this.setState(2);
    break;
    case 65:
     GameState.mode = 0;
     GameState.training = true;
     showText(GameAssets.loadText("trn"), 5, 5, 6, true);
     break;
    case 25:
     GameState.mode = 1;
     GameState.training = false;
     this.setState(11);
     break;
   }
   break;
  case 2:
  case 3:
  case 4:
  case 5:
  case 6:
   boolean back;
   // Left and back both count as back on the character menus.
   switch (key)
   {
	case 6:
	case 0:
     back = true;
     break;
    default:
     back = false;
   }
   
   // the optional extra entry shifts the items after it by one
   int character = characters[cursor >= suffixRow ? cursor-1 : cursor];
     
   // Example with the extra entry on row 3: row 4 maps to characters[3], which is 4; row 3 is
   // unselectable and never reached.
   switch(state)
   {
   case 2:
    if(back)
    {
     goBack();
    }
    else
    {
     GameState.character = character;
     midlet.setState(1);
    }
    break;
   case 3:
    if(back)
    {
     goBack();
    }
    else
    {
     GameState.character = character;
     this.setState(9);
    }
    break;
   case 4:
    byte[] data;
    int id;
    int leftChoice;
    int rightChoice;
    boolean push;

    // Back re-shows the help text (widget 9) without pushing, since the stack still holds menu 1
    // from entering training.
    if(back)
    {
     data = GameAssets.loadText("hlp");
     id = 9;
     leftChoice = 5;
     rightChoice = 6;
     push = false;
    }
    else
    {
     GameState.character = character;
     data = GameAssets.loadCharacterText(character);
     id = 6;
     leftChoice = 5;
     rightChoice = 6;
     push = true;
    }

    this.showText(data, id, leftChoice, rightChoice, push);
    break;
   case 5:
    byte[] text;
    
    // Back re-shows the player's own character text without pushing; select records the opponent
    // and pushes this menu.
    if(back)
    {
     text = GameAssets.loadCharacterText(GameState.character);
     id = 6;
     leftChoice = 5;
     rightChoice = 6;
     push = false;
    }
    else
    {
     GameState.trainingOpponent[0] = character;
     text = GameAssets.loadCharacterText(character);
     id = 7;
     leftChoice = 5;
     rightChoice = 6;
     push = true;
    }

    this.showText(text, id, leftChoice, rightChoice, push);
    break;
   case 6:
    if(back)
    {
     goBack();
    }
    else
    {
     this.showText(GameAssets.loadCharacterText(character), 1, 0, 1, true);
    }
   }
   
   break;
  case 7:
   if(isBackKey(key))
   {
    // goBack has already run inside isBackKey.
    GameState.optionsScreen(true);
    return;
   }
   
   // The list is edited in place to show the new setting until the next state change rebuilds it.
   // Difficulty cycles 31, 32, 33 for levels 0, 1, 2: choosing 31 sets level 1 and shows 32.
   switch(item)
   {
   case 28:
    GameState.setMusic(false);
    this.menuItems[1] = 29;
    break;
   case 29:
    GameState.setMusic(true);
    this.menuItems[1] = 28;
    break;
   case 31:
    GameState.setDifficulty(1);
    this.menuItems[3] = 32;
    break;
   case 32:
    GameState.setDifficulty(2);
    this.menuItems[3] = 33;
    break;
   case 33:
    GameState.setDifficulty(0);
    this.menuItems[3] = 31;
   }
   
   break;
  case 8:
   switch(item)
   {
   case 11:
    midlet.setState(1);
    break;
   case 12:
    GameState.restart = true;
    midlet.setState(1);
    break;
   case 13:
    this.showText(GameAssets.loadCharacterText(GameState.character), 8, 0, 1, true);
    break;
   case 14:
    this.setState(13);
   }
   
   break;
  case 9:
  case 10:
   switch(key)
   {
   case 0:
   case 6:
    if(state == 9)
    {
     goBack();
    }
    else
    {
     this.showText(GameAssets.loadCharacterText(GameState.trainingOpponent[0]), 7, 5, 6, false);
    }
    break;
   case 1:
   case 5:
    // State 10 always fills slot 0; state 9 picks slot 0 or 1 from firstPlayer. The cursor row is
    // stored as the track.
    int slot = 0;
    if(state == 9)
    {
     slot = GameState.firstPlayer ? 0 : 1;
    }
    
    GameState.tracks[slot] = cursor;
    midlet.setState(1);
   }
   
   break;
  case 11:
   if(isBackKey(key))
   {
    return;
   }
   switch(key)
   {
   case 1:
   case 5:
    // Row 0 means the player goes first.
    GameState.firstPlayer = (cursor == 0);
    this.setState(3);
    break;
   }
   
   break;
  case 12:
   if(isBackKey(key))
   {
    return;
   }
   switch(item)
   {
   case 59:
    midlet.setState(4);
    break;
   case 60:
    goBack();
   }
   break;
  case 13:
   if(isBackKey(key))
   {
    return;
   }
   switch(item)
   {
   case 59:
    midlet.setState(6);
    break;
   case 60:
    goBack();
   }
   break;
  case 14:
   if(isBackKey(key))
   {
    return;
   }
   switch(key)
   {
   case 1:
   case 5:
    switch(item)
    {
    case 35:
     this.showText(GameAssets.loadText("hlp"), 4, 0, 1, true);
     break;
    case 64:
     this.setState(6);
     break;
    case 66:
     this.showText(GameAssets.loadText("stor"), 0, 0, 1, true);
     break;
    }
   }
  }
 }
 
 /**
  * Returns the cached list whatever menu is passed, so it relies on setState and goBack clearing
  * the cache.
  */
 private int[] getMenuItems(int menu)
 {
  if(this.menuItems != null)
  {
   return this.menuItems;
  }
  else
  {
   switch(menu)
   {
   case 0:
    this.menuItems = new int[]{4, 5, 6, 7, 8, 34, 35, 9};
    break;
   case 1:
    if(GameState.hasSave)
    {
     this.menuItems = new int[]{25, 65};
    }
    else
    {
     this.menuItems = new int[]{24, 25, 65};
    }
    break;
   case 2:
   case 3:
   case 4:
   case 5:
   case 6:
    // Entry 19 is added only when its text is longer than one byte.
    boolean hasSuffix = textTable.getEntry(19).length > 1;
    this.menuItems = new int[characters.length + (hasSuffix ? 1 : 0)];
    int k = 0;
    for(int i = 0; i < characters.length; ++i)
    {
     int entry = GameAssets.nameId(characters[i]);
     menuItems[k++] = entry;
     // Character 2 is third, so its name lands on row 2, suffixRow becomes 3 and entry 19 fills
     // row 3.
     if(characters[i] == 2 && hasSuffix)
     {
      suffixRow = k;
      menuItems[k++] = 19;
     }
    }
    break;
   case 7:
    this.menuItems = new int[]{27, 28, 30, 32};
    // The music row shows 28 when on and 29 when off; the difficulty row keeps 32 for level 1.
    this.menuItems[1] = GameState.isMusic() ? 28 : 29;
    switch(GameState.getDifficulty())
    {
    case 0:
     this.menuItems[3] = 31;
     break;
    case 2:
     this.menuItems[3] = 33;
    }
    break;
   case 8:
    if(GameState.mode == 0)
    {
     this.menuItems = new int[]{11, 12, 13, 14};
    }
    else
    {
     this.menuItems = new int[]{11, 13, 14};
    }
    break;
   case 9:
   case 10:
    this.menuItems = new int[]{40, 41, 42, 43, 44, 45};
    break;
   case 11:
    this.menuItems = new int[]{37, 38};
    break;
   case 12:
    this.menuItems = new int[]{61, 62, 60, 59};
    break;
   case 13:
    this.menuItems = new int[]{61, 63, 56, 60, 59};
    break;
   case 14:
    this.menuItems = new int[]{66, 35, 64};
   }
   
   return this.menuItems;
  }
 }
 
 /**
  * Rows with these ids are labels the cursor skips.
  */
 private static boolean isSelectable(int item)
 {
  switch(item)
  {
   case 19:
   case 27:
   case 30:
   case 56:
   case 61:
   case 62:
   case 63:
    return false;
   default:
    return true;
  }
 }
 
 /**
  * Entering 0 or 8 drops all history; other states push the menu being left, but not the splash or
  * a sub-screen. Example: state 7 starts on 27, which is skipped, so the cursor settles on row 1.
  */
 public final void setState(int newState)
 {
  this.menuItems = null;
  if(newState == 0 || newState == 8)
  {
   hasHistory = false;
   stateStack.removeAllElements();
   cursorStack.removeAllElements();
  }
  else
  {
   if(state != 16 && state != 15)
    this.pushState(this.state, cursor);
  }
    
  state = newState;
  cursor = 0;
  this.skipUnselectable(true);
  currentScreen = this;
  System.gc();
 }
 
 /**
  * Wraps to the first row past the end, then skips labels forward.
  */
 private void nextItem()
 {
  ++cursor;
  cursor = cursor >= getMenuItems(state).length ? 0 : cursor;
  this.skipUnselectable(true);
 }
 
 private void prevItem()
 {
  --cursor;
  cursor = cursor < 0 ? getMenuItems(state).length - 1 : cursor;
  this.skipUnselectable(false);
 }
 
 /**
  * Recurses through nextItem or prevItem until a selectable row is found; every list built by
  * getMenuItems has one, which ends the recursion.
  */
 private void skipUnselectable(boolean direction)
 {
  int item = getMenuItems(state)[cursor];
  if(!isSelectable(item))
  {
   if(direction)
   {
    nextItem();
   }
   else
   {
    prevItem();
   }
  }
  
 }
 
 /**
  * With a record to show, opens the records screen; otherwise goes back along the history, or
  * resets to the main menu when there is none.
  */
 public final void onCancel()
 {
	if(GameState.recordToShow == -1)
	{
		if (hasHistory)
		{
			goBack();
		}
		else
		{
			setState(0);
		}
	}
	else
	{
		openScreen(recordsScreen, true);
	}
 }

 public final void update(long time)
 {
    switch(state)
    {
    case 16:
     currentScreen.update(time);
     break;
    case 15:
     if(startTime != -1L && time - this.startTime >= 1000L && splashActive == true)
     {
      splashActive = false;
     }
     break;
    }
 }
 
 public final void onCommand(int keyCode, int gameAction, boolean pressed)
 {
  switch(state)
  {
  case 15:
   // The splash is left only once the game has started and the prompt shows; the main menu then
   // opens without a history entry.
   if(midlet.gameStarted && splashActive == false)
   {
    setState(0);
   }
   break;
  case 16:
   if(currentScreen != null)
   {
    currentScreen.onCommand(keyCode, gameAction, pressed);
   }
   break;
  default:
   // Game actions are checked first and return, so only unmapped presses reach the raw key codes.
   if(pressed)
   {
    switch(gameAction)
    {
     case Canvas.FIRE:
    	handleAction(5);
    	return;
    	case Canvas.UP:
    	prevItem();
    	return;
     case Canvas.DOWN:
    	nextItem();
    	return;
     case Canvas.LEFT:
    	handleAction(0);
    	return;
     case Canvas.RIGHT:
    	handleAction(1);
    	return;
    }

   	switch(keyCode)
    {
     case Canvas.KEY_NUM5:
     // Soft keys -7 and -6 act as select and back.
     case -7:
      handleAction(5);
      break;
     case -6:
     case Canvas.KEY_STAR:
      handleAction(6);
     break;
    }
   }
  }
 }
 
 /**
  * Only a menu state is pushed, so opening from a sub-screen replaces it without history; activate
  * then starts the new sub-screen.
  */
 private void openScreen(Commandable commandable, boolean push)
 {
  if (state != 16 && state != 15 && push == true)
  {
  	this.pushState(this.state, this.cursor);
  }
  
  this.currentScreen = commandable;
  this.state = 16;
  this.activate();
 }
 
 /**
  * Ids are those given to showText, plus 10 for the records screen; choice 6 is the rightChoice
  * the training flows pass. In training, text 5 then choice 6 shows help 9, and choice 6 there
  * opens menu 4. Any case that does not return ends in goBack.
  */
 public final void onItemChosen(Widget widget, int choice)
 {
  switch(widget.id)
  {
  case 5:
   if(choice == 6)
   {
    showText(GameAssets.loadText("hlp"), 9, 5, 6, true);
    return;
   }
   break;
  case 6:
   if(choice == 6)
   {
    this.setState(5);
    return;
   }
   break;
  case 7:
   if(choice == 6)
   {
    this.setState(10);
    return;
   }
   break;
  case 9:
   if(choice != 6)
   {
    this.showText(GameAssets.loadText("trn"), 5, 5, 6, false);
    return;
   }
   
   this.setState(4);
   return;
  case 0:
  case 1:
  case 2:
  case 3:
  case 4:
  case 8:
  case 10:
   break;
  }
  
  goBack();
 }
 
 private void goBack()
 {
  this.menuItems = null;
  // An empty stack falls back to the main menu.
  if(stateStack.size() == 0)
  {
	  state = 0;
	  cursor = 0;
  }
  else
  {
   state = ((Integer)this.stateStack.elementAt(stateStack.size() - 1)).intValue();
   cursor = ((Integer)this.cursorStack.elementAt(cursorStack.size() - 1)).intValue();
   stateStack.removeElementAt(stateStack.size() - 1);
   cursorStack.removeElementAt(cursorStack.size() - 1);
  }
    
   skipUnselectable(true);
   currentScreen = this;
    
   // Returning to the main menu clears both stacks, so history never reaches past it.
   if(state == 0)
   {
    stateStack.removeAllElements();
    cursorStack.removeAllElements();
   }
    
   System.gc();
  }
  
  private void pushState(int state, int cursor)
  {
   this.stateStack.addElement(new Integer(state));
   this.cursorStack.addElement(new Integer(cursor));
  }
  
  /**
   * Runs goBack itself for left (0) and back (6), so callers only need to return.
   */
  private boolean isBackKey(int key)
  {
   switch(key)
   {
   case 0:
   case 6:
    this.goBack();
    return true;
   default:
    return false;
   }
  }
}
