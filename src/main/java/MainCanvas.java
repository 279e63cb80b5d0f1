/*
 * Runs a MIDP game canvas as a state machine: run() loops until gameState becomes -1, each frame
 * turning raw key events into bit masks, calling updateState for the current screen, and
 * repainting through drawState when an update set repaintNeeded. Screens move between each other
 * through changeState, which resets gameSubState to 0 so each screen's update and paint methods
 * redo their first-frame setup. The screens are intro, setup, menu, text pages, settings, and the
 * game itself in state 10, which is driven by a Flags object. Images come either from PNG
 * resources or from slices of one cached byte resource. On exit the settings are written as one
 * record to the RecordStore "spkr101".
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static and shared by the update and paint methods; the instance holds the menu
 * selection, status text, menu panel and slot bank.
 */
public final class MainCanvas extends GameCanvas implements Runnable, CommandListener
{
	/**
	 * Byte length of each cached resource d0 to d3, indexed by the set number passed to
	 * loadBankImage; set 0 is 0x4D1 = 1233 bytes, exactly covered by the four slices updateSetup
	 * cuts from it (0+368, 368+365, 733+250, 983+250).
	 */
	private static final int[] imageSizes = { 0x4D1, 0x1A46, 0x163E, 0x52A };
	/**
	 * Key bit masks from keyToMask: heldKeys is the latest pressed key, prevHeldKeys its value on
	 * the previous frame, justPressed the keys that became held this frame, releasedKeys releases
	 * seen before a frame picked up the press; keyBlockTimer ignores presses while positive and
	 * counts down once per frame.
	 */
	private static int justPressed = 0, heldKeys = 0, prevHeldKeys = 0, releasedKeys = 0, keyBlockTimer = 0;
	/**
	 * Current screen: 1 intro, 2 setup, 3 menu, 5, 6, 7, 9 and 13 text or settings screens, 10
	 * game; -1 ends the run loop.
	 */
	private static int gameState = 1;
	/**
	 * Step within the current screen; changeState resets it to 0 so the screen redoes its
	 * first-frame setup.
	 */
	private static int gameSubState = 0;
	boolean paused = false;
	/**
	 * Set by any update step that changed what is shown; run repaints only when it is true after
	 * updateState.
	 */
	static boolean repaintNeeded = false;
	private static String leftText = null;
	private static String rightText = null;
	private static byte[] imageData;
	/**
	 * Which d-resource imageData holds; -1 means none, forcing the next loadBankImage to read.
	 */
	private static int loadedImageSet = -1;
	public static int bankSlot = 0;
	public static boolean quickCards = false;
	public static boolean enabledFlag = true;
	public static boolean gameSaved = false;
	/**
	 * Values written by writeSettings after the quickCards flag.
	 */
	static boolean progressStored = false;
	static boolean storedTableOpens = false;
	static int storedCreditLines = 0;
	static int storedBalance = 0;
	static int storedChips = 0;
	static int storedLevel = 0;
	static int storedStreak = 0;
	public SlotBank slotBank;
	/**
	 * Game kept across menu visits; null until the first game starts. The menu calls isGameEnded
	 * on it only after gameSaved is true, which updateGame sets only after creating it.
	 */
	private static Flags gameLogic = null;
	int selectedItem = 0;
	int prevSelectedItem = 0;
	/**
	 * Menu item shown when the menu is re-entered; updateGame sets it to 1 after a game ends.
	 */
	int lastChoice = 0;
	static String[] menuItems;
	int subSelection = 0;
	private static int introTimer = 0x0;
	private static int menuTimer = 0x0;
	private static Image logoImage;
	private static Image introImage;
	private static Image leftBadge;
	private static Image rightBadge;
	public static Image tileTop;
	public static Image tileBottom;
	public static Font smallFont;
	public static Font largeFont;
	public TextRenderer menuPanel;
	public static TextRenderer leftPanel;
	public static TextRenderer rightPanel;
	public static String helpLines[];
	public static String noteLines[];
	public static String textLines[];
	public static boolean startFresh = false;
	public static boolean introDone = false;
	private static int visibleLines = 0;
	String statusText = null;
	static int[] scrollSteps;
	/**
	 * Index of the first text line shown, shared by every scrolling screen; each resets it to 0 on
	 * entry.
	 */
	public static int scrollOffset = 0;
	/**
	 * Bottom of the text area: 50 plus as many whole lines of height 3 + largeFont height as fit
	 * in 136 pixels, plus 3.
	 */
	static final int panelBottom;
	static final int panelHeight;
	static final int linesPerPage;

	static 
	{
		menuItems = (new String[] { StringLoader.strings[34], StringLoader.strings[41], StringLoader.strings[9], StringLoader.strings[10], StringLoader.strings[12], StringLoader.strings[13] });
		String optionStrings[] = { StringLoader.strings[14], StringLoader.strings[15], StringLoader.strings[16], StringLoader.strings[17], StringLoader.strings[18] };
		String playStrings[] = { StringLoader.strings[41], StringLoader.strings[34] };
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		leftPanel = null;
		rightPanel = null;
		int indexTable[] = {
			0, 14, 22, 24, 33, 48
		};
		startFresh = false;
		introDone = false;
		visibleLines = 0;
		scrollOffset = 0;
		// With a font height of 14 a line is 17 pixels, 136 / 17 = 8 lines, so panelBottom = 50 +
		// 136 + 3 = 189, panelHeight = 139 and linesPerPage = 139 / 17 = 8.
		panelBottom = 50 + (3 + largeFont.getHeight()) * (136 / (3 + largeFont.getHeight())) + 3;
		panelHeight = panelBottom - 50;
		linesPerPage = panelHeight / (3 + largeFont.getHeight());
	}

	MainCanvas()
	{
		// false keeps key events flowing to keyPressed and keyReleased rather than only to the
		// polled key state.
		super(false);
		setFullScreenMode(true);
		paused = false;
		initGame();
	}

	/**
	 * Called when the canvas leaves the screen; pausing stops sound and makes run skip updates
	 * until resume.
	 */
	protected final void hideNotify()
	{
		pause();
	}

	protected final void showNotify()
	{
		resume();
	}

	/**
	 * Sound restarts only when enabled and outside the intro, setup and game states; the game
	 * screen pauses sound itself in updateGame.
	 */
	public final void resume()
	{
		if(paused)
		{
			paused = false;
			repaintNeeded = true;
		}
		if(SoundManager.isEnabled() && gameState > 2 && gameState != 10)
			SoundManager.resume();
		// syncState makes the menu or the running game redraw fully after coming back.
		MainCanvas.syncState();
	}

	public final void pause()
	{
		if(!paused)
		{
			SoundManager.pause();
			paused = true;
		}
	}

	public static void clearRepaintFlag()
	{
		repaintNeeded = false;
	}

	/**
	 * Maps a key code to one bit; several codes come in a negative and positive form giving the
	 * same bit. The digit keys 1 to 9 (codes 49 to 57) get bits 256 to 65536, e.g. '5' = 53 gives
	 * 256 << 4 = 0x1000; '0', '*' and '#' get the next three bits. Unknown codes give 0.
	 */
	private static int keyToMask(int keyCode)
	{
		switch(keyCode)
		{
		default:
			break;

		case -21:
		case 21:
			return 32;

		case -6:
		case 6:
			return 2;

		case -22:
		case 22:
			return 16;

		case -1:
		case 1:
			return 1;

		case -20:
		case 20:
			return 128;

		case -10:
			return 64;

		case -2:
		case 2:
			return 4;

		case -5:
		case 5:
			return 8;

		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
			return 256 << keyCode - 49;

		case 35:
			return 0x80000;

		case 42:
			return 0x40000;

		case 48:
			return 0x20000;
		}
		return 0;
	}

	/**
	 * Stores only the last key pressed, replacing any earlier bit. If it carries bit 16 or 32 that
	 * was already held last frame, prevHeldKeys is cleared so the next frame sees it as a new
	 * press.
	 */
	protected final void keyPressed(int keyCode)
	{
		if(keyBlockTimer > 0)
			return;
		heldKeys = keyToMask(keyCode);
		if((heldKeys & (0x30 & prevHeldKeys)) != 0)
			prevHeldKeys = justPressed = 0;
	}

	protected final void keyRepeated(int keyCode)
	{
	}

	/**
	 * A key already picked up by a frame is removed from heldKeys; a release that comes before any
	 * frame saw the press leaves the bit set and is remembered in releasedKeys, so paint can clear
	 * it after the press has been handled.
	 */
	protected final void keyReleased(int keyCode)
	{
		if((prevHeldKeys & keyToMask(keyCode)) != 0)
		{
			heldKeys &= ~keyToMask(keyCode);
		} else
		{
			releasedKeys |= keyToMask(keyCode);
		}
	}


	/**
	 * Game loop on its own thread. Per frame it counts down keyBlockTimer, measures delta in ms
	 * since the last frame, then unless paused derives justPressed, updates the current state and
	 * repaints synchronously if asked. When an update sets gameState to -1 the loop ends, settings
	 * are saved and the MIDlet is destroyed.
	 */
	public final void run()
	{
		try{
			gameState = 1;
			gameSubState = 0;
			long lastTime = System.currentTimeMillis();
			long delta = 0L;
			while(gameState != -1) 
			{
				if(keyBlockTimer > 0)
				{
					keyBlockTimer--;
				}
				delta = System.currentTimeMillis() - lastTime;
				lastTime = System.currentTimeMillis();
				if(paused)
				{
					Thread.yield();
				}
				else
				{
					repaintNeeded = false;
					// Example: prev 0 and held 0x1000 give justPressed 0x1000 this frame and 0 on
					// the next while the key stays held.
					justPressed = heldKeys & ~prevHeldKeys;
					prevHeldKeys = heldKeys;
					updateState((int)delta);
					if(repaintNeeded)
					{
						repaintNeeded = false;
						repaint();
						// serviceRepaints waits for paint to finish, so paint never runs alongside
						// the next updateState.
						serviceRepaints();
					}
					Thread.yield();
					try
					{
						long elapsed;
						if((elapsed = System.currentTimeMillis() - lastTime) < 120L)
							Thread.sleep(elapsed);
					}
					catch(Exception exception)
					{
					}
					continue;
				}
			}
			saveParams();
			Thread.yield();
			GMidlet.instance.destroyApp(true);
		}
		catch (Exception ex) 
		{
			System.out.println("RUN gameState=" + gameState + "gameSubState" + gameSubState);
		}
	}

	/**
	 * Splits text into lines narrower than maxWidth pixels, breaking at '\n', at the last space of
	 * a line, or before the overflowing character when the line has no space. maxWidth must be at
	 * least the width of 'W', since the vector capacity divides by maxWidth / that width. Returns
	 * null for null text.
	 */
	public static String[] wrapText(String text, int maxWidth, Font font)
	{
		if(text == null)
			return null;
		Vector vector = new Vector(text.length() / (maxWidth / font.charWidth('W')), 10);
		int lineWidth = 0;
		int lastSpace = 0;
		int lineStart = 0;
		int pos = 0;
		char chars[] = text.toCharArray();
		byte widths[] = new byte[chars.length];
		// Width cache: one 256-entry page per high byte of the character
		byte widthCache[][] = new byte[256][];
		for(int n = 0; n < chars.length; n++)
		{
			char c;
			int low;
			int high;
			byte page[];
			// Widths are measured once per distinct character; a 0 entry means not yet measured,
			// so zero-width characters are measured again each time.
			if((page = widthCache[high = (c = chars[n]) >> 8 & 0xff]) == null)
				page = widthCache[high] = new byte[256];
			if(page[low = c & 0xff] == 0)
			{
				page[low] = (byte)font.charWidth(c);
			}
			widths[n] = page[low];
		}

		while(pos < chars.length) 
		{
			char ch;
			// A newline ends the line without being included; the next line starts after it.
			if((ch = chars[pos]) == '\n')
			{
				vector.addElement(new String(chars, lineStart, pos - lineStart));
				pos++;
				lastSpace = pos;
				lineStart = lastSpace;
				lineWidth = 0;
			}
			else
			{
				if(ch == ' ')
					lastSpace = pos;
				lineWidth += widths[pos];
				if(lineWidth >= maxWidth)
				{
					// A space follows lineStart: the line ends before it and the space is dropped,
					// e.g. "ab cd" overflowing at 'd' gives "ab" and continues with "cd".
					if(lastSpace != lineStart)
					{
						vector.addElement(new String(chars, lineStart, lastSpace - lineStart));
						lastSpace = lineStart = lastSpace + 1;
					}
					else
					{
						// Punctuation is kept on the current line
						if(pos + 1 < chars.length)
						{
							if(chars[pos] == '.')
							{
								pos++;
								continue;
							}
							if(chars[pos] == ',')
							{
								pos++;
								continue;
							}
							if(chars[pos] == '!')
							{
								pos++;
								continue;
							}
							if(chars[pos] == '?')
							{
								pos++;
								continue;
							}
							if(chars[pos] == ')')
							{
								pos++;
								continue;
							}
							if(chars[pos] == ';')
							{
								pos++;
								continue;
							}
							if(chars[pos] == ':')
							{
								pos++;
								continue;
							}
						}
						// No space on the line: cut before the current character, which starts the
						// next line.
						vector.addElement(new String(chars, lineStart, pos - lineStart));
						lastSpace = lineStart = pos;
					}
					// Width restarts as the sum from the new lineStart through pos, so characters
					// already passed count toward the next line.
					lineWidth = 0;
					for(int index = lineStart; index <= pos; index++)
						lineWidth += widths[index];

					pos++;
				}
				else
				{
					pos++;
				}
			}
		}
		// Adds the text after the last break, if any.
		if(lineStart < text.length())
			vector.addElement(new String(chars, lineStart, chars.length - lineStart));
		String lines[];
		lines = new String[vector.size()];
		for(int index = 0; index < lines.length; index++)
			lines[index] = (String)vector.elementAt(index);

		vector.removeAllElements();
		return lines;
	}

	/**
	 * Clips to the 176 x 204 area the whole class draws into. After drawing, a release noted by
	 * keyReleased turns the held keys into justPressed and clears heldKeys.
	 */
	public final void paint(Graphics graphics)
	{
		if(graphics != null)
		{
			graphics.setClip(0, 0, 176, 204);
			graphics.clipRect(0, 0, 176, 204);
			if(!paused)
				drawState(graphics);
		}
		if(releasedKeys != 0)
		{
			justPressed = heldKeys;
			heldKeys = 0;
		}
		releasedKeys = 0;
		Runtime.getRuntime().gc();
	}

	/**
	 * Writes the sound flag and then writeSettings' fields as one record. The store is deleted
	 * first so it reopens empty and the record is added; if the delete failed, record ID 1 is
	 * overwritten instead.
	 */
	private static void saveParams()
	{
		ByteArrayOutputStream byteStream;
		// Record layout: sound enabled, quickCards, progressStored, storedTableOpens (1 byte each),
		// then storedCreditLines, storedBalance, storedChips, storedLevel, storedStreak (4 bytes
		// each), 24 bytes in all.
		DataOutputStream dataStream = new DataOutputStream(byteStream = new ByteArrayOutputStream());
		try
		{
			dataStream.writeBoolean(SoundManager.isEnabled());
			writeSettings(dataStream);
			byte bytes[] = byteStream.toByteArray();
			dataStream.close();
			try
			{
				RecordStore.deleteRecordStore("spkr101");
			}
			catch(Exception exception) { }
			RecordStore store;
			if((store = RecordStore.openRecordStore("spkr101", true)) != null)
			{
				if(store.getNumRecords() > 0)
					store.setRecord(1, bytes, 0, bytes.length);
				else
					store.addRecord(bytes, 0, bytes.length);
				store.closeRecordStore();
			}
		}
		catch(Exception ex)
		{
			System.out.println("E:saveParams" + ex.getMessage());
		}
	}

	private static boolean loadResource(byte data[], String name)
	{
		return loadResourceAt(data, name, 0);
	}

	/**
	 * Reads resource "/name" via String's class, skips skip bytes and fills data until full or the
	 * stream ends. Returns true even after an early end; a missing resource gives a null stream,
	 * the first use throws and false is returned.
	 */
	private static boolean loadResourceAt(byte data[], String name, int skip)
	{
		try
		{
			InputStream inputstream = name.getClass().getResourceAsStream("/" + name);
			for(; skip > 0; skip = (int)(skip - inputstream.skip(skip)))
				;
			int read;
			for(int offset = 0; offset < data.length && (read = inputstream.read(data, offset, data.length - offset)) >= 0; offset += read)
				;
			inputstream.close();
			return true;
		}
		catch(Exception exception1)
		{
			return false;
		}
	}

	/**
	 * Decodes an image from bytes offset to offset + length of resource "d" + num. Only one such
	 * resource is kept in imageData; asking for another set drops it and reads the new one, so
	 * calls for one set are best grouped. Returns null if decoding fails.
	 */
	public static final Image loadBankImage(int offset, int length, int num)
	{
		if(loadedImageSet != num)
		{
			imageData = null;
			imageData = new byte[imageSizes[num]];
			loadResource(imageData, "d" + num);
			loadedImageSet = num;
		}
		try
		{
			System.gc();
			long l = Runtime.getRuntime().freeMemory();
			System.out.println("loadImage2: " + offset + "|" + length + " num=" + num + " free mem=" + l);
			return Image.createImage(imageData, offset, length);
		}
		catch(Exception ex)
		{
			System.out.println("ERR loadImage2: " + offset + "|" + length + " num=" + num);
			return null;
		}
	}

	private static void clearImageCache()
	{
		imageData = null;
		loadedImageSet = -1;
	}

	/**
	 * Drops the byte cache before decoding a PNG resource to leave the most free memory; returns
	 * null on failure.
	 */
	public static Image loadImage(String path)
	{
		try
		{
			clearImageCache();
			System.gc();
			long l = Runtime.getRuntime().freeMemory();
			System.out.println("loadImage:<" + path + "> free mem=" + l);
			Image image = Image.createImage("/" + path);
			long l1 = Runtime.getRuntime().freeMemory();
			System.out.println("2 loadImage:<" + path + "> free mem=" + l1);
			return image;
		}
		catch(Exception ex)
		{
			System.out.println("ERR loadImage:" + path + "|" + ex.getMessage());
			return null;
		}
	}

	public final void commandAction(Command command, Displayable displayable)
	{
	}

	private final void initGame()
	{
		logoImage = null;
		slotBank = new SlotBank();
		menuPanel = new TextRenderer();
		visibleLines = linesPerPage;
	}

	/**
	 * Rebuilds both soft-label renderers; a null label hides that corner in paintSidePanels.
	 */
	public static void setLabels(String right, String left)
	{
		leftText = left;
		rightText = right;
		rightPanel = null;
		leftPanel = null;
		leftPanel = new TextRenderer(leftText, 2);
		rightPanel = new TextRenderer(rightText, 2);
		repaintNeeded = true;
	}

	private static void changeState(int newState, String rightLabel, String leftLabel)
	{
		// Leaving the game screen resumes sound and reloads the intro image that the game
		// screen dropped.
		if(gameState == 10 && gameLogic != null)
		{
			SoundManager.resume();
			if(introImage == null)
				introImage = loadImage("intro.png");
		}
		// Entering the game from the menu drops the intro image to free memory.
		if(gameState == 3 && newState == 10)
		{
			introImage = null;
			System.gc();
		}
		gameState = newState;
		gameSubState = 0;
		repaintNeeded = true;
		setLabels(rightLabel, leftLabel);
	}

	/**
	 * Dispatches one frame to the current screen's update. An exception is logged and that frame
	 * is skipped, leaving the state as it was.
	 */
	private final void updateState(int delta)
	{
		try{
			switch(gameState)
			{	
			case 1:
				updateIntro(delta);
				break;

			case 2:
				updateSetup(delta);
				break;
			
			case 13:
				updateCredits();
				break;
			case 3:
				updateSelect();
				break;

			case 5:
				updateAbout();
				break;
				
			case 6:
				updateNotes();
				break;

			case 7:
				updateSettings();
				break;
				
			case 9:
				updateHelp();
				break;

			case 10:
				updateGame(delta);
				break;

			default:
				break;
			}
		}
		catch (Exception ex) 
		{
			System.out.println("gameState=" + gameState + "gameSubState" + gameSubState);
		}
			
	}

	/**
	 * Substate 0 loads images, 1 shows the logo for 1000 ms, 2 repaints, 3 waits for a key: bits
	 * 0x1090 ('5', 16 or 128) set introDone, which setup uses to switch sound on, and bit 32
	 * clears it; both move to setup.
	 */
	private static void updateIntro(int delta)
	{
		switch(gameSubState)
		{
		default:
			break;

		case 0:
			introImage = loadImage("intro.png");
			logoImage = loadImage("logo.png");
			introTimer = 1000;
			repaintNeeded = true;
			gameSubState++;
			return;

		case 1:
			if((introTimer -= delta) <= 0)
				gameSubState++;
			break;

		case 2:
			repaintNeeded = true;
			gameSubState++;
			return;

		case 3:
			if((justPressed & 0x1090) != 0)
			{
				changeState(2, null, null);
				introDone = true;
			}
			if((justPressed & 0x20) != 0)
			{
				changeState(2, null, null);
				introDone = false;
			}
			break;
		}
	}

	/**
	 * Loads four slices of set 0, shows statusText for 1000 ms, initialises sound according to
	 * introDone, then enters the menu. menuTimer starts at 0, so substate 3 proceeds on its first
	 * frame.
	 */
	private final void updateSetup(int delta)
	{
		switch(gameSubState)
		{
		default:
			break;

		case 0:
			introTimer = 1000;
			tileTop = loadBankImage(983, 250, 0);
			tileBottom = loadBankImage(733, 250, 0);
			leftBadge = loadBankImage(368, 365, 0);
			rightBadge = loadBankImage(0, 368, 0);
			statusText = StringLoader.strings[22];
			repaintNeeded = true;
			gameSubState++;
			return;

		case 1:
			if((introTimer -= delta) > 0)
			{
				break;
			}
			gameSubState++;
			break;

		case 2:
			SoundManager.init();
			if(introDone)
				SoundManager.enable();
			else
				SoundManager.disable();
			gameSubState++;
			return;

		case 3:
			menuTimer -= delta;
			if(menuTimer <= 0)
			{
				introImage = loadImage("intro.png");
				logoImage = loadImage("intro.png");
				SoundManager.play(0);
				statusText = null;
				changeState(3, null, null);
				menuPanel.setText(menuItems[selectedItem], 0);
				repaintNeeded = true;
				break;
			}
			break;
		}
	}

	/**
	 * Menu of menuItems shown one at a time in menuPanel. Item 1 is skipped unless a game was
	 * saved and has not ended. Keys 0x804 ('4' or 4) move back and 0x2008 ('6' or 8) forward, both
	 * wrapping; 0x1090 confirms.
	 */
	private final void updateSelect()
	{
		switch(gameSubState)
		{
		default:
			break;

		case 0:
			menuTimer = 0;
			selectedItem = lastChoice;
			prevSelectedItem = selectedItem;
			if(selectedItem == 1 && (!gameSaved || MainCanvas.gameLogic.isGameEnded()))
				selectedItem = 0;
			menuPanel.setText(menuItems[selectedItem], 0);
			repaintNeeded = true;
			gameSubState++;
			return;

		// The first frame falls through to key handling while moving to substate 2, which
		// paintSelect draws without the background.
		case 1:
			gameSubState++;
			break;
		}
		if(prevSelectedItem != selectedItem)
		{
			prevSelectedItem = selectedItem;
			repaintNeeded = true;
		}
		if((justPressed & 0x804) != 0)
		{
			prevSelectedItem = selectedItem;
			menuTimer = 0;
			// Example: from item 2 back to 1 with no saved game, the check moves on to 0; from 0
			// back wraps to the last item.
			if(--selectedItem < 0)
				selectedItem = menuItems.length - 1;
			if(selectedItem == 1 && (!gameSaved || MainCanvas.gameLogic.isGameEnded()))
				selectedItem--;
			menuPanel.setText(menuItems[selectedItem], 0);
			repaintNeeded = true;
		}
		else
		if((justPressed & 0x2008) != 0)
		{
			prevSelectedItem = selectedItem;
			menuTimer = 0;
			if(++selectedItem >= menuItems.length)
				selectedItem = 0;
			// Forward from 0 to 1 without a saved game moves on to 2.
			if(selectedItem == 1 && (!gameSaved || MainCanvas.gameLogic.isGameEnded()))
				selectedItem++;
			menuPanel.setText(menuItems[selectedItem], 0);
			repaintNeeded = true;
		}
		else
		if((justPressed & 0x1090) != 0)
		{
			lastChoice = selectedItem;
			switch(selectedItem)
			{
			// With a game in memory or saved, item 0 first shows state 13, whose confirm starts a
			// new game; otherwise it starts one directly. startFresh false makes updateGame build
			// a new Flags.
			case 0:
				if(MainCanvas.gameLogic != null || gameSaved)
				{
					changeState(13, StringLoader.strings[6], StringLoader.strings[7]);
					menuPanel.setText(StringLoader.strings[40], 0);
				} else
				{
					startFresh = false;
					changeState(10, null, null);
				}
				break;

			case 1:
				// startFresh true lets updateGame continue the existing game.
				startFresh = true;
				changeState(10, null, null);
				break;
				
			case 2:
				changeState(5, null, StringLoader.strings[4]);
				menuPanel.setText(menuItems[selectedItem], 0);
				break;

			case 3:
				changeState(7, null, null);
				menuPanel.setText(menuItems[selectedItem], 0);
				break;

			case 4:
				changeState(6, null, StringLoader.strings[4]);
				menuPanel.setText(menuItems[selectedItem], 0);
				break;

			// State 9 is the screen whose confirm sets state -1 and ends the application.
			case 5:
				changeState(9, StringLoader.strings[6], StringLoader.strings[7]);
				menuPanel.setText(menuItems[selectedItem], 0);
				break;
			}
			repaintNeeded = true;
		}
	}

	/**
	 * Wraps strings[19] into page-scrolled lines. Confirm (0x1090) frees images and sets state -1,
	 * ending run; bit 32 returns to the menu.
	 */
	private final void updateHelp()
	{
		if(gameSubState == 0)
		{
			gameSubState++;
			scrollOffset = 0;
			textLines = wrapText(StringLoader.strings[19], 150, MainCanvas.largeFont);
			setLabels(StringLoader.strings[6], StringLoader.strings[7]);
			return;
		}
		scrollByStep(textLines, linesPerPage);
		if((justPressed & 0x1090) != 0)
		{
			textLines = null;
			releaseImages();
			changeState(-1, null, null);
		}
		if((justPressed & 0x20) != 0)
		{
			textLines = null;
			changeState(3, null, null);
		}
	}

	/**
	 * Shows strings[39]; confirming starts a new game with startFresh false, and bit 32 returns to
	 * the menu.
	 */
	private static void updateCredits()
	{
		if(gameSubState == 0)
		{
			gameSubState++;
			scrollOffset = 0;
			textLines = wrapText(StringLoader.strings[39], 150, MainCanvas.largeFont);
			setLabels(StringLoader.strings[6], StringLoader.strings[7]);
			return;
		}
		scrollByStep(textLines, linesPerPage);
		if((justPressed & 0x1090) != 0)
		{
			textLines = null;
			startFresh = false;
			changeState(10, null, null);
		}
		if((justPressed & 0x20) != 0)
		{
			textLines = null;
			changeState(3, null, null);
		}
	}

	/**
	 * Drops images and the menu panel before exit, so the menu cannot be painted afterwards.
	 */
	private final void releaseImages()
	{
		introImage = null;
		leftBadge = null;
		rightBadge = null;
		menuPanel = null;
	}

	/**
	 * Wraps strings[20]; scrolls by line when scrollSteps is set, otherwise by page. Bit 32
	 * returns to the menu.
	 */
	private static void updateAbout()
	{
		if(gameSubState == 0)
		{
			helpLines = wrapText(StringLoader.strings[20], 150, MainCanvas.largeFont);
			gameSubState++;
			scrollOffset = 0;
			repaintNeeded = true;
			return;
		}
		scrollByIndex(helpLines, scrollSteps);
		if((justPressed & 0x20) != 0)
		{
			helpLines = null;
			scrollSteps = null;
			changeState(3, null, null);
		}
	}

	/**
	 * Wraps strings[21] at 180 pixels and appends GMidlet.version to its second line.
	 */
	private static void updateNotes()
	{
		if(gameSubState == 0)
		{
			noteLines = wrapText(StringLoader.strings[21], 180, largeFont);
			if(noteLines != null && noteLines[1] != null)
				noteLines[1] = noteLines[1] + GMidlet.version;
			repaintNeeded = true;
			scrollOffset = 0;
			gameSubState++;
			return;
		}
		scrollByStep(noteLines, linesPerPage);
		if((justPressed & 0x20) != 0)
		{
			noteLines = null;
			changeState(3, null, null);
		}
	}

	/**
	 * Two rows: 0 toggles sound and plays sound 0 if it was turned on, 1 toggles quickCards. Keys
	 * 0x201 ('2' or 1) and 0x8002 ('8' or 2) move the selection, wrapping between the two rows.
	 */
	private final void updateSettings()
	{
		if(gameSubState == 0)
		{
			subSelection = 0;
			gameSubState = 1;
			setLabels(StringLoader.strings[5], StringLoader.strings[4]);
			repaintNeeded = true;
			return;
		}
		if((justPressed & 0x201) != 0)
		{
			if(--subSelection < 0)
				subSelection = 1;
			repaintNeeded = true;
			return;
		}
		if((justPressed & 0x8002) != 0)
		{
			if(++subSelection >= 2)
				subSelection = 0;
			repaintNeeded = true;
			return;
		}
		if((justPressed & 0x1090) != 0)
		{
			switch(subSelection)
			{
			default:
				break;

			case 0:
				if(SoundManager.isEnabled())
					SoundManager.disable();
				else
					SoundManager.enable();
				if(SoundManager.isEnabled())
					SoundManager.play(0);
				break;

			case 1:
				quickCards = !quickCards;
				break;
			}
			repaintNeeded = true;
		}
		if((justPressed & 0x20) != 0)
			changeState(3, null, null);
	}

	/**
	 * Substate 0 pauses sound and drops menu images, 1 creates or resumes the Flags game, 2 and
	 * later run it each frame.
	 */
	private final void updateGame(int delta)
	{
		if(gameSubState == 0)
		{
			repaintNeeded = true;
			SoundManager.pause();
			logoImage = null;
			introImage = null;
			setLabels(null, null);
			gameSubState++;
		} else
		if(gameSubState == 1)
		{
			setLabels(null, StringLoader.strings[30]);
			gameSubState++;
			// startFresh true keeps the current game when possible. isGameEnded rebuilds it,
			// releasing the old one first so both are not alive together. false always builds a
			// new one.
			if(startFresh)
			{
				if(gameLogic == null)
					gameLogic = new Flags(this);
				else
				if(gameLogic.isGameEnded())
				{
					startFresh = false;
					gameLogic = null;
					System.gc();
					gameLogic = new Flags(this);
				} else
				{
					startFresh = false;
					SoundManager.enable();
					gameLogic.resetCounters();
					gameLogic.screenState = 1;
				}
			} else
			{
				gameLogic = null;
				gameLogic = new Flags(this);
			}
			repaintNeeded = true;
		} else
		{
			// Stays on this screen while runTick returns true; returning false ends the game and
			// goes back to the menu on item 1.
			if(gameLogic.runTick(justPressed, delta))
				return;
			// On game end, progress is exported and gameSaved is set if the game reports saved
			// state. The menu reopens on item 1, which updateSelect replaces by 0 when it cannot
			// be chosen.
			gameLogic.exportProgress();
			if(gameLogic.hasSavedState())
			{
				gameSaved = true;
			}
			lastChoice = 1;
			changeState(3, null, null);
		}
	}

	/**
	 * Moves scrollOffset a whole page; nothing happens when all lines fit on the first page.
	 * Example: with 20 lines and step 8, down goes 0, 8, 16 and stops because 16 + 8 is not below
	 * 20; up from 16 goes 8, 0.
	 */
	private static void scrollByStep(String lines[], int step)
	{
		if(lines == null)
			return;
		if(scrollOffset == 0 && step >= lines.length)
			return;
		if((justPressed & 0x201) != 0)
		{
			if((scrollOffset -= step) < 0)
			{
				scrollOffset = 0;
				return;
			}
			repaintNeeded = true;
			return;
		}
		if((justPressed & 0x8002) != 0)
			if(scrollOffset + step < lines.length)
			{
				scrollOffset += step;
				repaintNeeded = true;
			}
	}

	/**
	 * Moves one line at a time; indexes only sets the downward limit of indexes.length - 2.
	 */
	private static void scrollByIndex(String strings[], int indexes[])
	{
		if(strings == null)
			return;
		if(indexes == null)
		{
			scrollByStep(strings, linesPerPage);
			return;
		}
		if((justPressed & 0x201) != 0)
		{
			scrollOffset--;
			if(scrollOffset < 0)
				scrollOffset = 0;
			repaintNeeded = true;
		}
		if((justPressed & 0x8002) != 0)
		{
			if(scrollOffset < indexes.length - 2)
				scrollOffset++;
			repaintNeeded = true;
		}
	}

	/**
	 * Draws up to visible lines from scrollOffset in smallFont, one per 3 + largeFont height
	 * pixels, matching the page size computed in the static block.
	 */
	private static void drawLines(Graphics graphics, String strings[], int x, int offsetY, int anchor, int visible)
	{
		int j = 0;
		graphics.setFont(smallFont);
		graphics.setClip(0, 0, 176, 204);
		for(int k = scrollOffset; k < strings.length && j < visible; k++)
		{
			graphics.drawString(strings[k], x, offsetY, anchor);
			offsetY += 3 + largeFont.getHeight();
			j++;
		}

		if(scrollOffset == 0 && scrollOffset + visible >= strings.length)
			return;
		graphics.setClip(0, 0, 176, 204);
	}

	/**
	 * Paints the current screen and then the soft labels over it; exceptions are logged so a
	 * failed paint does not stop the loop.
	 */
	private final void drawState(Graphics graphics)
	{
		try{
			if(gameState < 0)
				return;
			switch(gameState)
			{
			case 1:
				paintIntro(graphics);
				break;

			case 2:
				paintSetup(graphics);
				break;

			case 5:
				paintAbout(graphics);
				break;

			case 3:
				paintSelect(graphics);
				break;
			case 10:
				paintGame(graphics);
				break;
			case 6:
				paintNotes(graphics);
				break;

			case 7:
				paintSettings(graphics);
				break;

			case 9:
				paintTextScreen(graphics);
				break;
			case 13:
				paintEndScreen(graphics);
				break;

			}
			MainCanvas.paintSidePanels(graphics);
		}
		catch (Exception ex) 
		{
			System.out.println("gameState=" + gameState + "gameSubState" + gameSubState);
		}
	}

	/**
	 * Substate 1 centers the logo (anchor 3 = HCENTER | VCENTER) on white. Substate 3 draws a
	 * centered prompt and two corner labels (36 = BOTTOM | LEFT, 40 = BOTTOM | RIGHT); other
	 * substates draw nothing.
	 */
	private static void paintIntro(Graphics graphics)
	{
		switch(gameSubState)
		{
		case 1:
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 176, 204);
			if(logoImage != null)
				graphics.drawImage(logoImage, 88, 102, 3);
			break;

			case 3:
				int old = graphics.getColor();
		
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 176, 204);
				graphics.setColor(0);
				graphics.setFont(largeFont);
				graphics.drawString(StringLoader.strings[234], 88, 102, 65);
				graphics.drawString(StringLoader.strings[7], 1, 204, 36);
				graphics.drawString(StringLoader.strings[6], 176, 204, 40);
				graphics.setColor(old);
				break;
		}
	}

	private final void paintSetup(Graphics graphics)
	{
		drawBackground(graphics, true);
		
		if(statusText != null)
		{
			Font f = graphics.getFont();
			graphics.setFont(largeFont);

			graphics.drawString(statusText, 88, 190, 33);
			graphics.setFont(f);
		}
	}

	/**
	 * Clears to white and, when flag is set, draws introImage centered horizontally from y 20; the
	 * previous colour is restored.
	 */
	private static void drawBackground(Graphics graphics, boolean flag)
	{
		int old = graphics.getColor();
		graphics.setClip(0, 0, 176, 204);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 176, 204);
		if(flag && introImage != null)
			graphics.drawImage(introImage, 88, 20, 17);
		graphics.setColor(old);
	}

	/**
	 * Up and down scroll markers at the top (y 50) and bottom (panelBottom) of the text area.
	 */
	private final void drawScrollUp(Graphics graphics)
	{
		TextRenderer.drawChunk(graphics, 3, 88, 50, 33);
	}

	private final void drawScrollDown(Graphics graphics)
	{
		TextRenderer.drawChunk(graphics, 4, 88, panelBottom, 17);
	}


	/**
	 * Substate 0 draws nothing, substate 1 redraws the background and the panel, and substate 2
	 * redraws only the panel strip.
	 */
	private final void paintSelect(Graphics graphics)
	{
		switch(gameSubState)
		{
		default:
			break;

		case 0: 
			return;

		case 1: 
			drawBackground(graphics, true);
			// fall through to draw the selection panel

		case 2: 
			paintSelectPanel(graphics);
			break;
		}
	}

	private final void paintSelectPanel(Graphics graphics)
	{
		// The panel starts at (224 + introImage height - 8) / 2, e.g. 158 for a 100-pixel image,
		// and covers the rest of the screen; introImage must be loaded.
		int top = (224 + introImage.getHeight() - 8) / 2;
		graphics.setClip(0, top, 176, 204 - top);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, top, 176, 204 - top);
		menuPanel.draw(graphics, 88, top, 17);
		// Markers 1 and 2 sit 4 and 5 pixels outside the centered item text, anchored TOP | RIGHT
		// (24) and TOP | LEFT (20).
		TextRenderer.drawChunk(graphics, 1, (88 - menuPanel.getWidth() / 2) - 4, top, 24);
		TextRenderer.drawChunk(graphics, 2, 88 + menuPanel.getWidth() / 2 + 5, top, 20);
	}

	/**
	 * Substates 0 and 1 show the loading text; from 2 on Flags paints the screen.
	 */
	private static void paintGame(Graphics graphics)
	{
		switch(gameSubState)
		{
		default:
			break;

		case 0:
		case 1:
			int h = largeFont.getHeight();
			graphics.setClip(0, 0, 176, 204);
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 176, 204);
			graphics.setColor(0);
			graphics.setFont(largeFont);

			graphics.drawString(StringLoader.strings[22], 88, 190, 33);
			break;

		case 2: 
			if(gameLogic != null)
				gameLogic.paintScreen(graphics);
			break;
		}
	}

	/**
	 * Repeats tileTop along the top edge or tileBottom along the bottom edge. 176 / width tiles
	 * plus one cover any remainder, e.g. width 40 gives 5 tiles at x 0 to 160. tileTop's width
	 * sets the count in both cases.
	 */
	public static void drawTiles(Graphics graphics, int which)
	{
		int cnt = 176 / tileTop.getWidth();
		for(int n = 0; n <= cnt; n++)
			if(which == 0)
				graphics.drawImage(tileTop, n * tileTop.getWidth(), 0, 20);
			else
				graphics.drawImage(tileBottom, n * tileBottom.getWidth(), 204, 36);
	}

	/**
	 * Layout shared by text screens: white background, tile strips, heading from menuPanel at y
	 * 24, text from y 53, and scroll markers when text lies above or below the page.
	 */
	private final void paintAbout(Graphics graphics)
	{
		if(gameSubState == 0)
			return;
		drawBackground(graphics, false);
		MainCanvas.drawTiles(graphics, 0);
		MainCanvas.drawTiles(graphics, 1);
		int c = graphics.getColor();
		graphics.setColor(0, 0, 0);
		menuPanel.draw(graphics, 88, 24, 17);
		if(helpLines != null)
			drawLines(graphics, MainCanvas.helpLines, 88, 53, 17, visibleLines);
		graphics.setColor(c);
		if(scrollOffset > 0)
			drawScrollUp(graphics);
		if(scrollOffset + linesPerPage < MainCanvas.helpLines.length)
			drawScrollDown(graphics);
	}

	private final void paintNotes(Graphics graphics)
	{
		if(gameSubState == 0)
			return;
		drawBackground(graphics, false);
		MainCanvas.drawTiles(graphics, 0);
		MainCanvas.drawTiles(graphics, 1);
		int c = graphics.getColor();
		graphics.setColor(0, 0, 0);
		menuPanel.draw(graphics, 88, 24, 17);
		if(noteLines != null)
		{
			drawLines(graphics, noteLines, 88, 53, 17, visibleLines);
			if(scrollOffset > 0)
				drawScrollUp(graphics);
			if(scrollOffset + linesPerPage < noteLines.length)
				drawScrollDown(graphics);
		}
		graphics.setColor(c);
	}

	private final void paintSettings(Graphics graphics)
	{
		if(gameSubState == 0)
			return;
		drawBackground(graphics, false);
		MainCanvas.drawTiles(graphics, 0);
		MainCanvas.drawTiles(graphics, 1);
		int color = graphics.getColor();
		graphics.setFont(largeFont);
		graphics.setColor(0, 0, 0);
		// Row height is the font height but at least 25; rows sit at 3 and 5 row heights, y 75 and
		// 125 with a 14-pixel font. The selected row is red.
		int h = largeFont.getHeight() <= 25 ? 25 : largeFont.getHeight();
		int yHalf = 3 * h;
		int yc = 5 * h;
		menuPanel.draw(graphics, 88, 24, 17);
		int sc = 0;
		if(subSelection == 0)
			sc = 0xff0000;
		if(SoundManager.isEnabled())
			MainCanvas.drawOutlinedText(graphics, MainCanvas.largeFont, StringLoader.strings[14], 88, yHalf, 17, sc, 0x808080);
		else
			MainCanvas.drawOutlinedText(graphics, MainCanvas.largeFont, StringLoader.strings[15], 88, yHalf, 17, sc, 0x808080);
		if(subSelection == 1)
			sc = 0xff0000;
		else
			sc = 0;
		if(quickCards)
			MainCanvas.drawOutlinedText(graphics, MainCanvas.largeFont, StringLoader.strings[16], 88, yc, 17, sc, 0x808080);
		else
			MainCanvas.drawOutlinedText(graphics, MainCanvas.largeFont, StringLoader.strings[17], 88, yc, 17, sc, 0x808080);
		graphics.setColor(color);
	}

	private final void paintTextScreen(Graphics graphics)
	{
		if(gameSubState == 0)
			return;
		drawBackground(graphics, false);
		MainCanvas.drawTiles(graphics, 0);
		MainCanvas.drawTiles(graphics, 1);
		int c = graphics.getColor();
		graphics.setColor(0, 0, 0);
		menuPanel.draw(graphics, 88, 24, 17);
		if(MainCanvas.textLines != null)
		{
			// Text starts at 102 - font height - 3, just above the screen middle, with
			// linesPerPage lines.
			int halfH = 102 - largeFont.getHeight() - 3;
			drawLines(graphics, textLines, 88, halfH, 17, linesPerPage);
			if(scrollOffset > 0)
				drawScrollUp(graphics);
			if(scrollOffset + linesPerPage < MainCanvas.textLines.length)
				drawScrollDown(graphics);
		}
		graphics.setColor(c);
	}

	private final void paintEndScreen(Graphics graphics)
	{
		if(gameSubState == 0)
			return;
		drawBackground(graphics, false);
		MainCanvas.drawTiles(graphics, 0);
		MainCanvas.drawTiles(graphics, 1);
		int c = graphics.getColor();
		graphics.setColor(0, 0, 0);
		menuPanel.draw(graphics, 88, 24, 17);
		if(MainCanvas.textLines != null)
		{
			int halfH = 102 - largeFont.getHeight() - 3;
			drawLines(graphics, textLines, 88, halfH, 17, linesPerPage);
			if(scrollOffset > 0)
				drawScrollUp(graphics);
			if(scrollOffset + linesPerPage < MainCanvas.textLines.length)
				drawScrollDown(graphics);
		}
		graphics.setColor(c);
	}

	/**
	 * Draws each non-null soft label with its badge in its bottom corner; nothing is drawn while
	 * gameSubState is 0.
	 */
	private static void paintSidePanels(Graphics graphics)
	{
		int old = graphics.getColor();
		graphics.setColor(0, 0, 0);
		if(gameSubState == 0)
			return;
		if(leftText != null)
		{
			graphics.drawImage(leftBadge, 3, 202, 36);
			leftPanel.draw(graphics, 27, 198, 33);
		}
		if(rightText != null)
		{
			graphics.drawImage(rightBadge, 173, 202, 40);
			rightPanel.draw(graphics, 149, 198, 33);
		}
		graphics.setColor(old);
	}

	/**
	 * On resume the menu restarts at substate 0 so it redraws its background, and a running game
	 * is told to repaint.
	 */
	private static void syncState()
	{
		if(gameState == 3)
			gameSubState = 0;
		if(gameState == 10 && gameLogic != null)
			gameLogic.repaintNeeded = true;
	}

	public static int getVersion()
	{
		return 1;
	}

	/**
	 * Draws text in textColor over four copies shifted one pixel diagonally in outlineColor. The
	 * anchor is first turned into TOP | LEFT: 8 (RIGHT) subtracts the width, 1 (HCENTER) half of
	 * it, 0x20 (BOTTOM) the font height. Example: anchor 17 at x 88 with 60-pixel text draws from
	 * x 58.
	 */
	public static void drawOutlinedText(Graphics g, Font font, String text, int x, int y, int anchor, int textColor, int outlineColor)
	{
		if(text == null)
			return;
		g.setFont(font);
		if((anchor & 8) != 0)
			x -= font.stringWidth(text);
		if((anchor & 1) != 0)
			x -= font.stringWidth(text) / 2;
		if((anchor & 0x20) != 0)
			y -= font.getHeight();
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y - 1, 20);
		g.drawString(text, x + 1, y + 1, 20);
		g.drawString(text, x + 1, y - 1, 20);
		g.drawString(text, x - 1, y + 1, 20);
		g.setColor(textColor);
		g.drawString(text, x, y, 20);
	}

	/**
	 * The order of these writes fixes the byte layout of the saved record after the sound flag.
	 */
	private static void writeSettings (DataOutputStream d) throws IOException 
	{
		d.writeBoolean(quickCards);
		d.writeBoolean(progressStored);
		d.writeBoolean(storedTableOpens);
		d.writeInt(storedCreditLines);
		d.writeInt(storedBalance);
		d.writeInt(storedChips);
		d.writeInt(storedLevel);
		d.writeInt(storedStreak);
	}
}
