/*
 * Runs a MIDP game's screens as a state machine on one full-screen canvas, from the sound prompt
 * through the splash, title, menu, character select, versus, loading and fight screens. Each paint
 * call looks at `state`, queues sprites, text and rectangles into DrawCommands with a z-order,
 * then sorts that queue and draws it in one pass. Key events set or clear bits in a held-keys mask
 * and are handled according to the current state. Most state changes go through setState, which
 * also resets the shared counters `frame`, `charOffset`, `phase` and `subMode`. `frame` is one of
 * these shared counters: an animation tick on timed screens, but a cursor or page index on menu
 * screens.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
{
	/**
	 * Logical screen size in pixels; the layout offsets below are measured from these edges.
	 */
	public static final int SCREEN_WIDTH=240,SCREEN_HEIGHT=320;
	protected static final Font FONT_SMALL;

	protected static final Font FONT_MEDIUM;

	protected static final Font FONT_LARGE;

	static
	{
		// Face 0 and style 0 are the system face and plain style in MIDP, and sizes 8, 0 and 16
		// are Font's small, medium and large sizes.
		FONT_SMALL=Font.getFont(0,0,8);
		FONT_MEDIUM=Font.getFont(0,0,0);
		FONT_LARGE=Font.getFont(0,0,16);

	}

	/**
	 * keyPressed compares raw key codes against these values directly, with no game-action
	 * mapping, so navigation and soft keys are matched by these negative codes.
	 */
	public static final int KEY_UP =-1;
	public static final int KEY_DOWN =-2;
	public static final int KEY_LEFT =-3;
	public static final int KEY_RIGHT =-4;
	public static final int KEY_SOFT_LEFT =-6;
	public static final int KEY_SOFT_RIGHT =-7;
	public static final int KEY_FIRE =-5;

	public static final int KEY_RIGHT_ALT =-4;

	/**
	 * Digit and symbol keys are their character values, so KEY_0 is 48, which matches the standard
	 * MIDP numeric key codes.
	 */
	public static final byte KEY_0 ='0';
	public static final byte KEY_1 ='1';
	public static final byte KEY_2 ='2';
	public static final byte KEY_3 ='3';
	public static final byte KEY_4 ='4';
	public static final byte KEY_5 ='5';
	public static final byte KEY_6 ='6';
	public static final byte KEY_7 ='7';
	public static final byte KEY_8 ='8';
	public static final byte KEY_9 ='9';
	public static final byte KEY_STAR ='*';
	public static final byte KEY_POUND ='#';

	/**
	 * Negative states form the splash sequence. paint and keyPressed both switch on these values.
	 */
	protected static final byte
		STATE_SPLASH_DELAY =-3,
		STATE_SPLASH_FADE =-2,
		STATE_SPLASH_END =-1,

		STATE_TITLE =0,
		STATE_LOADING =1,
		STATE_MENU =2,
		STATE_OPTIONS =3,
		STATE_SETTINGS =4,
		STATE_PAGE_LIST =5,
		STATE_FIGHT =7,
		STATE_PAUSE =9,
		STATE_SELECT =12,
		STATE_VERSUS =13,
		STATE_TEXT_SCROLL =14,
		STATE_HELP =15
		;

	protected static final byte
		STATE_FIGHT_MENU=16,
		STATE_SELECT_PICK=19,
		STATE_WIPE=20,
		STATE_PROGRESS=21,
		STATE_SOUND_PROMPT =24,
		STATE_WIN_SCREEN =25,
		STATE_LOSE_SCREEN =26;

	/**
	 * `previousState` is the state that setState last left. Settings and the page list return to
	 * it, and Settings shows its speed row only when it is STATE_MENU.
	 */
	static byte state;
	static byte previousState;
	/**
	 * Reset to 0 by every setState. It counts paint ticks on animated screens, but holds the
	 * highlighted item on the menu (0..6) and fight menu (0..3), and the page index on the page
	 * list.
	 */
	static int frame;
	static byte mode;
	/**
	 * Index of the opponent, copied from picks[1] before the versus screen.
	 */
	static int selectedIndex;
	/**
	 * Menu item 0, 1 or 2 that opened the select board: 0 takes the opponent from a fixed
	 * sequence, 1 takes two manual picks, and MODE_PRACTICE draws a random opponent.
	 */
	static byte selectionMode;

	/**
	 * Fight screen object. It is updated and painted in fight-related states and supplies
	 * progressGrid, speed, random and saving and loading of progress.
	 */
	CombatScreen combat;

	static SoundPlayer soundPlayer;

	/**
	 * Set by the constructor so static code can reach the one canvas.
	 */
	static GameCanvas instance;

	byte pendingAction;

	byte pendingValue;

	boolean repaintNeeded;

	/**
	 * Highlighted slot 0..4 on the select board.
	 */
	static int cursorIndex;

	/**
	 * Slide-in step 0..3 of the highlighted character's art. It is reset on each cursor move, so
	 * the slide restarts.
	 */
	static int charOffset;

	/**
	 * Paint ticks left, in two-pick mode, between the second pick and the switch to the versus
	 * screen.
	 */
	static int countdown;

	/**
	 * Slot of the first manual pick, or -1 while none is chosen.
	 */
	static int firstPick;

	/**
	 * Slot of the second manual pick, or -1 while none is chosen. Once it is set, further fire
	 * presses are ignored.
	 */
	static int secondPick;

	/**
	 * Horizontal offset of the title art. drawIntro slides it left to -10, and drawMenu reuses the
	 * final value.
	 */
	int offsetX;

	int offsetY=40;

	/**
	 * Rows handed to addSpriteShorts for sprite 27. Rows 0 and 1 alternate every other frame, and
	 * rows 2 and 3 appear during intro frames 34 and 33.
	 */
	static short[][] iconSprites;

	static int subMode;

	static final String[] pageTitles;

	final int itemsPerPage;

	/**
	 * Recomputed on each page-list paint. keyPressed clamps page moves against the last computed
	 * value.
	 */
	private int pageCount;

	private static final String[] helpLines;

	static byte phase;

	/**
	 * Opponent order chosen by loadSequence; `sequenceIndex` is the next entry appendPick will
	 * take.
	 */
	byte[] sequence;

	int sequenceIndex;

	/**
	 * Two entries, the player's slot then the opponent's slot. drawVersus indexes its portrait
	 * table with both, so they must be set before entering STATE_VERSUS.
	 */
	byte[] picks;

	static final byte STATE_ENDING=8;

	static final byte MODE_PRACTICE=2;

	/**
	 * Typewriter text. The visible window runs from textStart to textEnd and covers at most 16
	 * characters.
	 */
	static String text;

	static int textStart,textEnd,textSpeed;

	public boolean soundEnabled;

	/**
	 * Set when the fight should drop back into the pause screen after its next frame; the pause
	 * screen's paint clears it.
	 */
	boolean pausePending;

	/**
	 * Bitmask of keys currently held, one bit per key from keyToMask.
	 */
	static int flags;

	static 
	{
		soundPlayer=new SoundPlayer();
		// The game opens on the sound prompt; the first accepted key there sets
		// SoundPlayer.enabled and starts the splash screens.
		state=STATE_SOUND_PROMPT;
		previousState=STATE_SOUND_PROMPT;
		selectedIndex=1;
		selectionMode=0;
		frame=0;
		// Four rows of four shorts, indexed 0..3 by drawMenu and drawIntro.
		iconSprites=new short[][]
		{
			{0,0,0,0},{0,0,0,0},{0,0,0,0},{0,0,0,0}
		}
		;

		subMode=0;
		pageTitles=new String[]
		{
			"", "",
			"", "", "",
			"", "",
			"", "", "",
			"", "",
			"", "",
			"", "",
			"", "", "",
			"", "", "",
			"", "", "", "",
			"", ""
		}

		;

		helpLines=new String[]
		{
			"", "",
			"", "", "",
			""
		}

		;
	}

	public GameCanvas()
	{
		// Seven page titles per page; drawPageList divides the title list by this.
		itemsPerPage=7;
		soundEnabled=false;
		pausePending=false;
		setFullScreenMode(true);
		instance=this;
		// Progress is loaded before any paint, so progressGrid already holds the unlocked slots
		// when the select board first reads it.
		combat=new CombatScreen();
		combat.loadProgress();
	}

	/**
	 * Every state change that goes through here restarts the target state's counters. Screens that
	 * animate from frame 0, such as versus, loading and wipes, rely on this reset. Changing
	 * `state` directly would skip it.
	 */
	public static void setState(byte newState) {
		frame = 0;
		previousState = state;
		state = newState;
		charOffset = 0;
		phase = 0;
		subMode = 0;
	}

	private void drawMenu(int baseX, int baseY, int order) {
		// Background and corner pieces share order+30, so they draw after the title art (order)
		// and the logo layer (order+10), and the buttons at order+50 draw above all of them.
		DrawCommands.addSprite(30, baseX, baseY, Graphics.TOP|Graphics.LEFT, (byte)0, order + 30);
		DrawCommands.addSprite(30, baseX, baseY + SCREEN_HEIGHT, Graphics.BOTTOM|Graphics.LEFT, (byte)0, order + 30);
		DrawCommands.addSprite(29, baseX, baseY, Graphics.TOP|Graphics.LEFT, (byte)0, order + 30);
		DrawCommands.addSprite(29, baseX + SCREEN_WIDTH, baseY, Graphics.TOP|Graphics.RIGHT, (byte)1, order + 30);
		DrawCommands.addSprite(29, baseX, baseY + SCREEN_HEIGHT, Graphics.BOTTOM|Graphics.LEFT, (byte)2, order + 30);
		DrawCommands.addSprite(29, baseX + SCREEN_WIDTH, baseY + SCREEN_HEIGHT, Graphics.BOTTOM|Graphics.RIGHT, (byte)3, order + 30);
		DrawCommands.addSprite(22, baseX + offsetX, baseY + offsetY, Graphics.TOP|Graphics.LEFT, (byte)0, order);
		DrawCommands.addSprite(23, baseX, baseY + SCREEN_HEIGHT - 40, Graphics.BOTTOM|Graphics.LEFT, (byte)0, order + 10);
		DrawCommands.addSpriteRegion(26, baseX + SCREEN_WIDTH / 2 - 75, baseY + 160 - 21, 0, 0, 149, 42, Graphics.TOP|Graphics.LEFT, (byte)0, order + 10);
		// Alternates rows 0 and 1 of iconSprites on even and odd global frames, which animates the
		// icon.
		DrawCommands.addSpriteShorts(27, baseX + SCREEN_WIDTH / 2 - 42 + 20, baseY + 180, iconSprites[GameMIDlet.frameCount % 2 == 0 ? 0 : 1], Graphics.TOP|Graphics.LEFT, (byte)0, order + 10);
		drawMenuButtons(baseX + SCREEN_WIDTH / 2, baseY + 25, order + 50);
	}

	private void drawMenuButtons(int baseX, int baseY, int order) {
		DrawCommands.addSprite(17, baseX - 43, baseY - 18, Graphics.TOP|Graphics.LEFT, (byte)0, order);
		// Gives 2 for frameCount%4 of 0 or 1 and 0 for 2 or 3, so the two arrows move apart and
		// back every two frames.
		int offset = (GameMIDlet.frameCount % 4) / 2 == 0 ? 2 : 0;
		DrawCommands.addSprite(50, baseX - 43 - 15 - offset, baseY - 9, Graphics.TOP|Graphics.LEFT, (byte)0, order);
		DrawCommands.addSprite(50, baseX + 42 + offset, baseY - 9, Graphics.TOP|Graphics.LEFT, (byte)1, order);
		// Picks an 18-pixel-high row of the label strip by the highlighted menu item; for example
		// frame 3 reads from y 54.
		DrawCommands.addSpriteRegion(16, baseX - 31, baseY - 8, 0, 18 * frame, 62, 18, Graphics.TOP|Graphics.LEFT, (byte)0, order);
	}

	/**
	 * The cursor arrows sit on 25-pixel rows starting 40 below the top, selected by `frame`
	 * (0..3).
	 */
	private void drawFightMenu(int baseX, int baseY) {
		drawFrame(baseX, baseY, 3000);
		byte[] icons = {};
		for (int row = 0; row < icons.length; row++) {
			DrawCommands.addSpriteRegion(16, baseX + SCREEN_WIDTH / 2 - 31, baseY + 40 + 25 * row, 0, 18 * icons[row], 62, 18, Graphics.TOP|Graphics.LEFT, (byte)0, 3000);
		}
		DrawCommands.addSprite(50, baseX + SCREEN_WIDTH / 2 - 43 - 15, baseY + 40 + 25 * frame + 1, Graphics.TOP|Graphics.LEFT, (byte)0, 3000);
		DrawCommands.addSprite(50, baseX + SCREEN_WIDTH / 2 + 42, baseY + 40 + 25 * frame + 1, Graphics.TOP|Graphics.LEFT, (byte)1, 3000);
	}

	/**
	 * Full-screen rectangle at z-order 0, so nearly everything queued in the same paint draws
	 * above it.
	 */
	public void fillScreen(int color) {
		DrawCommands.addFilledShape((byte)1, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true, Graphics.TOP|Graphics.LEFT, color, 0);
	}

	private void updateTimedScene(Graphics g, int sceneId) {
		switch (sceneId) {
		case STATE_SPLASH_DELAY:
			// Each splash shows for 19 paint ticks. On the 20th tick the screen is advanced.
			if (++frame < 20) {
				fillScreen(0xFFFFFF);
				DrawCommands.addSprite(18, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.HCENTER|Graphics.VCENTER, (byte)0, 20);
				// blink the cover box after the first frames
				if (frame < 5 || frame % 2 == 0) {
					DrawCommands.addFilledShape((byte)1, 103, 168, 105, 96, true, Graphics.TOP|Graphics.LEFT, 0xFFFFFF, 20);
				}
			} else {
				// Advances through keyPressed's splash branch, so a timeout and a real key press
				// leave by the same path: the image is freed and the next state is set.
				keyPressed(KEY_0);
			}
			break;
		case STATE_SPLASH_END:
			if (++frame < 20) {
				fillScreen(0xFFFFFF);
				DrawCommands.addSprite(57, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.HCENTER|Graphics.VCENTER, (byte)0, 20);
			} else {
				keyPressed(KEY_0);
			}
			break;
		}
	}

	/**
	 * Draws the five-slot select board. Slots 0..2 form the top row and 3..4 the bottom row,
	 * shifted right by half a cell. It also draws the sliding portrait and, in two-pick mode, the
	 * pick markers and the countdown.
	 */
	private void drawBoard(int x, int y) {
		DrawCommands.addSprite(3, x, y, Graphics.TOP|Graphics.LEFT, (byte)0, 0);
		for (int slot = 0; slot < 5; slot++) {
			if (combat.progressGrid[slot][0] != 0) {
				// Cell position is 31 + column*28 + row*14 across and 27 + row*27 down, with
				// column = slot%3 and row = slot/3. For slot 4 that is x+74, y+56 once the small
				// offsets are added. Locked slots (grid value 0) get no icon.
				DrawCommands.addSpriteRegion(11, x + 31 + (slot % 3) * 28 + (slot / 3) * 14
										+ 1, y + 27 + (slot / 3) * 27 + 2, 23 * slot, 0, 23, 36, Graphics.TOP|Graphics.LEFT, (byte)0, 1);
			}
		}
		if (combat.progressGrid[cursorIndex][0] != 0) {
			// With charOffset at 3 the portrait's left edge reaches x (50*3-150), and the banner
			// settles at x+195. The offset grows by one per paint, so the slide takes three ticks.
			DrawCommands.addSprite((new byte[]{42,43,44,45,46})[cursorIndex], x + 50 * charOffset - 150, y + SCREEN_HEIGHT, Graphics.BOTTOM|Graphics.LEFT, (byte)0, 1);
			DrawCommands.addSpriteRegion(20, x + SCREEN_WIDTH - 15 * charOffset, y + 41, 29 * cursorIndex, 0, 29, 76, Graphics.TOP|Graphics.LEFT, (byte)0, 1);
			if (charOffset < 3) {
				charOffset++;
			}
		}
		// Animated highlight frame, cycling through four 31-pixel cells with the global frame
		// count.
		DrawCommands.addSpriteRegion(10, x + 31 + (cursorIndex % 3) * 28 + (cursorIndex / 3) * 14 - 3, y + 27 + (cursorIndex / 3) * 27 - 2, 31 * (GameMIDlet.frameCount % 4), 0, 31, 44, Graphics.TOP|Graphics.LEFT, (byte)0, 1);
		if (selectionMode == 1) {
			if (firstPick != -1) {
				DrawCommands.addSpriteRegion(80, x + 31 + (firstPick % 3) * 28 + (firstPick / 3) * 14 + 14, y + 27 + (firstPick / 3) * 27 + 11, 0, 0, 13, 10, Graphics.TOP|Graphics.LEFT, (byte)0, 1);
			}
			if (secondPick != -1) {
				DrawCommands.addSpriteRegion(80, x + 31 + (secondPick % 3) * 28 + (secondPick / 3) * 14 + 14, y + 27 + (secondPick / 3) * 27 + 22, 13, 0, 13, 10, Graphics.TOP|Graphics.LEFT, (byte)0, 1);
			}
			// The countdown starts at 3 when two-pick mode opens, so the versus screen begins
			// three paints after the second pick.
			if (secondPick != -1 && countdown > 0) {
				countdown--;
				if (countdown == 0) {
					DrawCommands.clearAllImages();
					// The pair is stored before setState, because drawVersus reads picks on its
					// first frame.
					picks = new byte[]{(byte)firstPick, (byte)secondPick};
					selectedIndex = secondPick;
					setState(STATE_VERSUS);
				}
			}
		}
	}

	/**
	 * Splits a message into chunks of charsPerLine characters, 18 pixels apart. The do-while
	 * queues at least one line even for an empty message. charsPerLine must be at least 1 for
	 * start to advance.
	 */
	public static void drawWrappedText(String message, int x, int y, int anchor, int font, int charsPerLine) {
		int start = 0;
		int line = 0;
		int length = message.length();
		do {
			int end = Math.min(start + charsPerLine, length);
			DrawCommands.addText((byte)4, message.substring(start, end), x, y + line * 18, Graphics.TOP|Graphics.LEFT, anchor, font);
			start = end;
			line++;
		} while (start < length);
	}

	/**
	 * Plays the title animation on a 41-tick timeline. Five character sprites enter one at a time
	 * every four ticks, each drawn at a first-tick position before settling. The logo layers
	 * follow at ticks 23..35, and the menu opens after tick 40.
	 */
	public void drawIntro(int baseX, int baseY, int order) {
		DrawCommands.addSprite(30, baseX, baseY, Graphics.TOP|Graphics.LEFT, (byte)0, order + 30);
		DrawCommands.addSprite(30, baseX, baseY + SCREEN_HEIGHT, Graphics.BOTTOM|Graphics.LEFT, (byte)0, order + 30);
		DrawCommands.addSprite(29, baseX, baseY, Graphics.TOP|Graphics.LEFT, (byte)0, order + 30);
		DrawCommands.addSprite(29, baseX + SCREEN_WIDTH, baseY, Graphics.TOP|Graphics.RIGHT, (byte)1, order + 30);
		DrawCommands.addSprite(29, baseX, baseY + SCREEN_HEIGHT, Graphics.BOTTOM|Graphics.LEFT, (byte)2, order + 30);
		DrawCommands.addSprite(29, baseX + SCREEN_WIDTH, baseY + SCREEN_HEIGHT, Graphics.BOTTOM|Graphics.RIGHT, (byte)3, order + 30);
		// Starting from 0, this moves the art by -2 per tick until it reaches -10 after five
		// ticks, then holds.
		if (offsetX > -10) {
			offsetX -= 2;
		}
		DrawCommands.addSprite(22, baseX + offsetX, baseY + offsetY, Graphics.TOP|Graphics.LEFT, (byte)0, order);
		// `boxBase` (176) is the common reference column for the characters' settled positions,
		// measured from innerX.
		int boxBase = 200 - 24,
		innerX = baseX + 32;
		if (frame > 3) {
			if (frame == 5 || frame == 6) {
				DrawCommands.addSpriteRegion(47, innerX + boxBase + 8 - 85, baseY + SCREEN_HEIGHT - 40, 0, 0, frame == 5 ? 160 : 45, 20, Graphics.BOTTOM|Graphics.RIGHT, (byte)0, order + 5);
			}
			DrawCommands.addSprite(45, innerX + (frame == 4 ? 55 : boxBase + 8), baseY + SCREEN_HEIGHT - 40 + 20, Graphics.BOTTOM|Graphics.RIGHT, (byte)0, order + 5);
		}
		if (frame > 7) {
			if (frame == 9 || frame == 10) {
				DrawCommands.addSpriteRegion(47, innerX + boxBase + 22 - 83, baseY + SCREEN_HEIGHT - 40, 0, 20, frame == 9 ? 160 : 65, 39, Graphics.BOTTOM|Graphics.RIGHT, (byte)0, order + 4);
			}
			DrawCommands.addSprite(46, innerX + (frame == 8 ? 71 : boxBase + 22), baseY + SCREEN_HEIGHT - 40, Graphics.BOTTOM|Graphics.RIGHT, (byte)0, order + 4);
		}
		if (frame > 11) {
			DrawCommands.addSprite(44, innerX + (frame == 12 ? boxBase - 34 : 3 + 50), baseY + SCREEN_HEIGHT - 40, Graphics.BOTTOM|Graphics.LEFT, (byte)0, order + 3);
		}
		if (frame > 15) {
			if (frame == 17 || frame == 18) {
				DrawCommands.addSpriteRegion(47, innerX + boxBase - 39 - 84, baseY + SCREEN_HEIGHT - 40, 0, 20, frame == 17 ? 160 : 65, 39, Graphics.BOTTOM|Graphics.RIGHT, (byte)0, order + 1);
			}
			DrawCommands.addSprite(43, innerX + (frame == 16 ? 88 : boxBase - 39), baseY + SCREEN_HEIGHT - 40, Graphics.BOTTOM|Graphics.RIGHT, (byte)0, order + 1);
		}
		if (frame > 19) {
			DrawCommands.addSprite(42, innerX + (frame == 20 ? boxBase - 34 : -33), baseY + SCREEN_HEIGHT - 40 + 20, Graphics.BOTTOM|Graphics.LEFT, (byte)0, order + 2);
		}
		// Ticks 23, 24 and 25 each show one logo layer. From tick 26 on, the final logo stays, and
		// the bottom bar is skipped only on tick 27.
		if (frame == 23) {
			DrawCommands.addSprite(24, baseX, baseY + offsetY, Graphics.TOP|Graphics.LEFT, (byte)0, order + 10);
		} else if (frame == 24) {
			DrawCommands.addSprite(25, baseX, baseY + offsetY, Graphics.TOP|Graphics.LEFT, (byte)0, order + 10);
		} else if (frame == 25) {
			DrawCommands.addSpriteRegion(26, baseX + SCREEN_WIDTH / 2 - 75, baseY + 160 - 21, 0, 42, 149, 42, Graphics.TOP|Graphics.LEFT, (byte)0, order + 10);
		} else if (frame >= 26) {
			if (frame != 27) {
				DrawCommands.addSprite(23, baseX, baseY + SCREEN_HEIGHT - 40, Graphics.BOTTOM|Graphics.LEFT, (byte)0, order + 10);
			}
			DrawCommands.addSpriteRegion(26, baseX + SCREEN_WIDTH / 2 - 75, baseY + 160 - 21, 0, 0, 149, 42, Graphics.TOP|Graphics.LEFT, (byte)0, order + 10);
		}
		if (frame >= 27 && frame < 33) {
			short[] rowData = {0,0, 0,0, 0,0, 0,0, 0,0, 0,0};
			// Ticks 27..32 each read a pair from rowData, (frame-27)*2 and the next entry, as the
			// source x and width of the logo region.
			DrawCommands.addSpriteRegion(28, baseX + SCREEN_WIDTH / 2 - 75 + rowData[(frame - 27) * 2], baseY + 160 - 21, rowData[(frame - 27) * 2], 0, rowData[(frame - 27) * 2 + 1], 42, Graphics.TOP|Graphics.LEFT, (byte)0, order + 10);
		} else if (frame == 33) {
			DrawCommands.addSpriteRegion(7, baseX + SCREEN_WIDTH / 2 + 75 - 4 - 10, baseY + 160 + 21 + 4, 0, 0, 7, 7, Graphics.BOTTOM|Graphics.LEFT, (byte)0, order + 10);
		} else if (frame == 34) {
			DrawCommands.addSpriteRegion(7, baseX + SCREEN_WIDTH / 2 + 75 - 9 - 10, baseY + 160 + 21 + 9, 7, 0, 17, 17, Graphics.BOTTOM|Graphics.LEFT, (byte)0, order + 10);
		}
		if (frame == 33) {
			DrawCommands.addSpriteShorts(27, baseX + SCREEN_WIDTH / 2 - 87, baseY + 180, iconSprites[3], Graphics.TOP|Graphics.LEFT, (byte)0, order + 10);
		} else if (frame == 34) {
			DrawCommands.addSpriteShorts(27, baseX + SCREEN_WIDTH / 2 - 63 + 20, baseY + 180, iconSprites[2], Graphics.TOP|Graphics.LEFT, (byte)0, order + 10);
		} else if (frame >= 35) {
			DrawCommands.addSpriteShorts(27, baseX + SCREEN_WIDTH / 2 - 42 + 20, baseY + 180, iconSprites[GameMIDlet.frameCount % 2 == 0 ? 0 : 1], Graphics.TOP|Graphics.LEFT, (byte)0, order + 10);
		}
		// The counter is advanced after drawing, so each tick's layout is decided by the value
		// before the increment.
		if (++frame > 40) {
			setState(STATE_MENU);
		}
	}

	/**
	 * Each case only queues draw commands, except the fight states, which also let combat paint.
	 * The shared queue is then drawn once at the end.
	 */
	protected void paint(Graphics g) {
		g.setFont(FONT_SMALL);
		switch (state) {
		case STATE_SPLASH_DELAY:
			updateTimedScene(g, STATE_SPLASH_DELAY);
			break;
		case STATE_SPLASH_FADE:
			updateTimedScene(g, STATE_SPLASH_FADE);
			break;
		case STATE_SPLASH_END:
			updateTimedScene(g, STATE_SPLASH_END);
			break;
		case STATE_LOADING:
			drawLoading();
			break;
		case STATE_TITLE:
			// The translation cancels the scroll base passed as drawing coordinates, so screens
			// built relative to that base land at the screen origin when the queue is flushed.
			g.translate(-ScrollPanel.scrollX, -ScrollPanel.scrollVel);
			drawIntro(ScrollPanel.scrollX, ScrollPanel.scrollVel, 10);
			break;
		case STATE_MENU:
			g.translate(-ScrollPanel.scrollX, -ScrollPanel.scrollVel);
			drawMenu(ScrollPanel.scrollX, ScrollPanel.scrollVel, 0);
			break;
		case STATE_SETTINGS:
			g.translate(-ScrollPanel.scrollX, -ScrollPanel.scrollVel);
			drawSettings(g, ScrollPanel.scrollX, ScrollPanel.scrollVel);
			break;
		case STATE_PAGE_LIST:
			g.translate(-ScrollPanel.scrollX, -ScrollPanel.scrollVel);
			drawPageList(g, ScrollPanel.scrollX, ScrollPanel.scrollVel);
			break;
		case STATE_FIGHT:
			// The game logic advances only on fight frames, once per paint.
			combat.update();
			combat.paint(g);
			// Checked after the fight frame is queued, so that frame still draws before the state
			// becomes pause.
			if (pausePending) {
				setState(STATE_PAUSE);
			}
			break;
		case STATE_PAUSE:
			DrawCommands.addText((byte)4, "", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.TOP|Graphics.HCENTER, 0xFFFFFF, 100);
			pausePending = false;
			break;
		case STATE_WIPE:
			combat.paint(g);
			// Runs after combat.paint so the closing bars (z 1000) draw over the fight scene.
			wipeIn();
			break;
		case STATE_PROGRESS:
			wipeOut();
			break;
		case STATE_HELP:
			g.translate(-ScrollPanel.scrollX, -ScrollPanel.scrollVel);
			drawHelp(g, ScrollPanel.scrollX, ScrollPanel.scrollVel);
			break;
		case STATE_SELECT:
			g.translate(-ScrollPanel.scrollX, -ScrollPanel.scrollVel);
			drawBoard(ScrollPanel.scrollX, ScrollPanel.scrollVel);
			break;
		case STATE_VERSUS:
			g.translate(-ScrollPanel.scrollX, -ScrollPanel.scrollVel);
			drawVersus(ScrollPanel.scrollX, ScrollPanel.scrollVel);
			break;
		case STATE_TEXT_SCROLL:
			drawTypewriter(0, 320);
			break;
		case STATE_FIGHT_MENU:
			combat.paint(g);
			drawFightMenu(ScrollPanel.scrollX, ScrollPanel.scrollVel);
			break;
		case STATE_SOUND_PROMPT:
			drawSoundPrompt();
			break;
		case STATE_WIN_SCREEN:
			g.translate(-ScrollPanel.scrollX, -ScrollPanel.scrollVel);
			drawWinScreen(ScrollPanel.scrollX, ScrollPanel.scrollVel);
			break;
		case STATE_LOSE_SCREEN:
			g.translate(-ScrollPanel.scrollX, -ScrollPanel.scrollVel);
			drawLoseScreen(ScrollPanel.scrollX, ScrollPanel.scrollVel);
			break;
		}
		flushDrawQueue(g);
	}

	/**
	 * Row 0 toggles sound. Row 1 cycles speed and is drawn and reachable only when Settings was
	 * opened from the main menu.
	 */
	public void drawSettings(Graphics g, int x, int y) {
		drawFrame(x, y, 3000);
		DrawCommands.addText((byte)4, "", x + SCREEN_WIDTH / 2 + 1, y + 10, Graphics.TOP|Graphics.HCENTER, 0xFFFFFF, 3000);
		DrawCommands.addText((byte)4, "", x + SCREEN_WIDTH / 2 - 10, y + 40, Graphics.TOP|Graphics.RIGHT, 0xFFFFFF, 3000);
		DrawCommands.addText((byte)4, SoundPlayer.enabled ? "" : "", x + SCREEN_WIDTH / 2 + 10, y + 40, Graphics.TOP|Graphics.LEFT, 0xFF0000, 3000);
		if (previousState == STATE_MENU) {
			DrawCommands.addText((byte)4, "", x + SCREEN_WIDTH / 2 - 10, y + 70, Graphics.TOP|Graphics.RIGHT, 0xFFFFFF, 3000);
			String[] labels = {"", "", ""};
			// combat.speed stays in 0..2 because keyPressed cycles it modulo 3, which matches the
			// three labels.
			DrawCommands.addText((byte)4, labels[combat.speed], x + SCREEN_WIDTH / 2 + 10, y + 70, Graphics.TOP|Graphics.LEFT, 0xFF0000, 3000);
			DrawCommands.addSprite(50, x + SCREEN_WIDTH / 2 - 50, y + (subMode == 0 ? 40 : 70), Graphics.TOP|Graphics.RIGHT, (byte)0, 3000);
		}
	}

	private void drawPageList(Graphics g, int x, int y) {
		drawFrame(x, y, 3000);
		// Integer ceiling division: 28 titles give (28-1)/7+1 = 4 pages.
		pageCount = (pageTitles.length - 1) / itemsPerPage + 1;
		if (frame >= pageCount || frame < 0) {
			// Wraps an out-of-range page back in: -1 becomes pageCount-1 and pageCount becomes 0.
			// keyPressed already clamps, so this covers values set from elsewhere.
			frame = (frame + pageCount) % pageCount;
		}
		int first = frame * itemsPerPage;
		DrawCommands.addText((byte)4, "", x + SCREEN_WIDTH / 2 + 1, y + 30, Graphics.TOP|Graphics.HCENTER, 0xFFFFFF, 3000);
		// The last page may be short; the second condition stops at the end of the list.
		for (int index = 0; index < itemsPerPage && first + index < pageTitles.length; index++) {
			DrawCommands.addText((byte)4, pageTitles[first + index], x + SCREEN_WIDTH / 2, y + 60 + index * 30, Graphics.TOP|Graphics.HCENTER, 0xFFFFFF, 3000);
		}
		if (frame != 0) {
			DrawCommands.addText((byte)4, "<<", x + SCREEN_WIDTH / 2 - 1, y + 280, Graphics.TOP|Graphics.RIGHT, 0xFFFFFF, 3000);
		}
		if (frame != pageCount - 1) {
			DrawCommands.addText((byte)4, ">>", x + SCREEN_WIDTH / 2 + 1, y + 280, Graphics.TOP|Graphics.LEFT, 0xFFFFFF, 3000);
		}
	}

	/**
	 * Black full-screen panel with the corner sprite 29 drawn once in each corner, using transform
	 * bytes 0..3, all at one z-order.
	 */
	public void drawFrame(int x, int y, int order) {
		DrawCommands.addFilledShape((byte)1, x, y, SCREEN_WIDTH, SCREEN_HEIGHT, true, Graphics.TOP|Graphics.LEFT, 0, order);
		DrawCommands.addSprite(29, x, y, Graphics.TOP | Graphics.LEFT, (byte)0, order);
		DrawCommands.addSprite(29, x + SCREEN_WIDTH, y, Graphics.TOP | Graphics.RIGHT, (byte)1, order);
		DrawCommands.addSprite(29, x, y + SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT, (byte)2, order);
		DrawCommands.addSprite(29, x + SCREEN_WIDTH, y + SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.RIGHT, (byte)3, order);
	}

	private void drawHelp(Graphics g, int x, int y) {
		drawFrame(x, y, 0);
		DrawCommands.addText((byte)4, "", x + SCREEN_WIDTH / 2, y + 40, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
		for (int line = 0; line < helpLines.length; line++) {
			DrawCommands.addText((byte)4, helpLines[line], x + SCREEN_WIDTH / 2, y + 70 + line * 30, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
		}
	}

	public boolean checkFlag(int kind, int expected)
	{
		if(kind==1)
			return expected==1;
		return expected==0;
	}


	/**
	 * Clears the key's held bit before the fight sees the release, so fight code that reads
	 * isFlagSet sees the key as up.
	 */
	public void keyReleased(int key)
	{
		clearFlag(key);
		switch(state)
		{
			case STATE_FIGHT:
				combat.onKeyRepeat(key);
			break;
		}
	}

	public void keyPressed(int key)
	{
		// The held bit is set before dispatch, so handlers and fight code can already read it as
		// down.
		setFlag(key);

		switch(state)
		{
			case STATE_SPLASH_DELAY:
				DrawCommands.clearImage(18);
				setState(STATE_SPLASH_END);
				break;
			case STATE_SPLASH_END:
				DrawCommands.clearImage(57);
				SoundPlayer.play(2);
				setState(STATE_TITLE);
				break;
			case STATE_MENU:
				switch(key)
				{
					case KEY_FIRE:
					case KEY_SOFT_LEFT:
					case KEY_5:
						// On the menu, `frame` is the highlighted item: 0..2 open the select board
						// in that mode, 3 opens settings, 4 the page list, 5 help, and 6 quits.
						switch(frame)
						{
							case 0:
							case 1:
							case 2:
								selectionMode=(byte)frame;
								DrawCommands.clearAllImages();
								setState(STATE_SELECT);
								SoundPlayer.stop();

								// Only two-pick mode needs its picks cleared and the countdown
								// primed; the other modes choose on a single press.
								if(selectionMode==1)
								{
									countdown=3;
									firstPick=-1;
									secondPick=-1;
								}
								break;
							case 3:
								setState(STATE_SETTINGS);
								break;
							case 4:
								setState(STATE_PAGE_LIST);
								break;
							case 5:
								setState(STATE_HELP);
								break;
							case 6:
								SoundPlayer.stop();
								GameMIDlet.quitApp();
								break;
						}
						break;
					case KEY_RIGHT:
					case KEY_DOWN:
					case KEY_6:
					case KEY_8:
						frame++;
						// The menu wraps between items 0 and 6 in both directions.
						frame = frame > 6 ? 0 : frame;
						break;
					case KEY_LEFT:
					case KEY_UP:
					case KEY_2:
					case KEY_4:
						frame--;
						frame = frame < 0 ? 6 : frame;
						break;
				}
				break;
			case STATE_FIGHT:
				combat.handleKey(key);
				break;

			case STATE_SETTINGS:
				switch(key)
				{
					case KEY_SOFT_RIGHT:
						// Returns to wherever Settings was opened from, the main menu or the fight
						// menu.
						setState(previousState);
						break;
					case KEY_SOFT_LEFT:
					case KEY_FIRE:
					case KEY_5:
						switch(subMode)
						{
							case 0:
								SoundPlayer.enabled=!SoundPlayer.enabled;
								// Music restarts right away only on the main menu; from the fight
								// menu, enabling sound just sets the flag.
								if(SoundPlayer.enabled)
								{
									if(previousState==STATE_MENU)
									{
										SoundPlayer.play(2);
									}
								}else
								{
									SoundPlayer.stop();
								}
								break;
							case 1:
								combat.speed=(1+combat.speed)%3;
								break;
						}
						break;
					case KEY_DOWN:
					case KEY_8:
						if(previousState==STATE_MENU)
						{
							subMode=1;
						}
						break;
					case KEY_UP:
					case KEY_2:
						subMode=0;
						break;
				}
				break;
			case STATE_PAGE_LIST:
				switch(key)
				{
					case KEY_LEFT:
					case KEY_4:
						// Page moves clamp at the ends here; drawPageList's wrap is not used for
						// key input.
						if(frame>0)
						{
							frame--;
						}
						break;
					case KEY_RIGHT:
					case KEY_6:
						if(frame<pageCount-1)
						{
							frame++;
						}
						break;
					case KEY_SOFT_RIGHT:
					case KEY_SOFT_LEFT:
					case KEY_FIRE:
					case KEY_5:
						setState(previousState);
						break;
				}
				break;

			case STATE_SELECT:
				switch(key)
				{
					case KEY_FIRE:
					case KEY_SOFT_LEFT:
					case KEY_5:
						// A locked slot (grid value 0) ignores fire, so none of the selection
						// modes can pick it.
						if(combat.progressGrid[cursorIndex][0]==0)
						{
							return;
						}
						switch(selectionMode)
						{
							case 0:
								DrawCommands.clearAllImages();
								// Sequence mode: the opponent order is chosen by the player's
								// slot, and appendPick pairs the slot with that order's next
								// entry.
								loadSequence(cursorIndex);
								appendPick(cursorIndex);
								setState(STATE_VERSUS);
								break;
							case 1:
								// The first press fills firstPick and the second fills secondPick.
								// After both are set, presses are ignored until drawBoard's
								// countdown moves on.
								if(secondPick==-1)
								{
									if(firstPick==-1)
									{
										firstPick=cursorIndex;
									}else
									{
										secondPick=cursorIndex;
									}
								}
								break;
							case MODE_PRACTICE:
								DrawCommands.clearAllImages();
								picks=new byte[]
									{
										(byte)cursorIndex,(byte)((combat.random.nextInt()>>>1)%5)
									}

								;

								selectedIndex=picks[1];
								setState(STATE_VERSUS);
								break;
						}
						break;
					case KEY_RIGHT:
					case KEY_6:
						// Horizontal moves wrap across all five slots: from 4 to 0, and from 0 to
						// (0-1+5)%5 = 4.
						cursorIndex=(cursorIndex+1)%5;
						charOffset=0;
						break;
					case KEY_LEFT:
					case KEY_4:
						cursorIndex=(cursorIndex-1+5)%5;
						charOffset=0;
						break;
					case KEY_DOWN:
					case KEY_8:
						if(cursorIndex<3)
						{
							cursorIndex+=3;
							// Moving down from the top row adds 3, and the clamp keeps slot 2 on
							// 4, the bottom row's last slot.
							cursorIndex=Math.min(4,cursorIndex);
							charOffset=0;
						}
						break;
					case KEY_UP:
					case KEY_2:
						if(cursorIndex>2)
						{
							cursorIndex-=3;
							charOffset=0;
						}
						break;
					case KEY_SOFT_RIGHT:
						if(selectionMode==1)
						{
							// In two-pick mode, soft right first undoes firstPick. Only with no
							// picks does it leave for the menu, and once secondPick is set it does
							// nothing.
							if(secondPick==-1)
							{
								if(firstPick==-1)
								{
									DrawCommands.clearAllImages();
									setState(STATE_MENU);
									SoundPlayer.play(2);
								}else
								{
									firstPick=-1;
								}
							}
						}else
						{
							DrawCommands.clearAllImages();
							setState(STATE_MENU);
							SoundPlayer.play(2);
						}
						break;
				}
				break;

			case STATE_PAUSE:
				switch(key)
				{
					case KEY_SOFT_RIGHT:
						setState(STATE_FIGHT);
						break;
				}

				break;

			case STATE_TEXT_SCROLL:
				switch(key)
				{
					case KEY_FIRE:
					case KEY_5:
						int length=text.length();
						// A press either leaves when the whole text is shown, or reveals the rest
						// of the current 16-character window at once, or moves the window to start
						// where the last one ended. For a 20-character text, presses go 0..16
						// revealed, then start 16, then reveal to 20, then fight.
						if(textEnd>=length)
						{
							setState(STATE_FIGHT);
						}else if(textEnd<Math.min(16+textStart,length))
						{
							textEnd=Math.min(16+textStart,length);
						} else
						{
							textStart=textEnd;
						}
				}

				break;

			case STATE_HELP:
				switch(key)
				{
					case KEY_SOFT_RIGHT:
						setState(STATE_MENU);
						break;
				}
				break;

			case STATE_FIGHT_MENU:
				switch(key)
				{
					case KEY_SOFT_RIGHT:
						setState(STATE_FIGHT);
						break;
					case KEY_FIRE:
					case KEY_SOFT_LEFT:
					case KEY_5:
						// On the fight menu, `frame` is the highlighted row 0..3; item 3 frees
						// images and returns to the main menu with music.
						switch(frame)
						{
							case 0:
								setState(STATE_FIGHT);
								break;
							case 1:
								setState(STATE_SETTINGS);
								break;
							case 2:
								setState(STATE_PAGE_LIST);
								break;
							case 3:
								DrawCommands.clearAllImages();
								setState(STATE_MENU);
								SoundPlayer.play(2);
								break;
						}
						break;
					case KEY_DOWN:
					case KEY_8:
						frame++;
						frame = frame > 3 ? 0 : frame;
						break;
					case KEY_UP:
					case KEY_2:
						frame--;
						frame = frame < 0 ? 3 : frame;
						break;
				}
				break;

			case STATE_SOUND_PROMPT:
				// Soft right starts without sound, and fire, soft left or 5 start with sound; both
				// continue into the splash delay.
				switch(key)
				{
					case KEY_SOFT_RIGHT:
						SoundPlayer.enabled=false;
						setState(STATE_SPLASH_DELAY);
						break;
					case KEY_FIRE:
					case KEY_SOFT_LEFT:
					case KEY_5:
						SoundPlayer.enabled=true;
						setState(STATE_SPLASH_DELAY);
						break;
				}
				break;

			case STATE_WIN_SCREEN:
				switch(key)
				{
					case KEY_SOFT_RIGHT:
					case KEY_SOFT_LEFT:
						setState(STATE_MENU);
						break;
				}
				break;
			case STATE_LOSE_SCREEN:
				switch(key)
				{
					case KEY_SOFT_RIGHT:
					case KEY_SOFT_LEFT:
						setState(STATE_MENU);
						break;
				}

				break;
		}
	}

	/**
	 * Selects one of five opponent orders by slot; `index` must be 0..4. It also restarts
	 * appendPick at the order's first entry.
	 */
	public void loadSequence(int index)
	{
		sequence=(new byte[][]
			{
				{0,1,2,3,4},{0,1,2,3,4},{0,1,2,3,4},{0,1,2,3,4},{0,1,2,3,4}
			})
			[index];

		sequenceIndex=0;
	}
	/**
	 * Each call takes the next sequence entry. After five calls since loadSequence the order has
	 * no entries left.
	 */
	public void appendPick(int value)
	{
		picks=new byte[]
			{
				(byte)value,sequence[sequenceIndex]
			}

		;

		sequenceIndex++;
		selectedIndex=picks[1];
	}
	/**
	 * Sorts the commands queued this paint by z-order, draws them, and then empties the queue by
	 * resetting the count, so commands never carry over to the next paint.
	 */
	private void flushDrawQueue(Graphics g) {
		sortDrawQueue();
		for (int i = 0; i < DrawCommands.orderCount; i++) {
			DrawCommands.drawCommand(g, DrawCommands.drawOrder[i]);
		}
		DrawCommands.orderCount = 0;
	}

	// insertion sort of the queued draw commands by their z-order
	private void sortDrawQueue() {
		// Sorts only the index array drawOrder; commands stay where they were queued. Because the
		// comparison is strict, equal z-orders keep insertion order, so of two commands at z 10
		// the one added later draws on top.
		int swapCount = 0;
		for (int i = 1; i < DrawCommands.orderCount; i++) {
			if (DrawCommands.zOrder[DrawCommands.drawOrder[i]] < DrawCommands.zOrder[DrawCommands.drawOrder[i - 1]]) {
				int keyIndex = DrawCommands.drawOrder[i];
				int previousIndex = i - 1;
				do {
					DrawCommands.drawOrder[previousIndex + 1] = DrawCommands.drawOrder[previousIndex];
				} while ((--previousIndex) >= 0 && DrawCommands.zOrder[keyIndex] < DrawCommands.zOrder[DrawCommands.drawOrder[previousIndex]]);
				DrawCommands.drawOrder[previousIndex + 1] = keyIndex;
			}
		}
	}

	/**
	 * Versus animation over 20 ticks. The two portraits slide in from opposite sides over eight
	 * ticks, the two banner halves close on the center over ticks 9..11, and an overlay shows on
	 * ticks 11..13. The game then moves to loading.
	 */
	public void drawVersus(int x, int y) {
		if (frame == 0) {
			DrawCommands.clearAllImages();
		}
		DrawCommands.addSprite(54, x, y, Graphics.TOP|Graphics.LEFT, (byte)0, 0);

		byte[] offsetsX = {0,0,0};
		short[][] spriteRows = {{0,0,0,0},{0,0,0,0},{0,0,0,0}};
		int variant = GameMIDlet.frameCount % 3;
		DrawCommands.addSpriteShorts(6, x + SCREEN_WIDTH / 2 - 36 + offsetsX[variant], y + SCREEN_HEIGHT / 2 + 40, spriteRows[variant], Graphics.BOTTOM | Graphics.LEFT, (byte)0, 2);
		byte[] symbols = {42,43,44,45,46};
		int min=Math.min(frame, 8);
		// min caps at 8, so the player's portrait stops at x (240-30*8) and the opponent's right
		// edge stops at x+240.
		DrawCommands.addSprite(symbols[picks[0]], x + SCREEN_WIDTH - 30 * min, y, Graphics.TOP | Graphics.LEFT, (byte)0, 1);
		DrawCommands.addSprite(symbols[picks[1]], x + 30 * min, y + SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.RIGHT, (byte)0, 3);
		if (frame > 8) {
			// `step` runs 1..3 for ticks 9..11 and then holds. At step 3 the top half ends at
			// y+184 and the bottom half at y+136.
			int step = Math.min(frame, 11)-8;
			DrawCommands.addSpriteRegion(55, x + SCREEN_WIDTH / 2, y + 160 * step / 3 + 24, 0, 0, 39, 48, Graphics.BOTTOM | Graphics.RIGHT, (byte)0, 4);
			DrawCommands.addSpriteRegion(55, x + SCREEN_WIDTH / 2, y + SCREEN_HEIGHT - 160 * step / 3 - 24, 39, 0, 37, 48, Graphics.TOP | Graphics.LEFT, (byte)0, 4);
		}
		if (frame >= 11 && frame < 14) {
			byte[] spare1 = {};
			byte[] spare2 = {};
			DrawCommands.addSpriteBytes(15, x + SCREEN_WIDTH / 2 - 21, y + SCREEN_HEIGHT / 2 + 24, (new byte[][]{{0,0,0,0},{0,0,0,0},{0,0,0,0}})[Math.min(frame, 13) - 11],
			Graphics.BOTTOM | Graphics.LEFT, (byte)0, 5);
		}
		if (++frame >= 20) {
			setState(STATE_LOADING);
		}
	}

	/**
	 * Starts a typewriter message with an empty window; each following paint of STATE_TEXT_SCROLL
	 * reveals one more character.
	 */
	static void startText(String message, int speed) {
		text = message;
		textStart = 0;
		textEnd = 0;
		textSpeed = speed;
		setState(STATE_TEXT_SCROLL);
	}

	/**
	 * Draws the revealed part of the window in lines of eight characters, 18 pixels apart, up to
	 * the bottom edge y. It then extends the window by one character until it covers 16 characters
	 * or reaches the text's end.
	 */
	public void drawTypewriter(int x, int y) {
		drawProgressBar(x, y - 1, textSpeed);
		int charIdx = textStart;
		int line = 0;
		for (int end;;) {
			end = Math.min(charIdx + 8, textEnd);
			DrawCommands.addText((byte)4, text.substring(charIdx, end), x + 40, y - 18 + line * 18 - 1, Graphics.BOTTOM|Graphics.LEFT, 0xFFFFFF, 100);
			charIdx = end;
			line++;
			// When textEnd equals textStart, the first substring is empty and the loop stops after
			// that one pass.
			if (end >= textEnd) {
				break;
			}
		}
		if (textEnd < Math.min(textStart + 16, text.length())) {
			textEnd++;
		}
	}

	public void drawProgressBar(int x, int y, int progress) {
		DrawCommands.addFilledShape((byte)1, x, y, 240, 37, true, Graphics.BOTTOM|Graphics.LEFT, 0xB1690C, 100);
		DrawCommands.addFilledShape((byte)1, x, y, 240 - 1, 36, false, Graphics.BOTTOM|Graphics.LEFT, 0xFFF36B, 100);
	}

	/**
	 * The top and bottom bars shrink 10 pixels per tick, from 110 pixels high at tick 0 to 0 at
	 * tick 11. On tick 12 the fight resumes.
	 */
	private void wipeIn() {
		if (frame < 12) {
			DrawCommands.addFilledShape((byte)1, 0, 0, SCREEN_WIDTH, 10 * (11 - frame), true, Graphics.TOP|Graphics.LEFT, 0, 1000);
			DrawCommands.addFilledShape((byte)1, 0, 0, SCREEN_WIDTH - 1, 10 * (11 - frame) - 1, false, Graphics.TOP|Graphics.LEFT, 0xFFFFFF, 1000);
			DrawCommands.addFilledShape((byte)1, 0, SCREEN_HEIGHT - 10 * (11 - frame), SCREEN_WIDTH, 10 * (11 - frame), true, Graphics.TOP|Graphics.LEFT, 0, 1000);
			DrawCommands.addFilledShape((byte)1, 0, SCREEN_HEIGHT - 10 * (11 - frame), SCREEN_WIDTH - 1, 10 * (11 - frame) - 1, false, Graphics.TOP|Graphics.LEFT, 0xFFFFFF, 1000);
		} else {
			setState(STATE_FIGHT);
			// setState has just zeroed frame. Setting it to -1 makes the increment below leave the
			// fight starting at frame 0.
			frame = -1;
		}
		frame++;
	}

	/**
	 * The bars grow from 0 to 110 pixels each over ticks 0..11. Afterwards the game returns to the
	 * select board and saves progress.
	 */
	private void wipeOut() {
		if (frame < 12) {
			DrawCommands.addFilledShape((byte)1, 0, 0, SCREEN_WIDTH, 10 * frame, true, Graphics.TOP|Graphics.LEFT, 0, 1000);
			DrawCommands.addFilledShape((byte)1, 0, 0, SCREEN_WIDTH - 1, 10 * frame - 1, false, Graphics.TOP|Graphics.LEFT, 0xFFFFFF, 1000);
			DrawCommands.addFilledShape((byte)1, 0, SCREEN_HEIGHT - 10 * frame, SCREEN_WIDTH, 10 * frame, true, Graphics.TOP|Graphics.LEFT, 0, 1000);
			DrawCommands.addFilledShape((byte)1, 0, SCREEN_HEIGHT - 10 * frame, SCREEN_WIDTH - 1, 10 * frame - 1, false, Graphics.TOP|Graphics.LEFT, 0xFFFFFF, 1000);
			frame++;
		} else {
			setState(STATE_SELECT);
			combat.saveProgress();
		}
	}

	public void idleTick() {}

	private void drawSoundPrompt() {
		fillScreen(0);
		DrawCommands.addText((byte)4, "是否开启声音？", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2 + 109, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 10);
		DrawCommands.addText((byte)4, "", 10, SCREEN_HEIGHT / 2 + 109 + 45, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, 10);
		DrawCommands.addText((byte)4, "", SCREEN_WIDTH - 10, SCREEN_HEIGHT / 2 + 109 + 45, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF, 10);
	}

	/**
	 * The bar fills 4 pixels per tick inside an 80-pixel frame. The fight is set up in three steps
	 * on ticks 1, 10 and 15, so each step runs in its own paint.
	 */
	private void drawLoading() {
		fillScreen(0);
		DrawCommands.addFilledShape((byte)1, 80, 295, frame * 4, 3, true, Graphics.TOP|Graphics.LEFT, 0xEC0027, 0);
		DrawCommands.addFilledShape((byte)1, 80, 295, 80 - 1, 3 - 1, false, Graphics.TOP|Graphics.LEFT, 0x750D1E, 0);
		switch (frame) {
		case 1:
			combat.enterState(0);
			break;
		case 10:
			combat.enterState(1);
			break;
		case 15:
			combat.enterState(2);
			break;
		case 20:
			// Returns before the increment, so the fight state keeps the frame value of 0 set by
			// setState.
			setState(STATE_FIGHT);
			return;
		}
		frame++;
	}

	private void drawWinScreen(int x, int y) {
		// Images are freed only on the first paint; setting frame to 1 keeps later paints from
		// repeating it.
		if (frame == 0) {
			DrawCommands.clearAllImages();
			frame = 1;
		}
		drawFrame(x, y, 0);
		DrawCommands.addText((byte)4, "恭喜挑战成功!", x + SCREEN_WIDTH / 2, y + 160, Graphics.TOP|Graphics.HCENTER, 0xFF0000, 1);
	}

	private void drawLoseScreen(int x, int y) {
		if (frame == 0) {
			DrawCommands.clearAllImages();
			frame = 1;
		}
		drawFrame(x, y, 0);
		DrawCommands.addText((byte)4, "", x + SCREEN_WIDTH / 2, y + 160, Graphics.TOP|Graphics.HCENTER, 0xFF0000, 1);
	}

	/**
	 * After a pause caused by hiding, the fight is set up to draw one frame and fall straight back
	 * into pause. The game stays paused until soft right is pressed.
	 */
	public void showNotify() {
		if (state == STATE_PAUSE) {
			setState(STATE_FIGHT);
			pausePending = true;
			repaint();
		}
		if (state == STATE_MENU) {
			SoundPlayer.play(2);
		}
	}

	public void hideNotify() {
		// Hiding the canvas mid-fight pauses it, so the fight does not advance while the canvas is
		// hidden.
		if (state == STATE_FIGHT) {
			setState(STATE_PAUSE);
		}
	}

	// maps a key code to its bit in the held-keys mask
	public static int keyToMask(int key)
	{
		// Each listed key gets its own bit: directions 1..8, soft keys 16 and 32, fire 64, 0 is
		// 128, and 1..9 are 256..65536. Keys not listed, such as star and pound, give 0 and are
		// never tracked.
		switch (key) {
			case KEY_FIRE: return 64;
			case KEY_SOFT_LEFT: return 16;
			case KEY_SOFT_RIGHT: return 32;
			case KEY_RIGHT: return 8;
			case KEY_LEFT: return 4;
			case KEY_UP: return 1;
			case KEY_DOWN: return 2;
			case KEY_1: return 256;
			case KEY_2: return 512;
			case KEY_3: return 1024;
			case KEY_4: return 2048;
			case KEY_5: return 4096;
			case KEY_6: return 8192;
			case KEY_7: return 16384;
			case KEY_8: return 32768;
			case KEY_9: return 65536;
			case KEY_0: return 128;
			default: return 0;
		}
	}

	public static boolean isFlagSet(int key)
	{
		// Tests one key; because the mask is shared, several keys can be held at once, for example
		// up and fire give 65.
		return(flags&keyToMask(key))!=0;
	}
	public static void setFlag(int key) {
		flags |= keyToMask(key);
	}

	public static void clearFlag(int key) {
		// Clears only this key's bit, leaving other held keys set.
		flags&=~keyToMask(key);
	}

}
