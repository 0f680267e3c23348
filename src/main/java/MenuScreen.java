/*
 * Runs a menu system on a 208-by-208 lcdui canvas. It loads strings from a packed binary resource,
 * builds a table of up to 45 screens and draws the current screen with a big and a small bitmap
 * font. It also turns key events into navigation. keyPressed and keyReleased only record held
 * flags and repeat counts; update reads them, applies auto-repeat timing, changes screenId,
 * selections, Mission data and sound settings, and flags a redraw that paint then draws from the
 * same state. The constructor must run first, because loadTexts writes into the glyph table it
 * builds, and initMenus must run before paint or update, since both index texts and the screen
 * tables it fills.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {
	/**
	 * Set by the constructor to the most recent MenuScreen, so static callers and other classes
	 * can reach the live instance.
	 */
	public static MenuScreen instance;
    /**
     * Raised by keyPressed and update after most selection or value changes; this class never
     * clears it.
     */
    public boolean needsUpdate;
    /**
     * Set true when update sees stateChanged and cleared at the end of paint, so it marks a frame
     * that still has to be drawn.
     */
    public boolean needsRedraw;
    /**
     * Set by input handling and consumed at the end of update, where it is turned into needsRedraw
     * and reset.
     */
    public boolean stateChanged;
    /**
     * Held flags for the directions, fire and the two soft keys; keyPressed sets them and
     * keyReleased or resetKeys clears them.
     */
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean upPressed;
    public boolean downPressed;
    public boolean fireHeld;
    public boolean rightSoftHeld;
    public boolean leftSoftHeld;
    /**
     * Repeat counters: 0 means idle, 1 a fresh press not yet handled, 2 the first action done, and
     * higher values a key that is auto-repeating. A value of 1 is acted on even after the key is
     * released, so a press shorter than one update still counts.
     */
    public int leftRepeatCount;
    public int rightRepeatCount;
    public int upRepeatCount;
    public int downRepeatCount;
    public int fireRepeatCount;
    public int rightSoftRepeatCount;
    public int leftSoftRepeatCount;
    /**
     * Auto-repeat timing in milliseconds: the second action waits more than 250 ms after the
     * first, and every later action waits more than 50 ms.
     */
    public int[] repeatDelays = { 250, 50 };
    /**
     * Time of the last action for each direction, compared with currentTime to decide when the
     * next repeat fires.
     */
    public long leftRepeatTime;
    public long rightRepeatTime;
    public long upRepeatTime;
    public long downRepeatTime;
    public long currentTime;
    /**
     * Index of the screen now shown; every per-screen array below is indexed by it, and initMenus
     * starts at 1.
     */
    public int screenId;
    /**
     * Display text per item or screen id; null for screens without a caption and "" for empty
     * profile slots.
     */
    public String[] itemTexts;
    /**
     * Type code per id; defineItem always stores the id itself, so update's type tests compare
     * against ids.
     */
    public int[] itemTypes;
    /**
     * Screen to go back to per id, written just before a screen is entered; 0 means no back target
     * for the generic back action.
     */
    public int[] returnScreens;
    /**
     * Child ids shown as rows of a list screen, in display order; null for screens that are not
     * lists.
     */
    public int[][] subItems;
    /**
     * Highlighted row per screen; on the keyboard screen 9 it is the keyboard row.
     */
    public int[] selectedIndex;
    /**
     * Highlighted column per screen, used by the keyboard screen 9.
     */
    public int[] selectedColumn;
    /**
     * Upper bound for right-moves on generic screens; defineItem resets it to 0.
     */
    public int[] maxColumns;
    /**
     * One-based index into buttonLabels for the left soft-key caption of each screen, with 0
     * meaning no caption; rightLabelIndex works the same for the right key.
     */
    public int[] leftLabelIndex;
    public int[] rightLabelIndex;
    /**
     * Scratch buffer reused by every measure and draw routine, so a call overwrites the characters
     * of any call still iterating it.
     */
    public static char[] textChars;
    public final int lineSpacing = 6;
    /**
     * Groups of strings read from texts.bin, indexed [group][entry]; the menu code addresses them
     * by fixed group numbers such as 3 for main-menu captions and 17 for score rows.
     */
    public String[][] texts;
    /**
     * Soft-key captions, taken from texts group 2 when paint first loads resources.
     */
    public String[] buttonLabels;
    /**
     * Working copy of the settings toggles: slot 0 mirrors headerValues[0] and slot 1 mirrors
     * headerValues[2].
     */
    public int[] toggleValues = new int[5];
    /**
     * Snapshot of the first nine Mission stats taken when the stats screen opens; it sets the
     * floor for decreases and is restored on cancel.
     */
    public int[] savedValues = new int[9];
    /**
     * On-screen keyboard, one single-character string per cell, built from the rows of texts group
     * 4.
     */
    public String[][] keyboardLayout;
    /**
     * Name typed on screen 9; fire appends only while it holds fewer than 6 characters.
     */
    public String enteredText = "";
    /**
     * Soft-key labels of screen 9 as defined in initMenus, kept so paint can restore them when the
     * entered text becomes empty again.
     */
    public int leftLabelDefault;
    public int rightLabelDefault;
    public int lastScreen = -1;
    public static Image[] bigLetterImages;
    public static Image[] bigDigitImages;
    public static char[][][] cyrillicLetterChars = { 
    	{ 	{ 'А', 'Б', 'В', 'Г', 'Д', 'Е', 'Ё', 'Ж', 'З', 'И', 'Й' },
    		{ 'К', 'Л', 'М', 'Н', 'О', 'П', 'Р', 'С', 'Т', 'У', 'Ф' },
    		{ 'Х', 'Ц', 'Ч', 'Ш', 'Щ', 'Ъ', 'Ы', 'Ь', 'Э', 'Ю', 'Я' } },
    	{ 	{ 'а', 'б', 'в', 'г', 'д', 'е', 'ё', 'ж', 'з', 'и', 'й' },
    		{ 'к', 'л', 'м', 'н', 'о', 'п', 'р', 'с', 'т', 'у', 'ф' },
    		{ 'х', 'ц', 'ч', 'ш', 'щ', 'ъ', 'ы', 'ь', 'э', 'ю', 'я' } } };
    /**
     * Big-font letter cells by [case][row][column]; case 0 and case 1 share a cell position, so
     * both cases draw the same glyph cell.
     */
    public static char[][][] charGrid;
    public static char[][] symbolChars = { 
    		{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '!' },
    		{ ':', ',', '\\', '/', '-', '?', '#', '.', '_', '$', '*' } };
    /**
     * Widths of the big-font cells in pixels: [0] follows charGrid rows and columns, [1] follows
     * symbolChars. Drawing advances by width minus 1, so neighbouring glyphs overlap by one pixel.
     */
    public static int[][][] charWidths;
    public static int idleLimit = 500;
    public static boolean pausedFlag = false;
    public static boolean loadedFlag = false;

    /**
     * Reads /images/texts.bin: one unsigned byte with the group count, then per group an entry
     * count byte, then per entry a length byte followed by that many bytes. Each count and length
     * is therefore 0 to 255. It then derives the keyboard grid and the big-font character grid
     * from fixed groups.
     */
    public void loadTexts() {
    	String fileName = "/images/texts.bin";
		// The String's class is used only to reach getResourceAsStream, so the leading slash makes
		// the path absolute within the application's resources.
		DataInputStream dis = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
		int groupCount = 0;
		try {
			// If this read fails, groupCount stays 0 and texts becomes empty. The lookups of
			// texts[4], texts[0] and texts[1] below then throw.
			groupCount = dis.readByte() & 0xFF;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// Allocated after the count read so that a failed read still leaves a (zero-length) array
		// rather than null.
		texts = new String[groupCount][];
		try {
			for (int i = 0; i < groupCount; i++) {
				int count = 0;
				try {
					count = dis.readByte() & 0xFF;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				texts[i] = new String[count];
				for (int j = 0; j < count; j++) {
					int length = 0;
					try {
						// The & 0xFF turns the signed byte into 0..255, so strings up to 255 bytes
						// long are supported.
						length = dis.readByte() & 0xFF;
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					
					// The string bytes are read one at a time; an IOException here leaves the loop
					// and skips the remaining groups, handled by the outer catch.
					byte[] tmpbuf = new byte[length];
					for (int bt = 0; bt < length; bt++) {
						tmpbuf[bt] = dis.readByte();
					}
					
					// Decoded with the platform's default character encoding, so the file's byte
					// encoding must match it for the Cyrillic characters used elsewhere.
					texts[i][j] = new String(tmpbuf);
				}
			}
			dis.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		// The row length of the grid is taken from the first string, so no string in group 4 may
		// be longer than the first one.
		keyboardLayout = new String[texts[4].length][texts[4][0].length()];
		for (int i = 0; i < texts[4].length; i++) {
			for (int j = 0; j < texts[4][i].length(); j++) {
				keyboardLayout[i][j] = String.valueOf(texts[4][i].charAt(j));
			}
		}
		// Both cases are sized from group 0, so group 1 must have no more rows and no longer rows
		// than group 0.
		charGrid = new char[2][texts[0].length][texts[0][0].length()];
		for (int k = 0; k < 2; k++) {
			for (int l = 0; l < texts[k].length; l++) {
				for (int m = 0; m < texts[k][l].length(); m++) {
					charGrid[k][l][m] = texts[k][l].charAt(m);
					// Besides filling charGrid, each character is written into the small-font
					// table at row*rowLength+column. Group 0 goes into glyphChars row 1 and group
					// 1 into row 0, replacing the leading entries the constructor set.
					glyphChars[1 - k][l * texts[k][l].length() + m] = charGrid[k][l][m];
				}
			}
		}
	}

	/**
	 * Resources below stay null until the first paint loads them; backgroundImage doubles as the
	 * "already loaded" marker.
	 */
	public Image backgroundImage;
	/**
	 * Layout rectangles loaded with the menu image, indexed [layout][frame][rectangle][field];
	 * fields 0 to 3 are used as x, y, width and height, and the soft-key layout also reads fields
	 * 4 and 5.
	 */
	public short[][][][] layoutRects;
	public Image[] toggleImages;
	/**
	 * Per button label, the big-font width paired with 11; textMaxWidths holds the small-font
	 * widest-line width paired with 11.
	 */
	public int[][] textWidths;
	public int[][] textMaxWidths;
	/**
	 * Offset added to x of most menu drawing; the constructor sets 16, and the right soft key is
	 * drawn at twice this value.
	 */
	public int originX;
	public int originY;
	/**
	 * Vertical offset added to most drawn rectangles; scrollOffsetAlt is subtracted in list and
	 * keyboard layouts.
	 */
	public int scrollOffset;
	public int panelHeight;
	public int halfPanelHeight;
	public int scrollOffsetAlt;
	public Image stubImage;
	public Image customImage;
	public Image letterSheet;
	public Image digitSheet;

	/**
	 * Builds the small-font tables and big-font widths, fixes the layout offsets and publishes
	 * itself through instance. The glyph tables must exist before loadTexts runs.
	 */
	public MenuScreen() {
		glyphChars = new char[][] {
				{ 'А', 'Б', 'В', 'Г', 'Д', 'Е', 'Ё', 'Ж', 'З', 'И', 'Й', 'К',
						'Л', 'М', 'Н', 'О', 'П', 'Р', 'С', 'Т', 'У', 'Ф', 'Х',
						'Ц', 'Ч', 'Ш', 'Щ', 'Ъ', 'Ы', 'Ь', 'Э', 'Ю', 'Я', '?',
						'.', ',', ':', '!', '-', '_' },
				{ 'а', 'б', 'в', 'г', 'д', 'е', 'ё', 'ж', 'з', 'и', 'й', 'к',
						'л', 'м', 'н', 'о', 'п', 'р', 'с', 'т', 'у', 'ф', 'х',
						'ц', 'ч', 'ш', 'щ', 'ъ', 'ы', 'ь', 'э', 'ю', 'я', '#',
						'$', '*', '+' } };
        digitChars = new char[] {
        		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
        // Rows 0 and 1 give the widths of glyphChars rows 0 and 1, and row 2 the widths of the ten
        // digits.
        glyphWidths = new int[][] {
                {6, 6, 6, 5, 8, 6, 6, 7, 6, 6, 6, 6, 6, 7, 6, 6, 6, 6, 6, 7, 6, 7, 7, 7, 6, 7, 8, 7, 8, 6, 7, 7, 6, 6, 3, 4, 3, 3, 6, 6},
                {5, 5, 5, 5, 6, 5, 5, 7, 5, 5, 5, 5, 5, 7, 5, 5, 5, 5, 5, 7, 6, 7, 5, 6, 5, 7, 8, 5, 7, 5, 6, 6, 5, 7, 7, 7, 7},
        		{7, 5, 7, 7, 7, 7, 7, 7, 7, 7 }
        };
        // Holds measureLines output: [0] line count, [1..n] line widths, [n+1] widest width. With
        // 15 slots, at most 13 lines fit.
        lineWidths = new int[15];
        originX = 0;
        originY = 0;
        scrollOffset = 0;
        panelHeight = 0;
        halfPanelHeight = 0;
        scrollOffsetAlt = 0;
        originX = 16;
        originY = -12;
        panelHeight = 34;
        // Half of 34, i.e. 17, used to shift the stats screen up or down by half a panel.
        halfPanelHeight = panelHeight / 2;
        instance = this;
        charWidths = new int[][][] {
                {{7, 7, 7, 7, 9, 7, 7, 10, 7, 7, 7},{7, 7, 10, 7, 7, 7, 7, 7, 8, 7, 10},{7, 8, 7, 10, 11, 8, 10, 7, 7, 10, 7}},
                {{7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 10},{3, 4, 7, 7, 5, 7, 11, 3, 7, 7, 8}}
        };
    }

	/**
	 * Loads the strings and fills the screen table. Arguments are evaluated before defineSubmenu
	 * runs, so child items are defined before their parent stores the child list.
	 */
	public void initMenus() {
		loadTexts();
		needsUpdate = true;
		needsRedraw = true;
		stateChanged = true;

		// Every per-screen array holds ids 0 to 44; an id of 45 or more would throw.
		itemTexts = new String[45];
		itemTypes = new int[45];
		returnScreens = new int[45];
		subItems = new int[45][];
		selectedIndex = new int[45];
		selectedColumn = new int[45];
		maxColumns = new int[45];
		leftLabelIndex = new int[45];
		rightLabelIndex = new int[45];
		
		defineItem(texts[3][0], 3);
		// Screen 4 lists the five profile slots 38 to 42, whose texts update fills with profile
		// names before entering it.
		defineSubmenu(texts[3][1], new int[] { 
				defineItem(null, 38), 
				defineItem(null, 39), 
				defineItem(null, 40),
				defineItem(null, 41), 
				defineItem(null, 42) }, 1, 4, 4);
		defineSubmenu(texts[3][3], new int[] { 
				defineItem(texts[5][0], 10) }, 1, 2, 5);
		// Screen 7 with left label 1 (back) and no right label.
		defineLinkedItem(texts[3][4], 1, 0, 7);
		defineLinkedItem(texts[3][5], 7, 8, 8);
		// Screen 1 is the main menu, listing items 3, 4, 5, 7 and 8 with only a right soft-key
		// caption (label 2).
		defineSubmenu(null, new int[] { 3,4, 5, 7, 8 }, 0, 2, 1);
		// Screen 37 lists slots 32 to 36, filled with profile names when a new profile needs a
		// slot to replace.
		defineSubmenu(null, new int[] { 
				defineItem(null, 32),defineItem(null, 33),defineItem(null, 34),
				defineItem(null, 35), defineItem(null, 36) }, 1, 6, 37);
		// Screen 9 is name entry; defining it through defineLinkedItem sets labels 1 and 3 before
		// defineItem copies them into the defaults.
		defineLinkedItem(null, 1, 3, 9);
		// Screen 14 lists three choices whose selected row becomes the second Mission constructor
		// argument.
		defineSubmenu(texts[11][0], new int[] { 
				defineLinkedItem(texts[11][1], 1, 0, 28), 
				defineLinkedItem(texts[11][2], 1, 0, 29), 
				defineLinkedItem(texts[11][3], 1, 0, 30) }, 1, 2, 14);
		defineLinkedItem(null, 1, 5, 24);
		defineLinkedItem(null, 1, 5, 31);
		defineItem(null, 26);
		// Screen 43 has left label 7 and right label 8; update applies sound setting 1 for label 7
		// and 0 for label 8.
		defineLinkedItem(null, 7, 8, 43);
		defineLinkedItem(null, 0, 10, 27);
		defineLinkedItem(null, 0, 10, 23);
		defineLinkedItem(null, 0, 10, 44);
		screenId = 1;
		// Screen 2 lists items 21, 17 and 15, and its back target is fixed to the main menu on the
		// next line.
		defineSubmenu(null, new int[] { 
				defineItem(texts[6][0], 21), 
				defineLinkedItem(texts[6][1], 1, 3, 17),
				defineLinkedItem(texts[6][2], 1, 0, 15) }, 1, 2, 2);
		returnScreens[2] = 1;
	}

	/**
	 * Resets selection state for index and records its text and type. For index 9, the current
	 * labels are copied as the defaults, so they must already be set.
	 */
	public int defineItem(String text, int index) {
		selectedIndex[index] = 0;
		selectedColumn[index] = 0;
		maxColumns[index] = 0;
		itemTypes[index] = index;
		itemTexts[index] = text;
		if (index == 9) {
			leftLabelDefault = leftLabelIndex[index];
			rightLabelDefault = rightLabelIndex[index];
		}
		return index;
	}

	/**
	 * Labels are stored before defineItem is called, which is the order the index-9 default
	 * capture depends on.
	 */
	public int defineLinkedItem(String text, int leftLabelIndexVal, int rightLabelVal,
			int index) {
		leftLabelIndex[index] = leftLabelIndexVal;
		rightLabelIndex[index] = rightLabelVal;
		defineItem(text, index);
		return index;
	}

	/**
	 * Attaches the child list, then defines the item with its labels; returns the id so it can be
	 * nested as a child.
	 */
	public int defineSubmenu(String text, int[] items, int leftLabelIndexVal,
			int rightLabelVal, int index) {
		subItems[index] = items;
		defineLinkedItem(text, leftLabelIndexVal, rightLabelVal, index);
		return index;
	}
	
	/**
	 * Returns the big-font pixel width of str: each space adds 7 and each other character adds its
	 * cell width minus 1. Characters found in neither table add nothing. For example, "10" gives
	 * (5-1)+(7-1) = 10. A null string measures 0.
	 */
	public static int measureText(String str) {
		if (str == null) {
			return 0;
		}
		int width = 0;
		// Shares textChars with the drawing routines, so the measured text's array replaces
		// whatever was there.
		textChars = str.toCharArray();
		for (int cIdx = 0; cIdx < textChars.length; cIdx++) {
			if(textChars[cIdx] != 0x20) {
			for (int line = 0; line < charGrid[0].length; line++) {
				for (int ch = 0; ch < charGrid[0][line].length; ch++) {
					// A match in either case uses the same width entry, because both cases share
					// the cell position.
					if (textChars[cIdx] == charGrid[0][line][ch] || textChars[cIdx] == charGrid[1][line][ch]) {
						width = width + (charWidths[0][line][ch]-1);
					} 
				}
			}
			for (int line = 0; line < symbolChars.length; line++) {
			for (int ch = 0; ch < symbolChars[line].length; ch++) {
				if (textChars[cIdx] == symbolChars[line][ch]) {
					width = width + (charWidths[1][line][ch]-1);
				}
			}
			}
			} else {
				// Matches the 7 pixels drawTextAligned advances for a space (charWidths[0][0][0]).
				width += 7;
			}
		}
		return width;
	}

    /**
     * Draws at the given top-left corner: anchor 20 sets none of the bits drawTextAligned tests,
     * so no offset is applied.
     */
    public static void drawText(String str, int colorIndex, int x, int y, Graphics g) {
    	drawTextAligned(str, colorIndex, x, y, g, 20);
    }
    
    /**
     * Draws str in the big font. colorIndex selects the sheet colour: 0 is white and 1 is red,
     * which is used for the highlighted item. anchor is a set of anchor bits. Bit 1 centres
     * horizontally, bit 0x20 shifts left by the full width, bit 2 moves up 6 (half a 12-pixel
     * glyph) and bit 8 moves up 12.
     */
    public static void drawTextAligned(String str, int colorIndex, int x, int y, Graphics g, int anchor) {
    	if ((anchor & 1) != 0) { // center
    		x -= measureText(str) / 2;
    	}
    	if ((anchor & 0x20) != 0) { // right
    		x -= measureText(str);
    	}
    	if ((anchor & 2) != 0) {	// center
    		y -= 6;
    	}
    	if ((anchor & 8) != 0) { // bottom
    		y -= 12;
    	}
    	// Pen advance in pixels from x, built up exactly as measureText adds widths, so centred
    	// and right-aligned text matches its measured width.
    	int cursor = 0;
		textChars = str.toCharArray();
		for (int cIdx = 0; cIdx < textChars.length; cIdx++) {
			if(textChars[cIdx] != 0x20) {
			for (int line = 0; line < charGrid[0].length; line++) {
				for (int ch = 0; ch < charGrid[0][line].length; ch++) {
					if (textChars[cIdx] == charGrid[0][line][ch] || textChars[cIdx] == charGrid[1][line][ch]) {
						// The clip shows one glyph cell: its table width and the 12-pixel row
						// height.
						g.setClip(x + cursor, y, charWidths[0][line][ch], 12);
						// The sheet holds 11-pixel columns and 12-pixel rows, so shifting by 11*ch
						// and 12*line brings the wanted cell under the clip; colorIndex picks the
						// white or red sheet.
						g.drawImage(bigLetterImages[colorIndex],x + cursor - 11 * ch, y - 12 * line,20);
						cursor = cursor + (charWidths[0][line][ch]-1);
					} 
				}
			}
			for (int line = 0; line < symbolChars.length; line++) {
			for (int ch = 0; ch < symbolChars[line].length; ch++) {
				if (textChars[cIdx] == symbolChars[line][ch] ) {
					// Symbols come from the digit sheet with the same 11-by-12 grid, indexed by
					// symbolChars.
					g.setClip(x + cursor, y, charWidths[1][line][ch], 12);
					g.drawImage(bigDigitImages[colorIndex],x + cursor - 11 * ch, y - 12 * line,20);
					cursor = cursor + (charWidths[1][line][ch]-1);
				}
			} 
			}
			} else {
				// Spaces advance charWidths[0][0][0] pixels, which is 7.
				cursor += charWidths[0][0][0];
			}
		}
		// Restores the full-screen clip, as later drawing expects.
		g.setClip(0,0,208,208);
    }
    
	/**
	 * Draws multi-line text with the small font, using 10-pixel lines. anchor uses the same
	 * bits as drawTextAligned, but vertical offsets are computed from the line count that
	 * measureLines stores. Text must not be null, because toCharArray is called on it after the
	 * measure step.
	 */
	public void drawWrappedText(String str, int x, int y, Graphics g, int anchor) {
		int cursor = 0;
		int lineNum = 0;
		int lineHeight = 10;
		int startX = x;
		
		// Must run first: it fills lineWidths, which the alignment below and each line break read.
		measureLines(str);
		
		if ((anchor & 1) != 0) { // center
			// Centring uses each line's own width from lineWidths, so every line is centred
			// separately.
			x = startX - lineWidths[lineNum+1] / 2;
		}
		if ((anchor & 0x20) != 0) { // right
			// Right alignment uses the widest width stored after the line widths, so all lines
			// shift by the same amount and their left edges stay even.
			x = startX - lineWidths[lineWidths[0]+1];
		}
		if ((anchor & 2) != 0) {	// center
			y -= lineWidths[0] * lineHeight / 2;
		}
		if ((anchor & 8) != 0) { // bottom
			y -= lineWidths[0] * lineHeight;
		}
		textChars = str.toCharArray();
		for (int cIdx = 0; cIdx < textChars.length; cIdx++) {
			if (textChars[cIdx] == 0x20) {
				// A space advances 7, as measureLines counts it, so centred and right-aligned
				// lines line up.
				cursor += 7;
			} else {
				// A newline moves down one line, recomputes x for the next line's alignment and
				// resets the pen to the line start.
				if (textChars[cIdx] == 0x0A) {
					lineNum++;
					y += lineHeight;
					if ((anchor & 1) != 0) {
						x = startX - lineWidths[lineNum+1] / 2;
					}
					if ((anchor & 0x20) != 0) {
						x = startX - lineWidths[lineWidths[0]+1];
					}
					cursor = 0;
				} else {
					for (int line = 0; line < 2; line++) {
						for (int ch = 0; ch < glyphChars[line].length; ch++) {
							if (textChars[cIdx] == glyphChars[line][ch]) {
								// clipToRect keeps the glyph clip inside the 208-pixel screen;
								// when nothing remains, it sets an empty clip so the following
								// drawImage draws nothing.
								clipToRect(x + cursor, y, glyphWidths[line][ch],lineHeight, g);
								// The letter sheet uses 8-pixel columns and 10-pixel rows, with
								// glyphChars row 0 on the first sheet row and row 1 on the second.
								g.drawImage(letterSheet,x + cursor - 8 * ch, y - 10 * line,20);
								cursor = cursor + (glyphWidths[line][ch]-1);
							} 
						}
					}
					for (int line = 0; line < digitChars.length; line++) {
							if (textChars[cIdx] == digitChars[line]) {
								clipToRect(x + cursor, y, glyphWidths[2][line],lineHeight, g);
								// Digits sit in 7-pixel columns on a separate sheet and are drawn
								// one pixel lower than letters.
								g.drawImage(digitSheet,x + cursor - 7 * line, y+1,20);
								cursor = cursor + (glyphWidths[2][line]-1);
							}
					}
				}
			}
		}
		g.setClip(0,0,208,208);
    }
	
	/**
	 * Intersects a rectangle with the 208-by-208 screen and clips to it, returning whether any
	 * area is left. For x=-3 and width 6, the clip becomes x=0 with width 3. For x=205 and width
	 * 6, the width becomes 3. An empty result clips to 0-by-0.
	 */
	public boolean clipToRect(int localX, int localY, int width, int height, Graphics g) {
		int clipX = (localX > 0) ? localX : 0;
		int clipY = (localY > 0) ? localY : 0;
		// The part lying left of 0 (or above 0 for the height on the next line) is removed from
		// the size.
		int clipWidth = width - ((clipX - localX >= 0) ? (clipX - localX) : -(clipX - localX));
		int clipHeight = height - ((clipY - localY >= 0) ? (clipY - localY) : -(clipY - localY));
		// Anything past the right or bottom edge at 208 is removed.
		clipWidth -= (clipX + clipWidth < 208) ? 0 : ((clipX + clipWidth) - 208);
		clipHeight -= (clipY + clipHeight < 208) ? 0 : ((clipY + clipHeight) - 208);
		if (clipWidth > 0 && clipHeight > 0) {
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			return true;
		}
		g.setClip(0, 0, 0, 0);
		return false;
	}
	
	/**
	 * Results of the last measureLines call, read by drawWrappedText; see the constructor for the
	 * layout.
	 */
	public int[] lineWidths;
	public char[][] glyphChars;
	public int[][] glyphWidths;
	public char[] digitChars;
	
	// Fills lineWidths with the line count, each line's width and the widest line; returns the widest width.
	public int measureLines(String str) {
		if (str == null) {
			return 0;
		}
		int width = 0;
		int maxWidth = 0;
		// The line count restarts at 0 each call; widths from a longer earlier text stay in later
		// slots but are never read past the new count.
		lineWidths[0] = 0;
		textChars = str.toCharArray();
		for (int cIdx = 0; cIdx < textChars.length; cIdx++) {
			if (textChars[cIdx] == 0x20) {
				width += 7;
			} else {
				if (textChars[cIdx] == 0x0A) {// \n
					if (width > maxWidth) {
						maxWidth = width;
					}
					lineWidths[0]++;
					// At a newline the finished line's width is stored in the next slot.
					lineWidths[lineWidths[0]] = width;
					width = 0;
				} else {
					for (int line = 0; line < 2; line++) {
						for (int ch = 0; ch < glyphChars[line].length; ch++) {
							if (textChars[cIdx] == glyphChars[line][ch]) {
								width += glyphWidths[line][ch]-1;
							} 
						}
					}
					for (int line = 0; line < digitChars.length; line++) {
							if (textChars[cIdx] == digitChars[line]) {
								width += glyphWidths[2][line]-1;
							}
					}
				}
			}
		}
		if (width > maxWidth) {
			maxWidth = width;
		}
		// The last line, which ends without a newline, is stored here, so an empty string still
		// counts as one line of width 0.
		lineWidths[0]++;
		lineWidths[lineWidths[0]] = width;
		// The widest width goes right after the last line width, at index count+1.
		lineWidths[lineWidths[0]+1] = maxWidth;
		return maxWidth;
	}

	/**
	 * Loads resources on the first call, then draws the current screen's background, its soft-key
	 * captions and its content. It clears needsRedraw at the end.
	 */
	public void paint(Graphics g) {
		// This lower clip is replaced before anything is drawn, as each branch below sets its own
		// clip.
		g.setClip(0, 0, 208, 208 - 44);
		// All resources load together on the first paint. If one fails, the rest are skipped and
		// backgroundImage may be set, so loading is not retried.
		if (backgroundImage == null) {
			String imgName = null;
			try {
				// imgName tracks the resource being loaded, so the error message names the file
				// that failed.
				imgName = "menu";
				backgroundImage = Image.createImage("/images/" + imgName + ".png");
				layoutRects = GameCanvas.instance.loadAnimation("/images/" + imgName + ".bin");
				imgName = "buttons";
				buttonLabels = texts[2];
				stubImage = Image.createImage("/images/zast.png");
				imgName = "alfavit";
				letterSheet = Image.createImage("/images/" + imgName + ".png");
				imgName = "cifri";
				digitSheet = Image.createImage("/images/" + imgName + ".png");
				// The small digit sheet is also handed to GameCanvas as its small font.
				GameCanvas.instance.smallFont = digitSheet;
				imgName = "alfavitbig";
				Image white = Image.createImage("/images/" + imgName + ".png");
				Image red = Image.createImage("/images/" + imgName + "-red.png");
				bigLetterImages = new Image[] { white, red };
				imgName = "cifribig";
				white = Image.createImage("/images/" + imgName + ".png");
				red = Image.createImage("/images/" + imgName + "-red.png");
				bigDigitImages = new Image[] { white, red };
				toggleImages = new Image[] {
						Image.createImage("/images/decl-aktiv.png"),
						Image.createImage("/images/decl-neaktiv.png") };
				// Needs buttonLabels, so it runs after texts group 2 is assigned; each width pair
				// is [width, 11].
				textWidths = new int[buttonLabels.length][];
				for (int i = 0; i < buttonLabels.length; i++) {
					textWidths[i] = new int[] {
						measureText(buttonLabels[i]),11 };
				}
				textMaxWidths = new int[buttonLabels.length][];
				for (int i = 0; i < buttonLabels.length; i++) {
					textMaxWidths[i] = new int[] {
							measureLines(buttonLabels[i]),11 };
				}
			} catch (Exception e) {
				// Marks the game canvas dirty and reports which resource could not be loaded.
				GameCanvas.instance.dirty = true;
				System.out.println("can`t load: " + imgName);
			}
			System.gc();
		}

		// The stats screen 17 uses layout 5 with a half-panel vertical shift; every other screen
		// uses layout 0.
		if (screenId == 17) {
			g.setClip(0, 0, 208, 208);
			g.setColor(0x510D21);
			g.fillRect(0, 0, 208, 208);
			for (int i = 1; i < layoutRects[5][1].length; i++) {
				// Colours by rectangle number: 1 and 6 to 9 dark, 2 and 10 orange, 3 to 5 light.
				// Rectangle 1 only sets the colour and is not filled.
				if (i == 1 || (i >= 6 && i <= 9)) {
					g.setColor(0x510D21);
				} else if (i == 2 || i == 10) {
					g.setColor(0xB14312);
				} else if (i >= 3 && i <= 5) {
					g.setColor(0xE0AC43);
				}
				if (i > 1) {
					g.fillRect(originX + layoutRects[5][1][i][0], 
							-halfPanelHeight + -scrollOffset + originY + layoutRects[5][1][i][1], 
							layoutRects[5][1][i][2],
							layoutRects[5][1][i][3]);
				}
			}

			if (backgroundImage != null) {
				GameCanvas.instance.drawFramesClipped(backgroundImage, originX,
						-halfPanelHeight + -scrollOffset + originY, g,
						layoutRects[5][0]);
			}
		} else {
				g.setClip(0, 0, 208, 208);

				// Frame 1 of layout 0 supplies the panel rectangle (index 2) and the picture area
				// (last index).
				int rectIndex = 1;
				g.setColor(0x510D21);
				g.fillRect(0, 0, 208, 208);
				int idx = 2;
				g.setColor(0xB14312);
				g.fillRect(originX + layoutRects[0][rectIndex][idx][0], scrollOffset + layoutRects[0][rectIndex][idx][1], layoutRects[0][rectIndex][idx][2], layoutRects[0][rectIndex][idx][3]);
						
				idx = layoutRects[0][rectIndex].length - 1;
				g.setClip(originX + layoutRects[0][rectIndex][idx][0], scrollOffset + layoutRects[0][rectIndex][idx][1], layoutRects[0][rectIndex][idx][2], layoutRects[0][rectIndex][idx][3]);
				// The picture area shows customImage when set and otherwise the splash image; the
				// splash image is drawn without originX and 3 pixels further left.
				if (customImage != null) {
					g.drawImage(customImage, originX + layoutRects[0][rectIndex][idx][0], scrollOffset + layoutRects[0][rectIndex][idx][1], 20);
				} else if (stubImage != null) {
					g.drawImage(stubImage, layoutRects[0][rectIndex][idx][0]-3, scrollOffset + layoutRects[0][rectIndex][idx][1], 20);
				}

				if (backgroundImage != null) {
					GameCanvas.instance.drawFramesClipped(backgroundImage, originX, scrollOffset, g,
							layoutRects[0][0]);
				}
		}

		// On the name-entry screen the soft keys follow the text: with text, left shows label 6,
		// which update reads as "delete"; without text, left gets its default and right is hidden.
		// update depends on paint having run since the text changed.
		if (screenId == 9) {
			if (enteredText.length() > 0) {
				leftLabelIndex[screenId] = 6;
				rightLabelIndex[screenId] = rightLabelDefault;
			} else {
				leftLabelIndex[screenId] = leftLabelDefault;
				rightLabelIndex[screenId] = 0;
			}
		}

		int labelIndex;
		// Labels are 1-based, so label n shows buttonLabels[n-1], and a null string hides the key.
		if (leftLabelIndex[screenId] != 0
				&& buttonLabels[leftLabelIndex[screenId] - 1] != null) {
			labelIndex = 1;
				int rectIndex = 0;
				// The left key frame is drawn at x 0 and the right one at originX*2; anchor 3
				// centres the caption in both directions on the frame rectangle.
				GameCanvas.instance.drawFramesClipped(backgroundImage, 0,
						originY, g, layoutRects[1][rectIndex]);
				drawWrappedText(buttonLabels[leftLabelIndex[screenId] - 1],
						layoutRects[1][rectIndex][labelIndex][4]
								+ (layoutRects[1][rectIndex][labelIndex][2] - layoutRects[1][rectIndex][labelIndex][0])
								/ 2,
						originY + layoutRects[1][rectIndex][labelIndex][5]
								+ (layoutRects[1][rectIndex][labelIndex][3] - layoutRects[1][rectIndex][labelIndex][1])
								/ 2 + 1, g, 3);
		}
		if (rightLabelIndex[screenId] != 0
				&& buttonLabels[rightLabelIndex[screenId] - 1] != null) {
			labelIndex = 1;
				int rectIndex = 1;
				GameCanvas.instance.drawFramesClipped(backgroundImage, originX * 2,
						originY, g, layoutRects[1][rectIndex]);
				drawWrappedText(buttonLabels[rightLabelIndex[screenId] - 1],
						originX * 2 + layoutRects[1][rectIndex][labelIndex][4]
								+ (layoutRects[1][rectIndex][labelIndex][2] - layoutRects[1][rectIndex][labelIndex][0])
								/ 2,
						originY + layoutRects[1][rectIndex][labelIndex][5]
								+ (layoutRects[1][rectIndex][labelIndex][3] - layoutRects[1][rectIndex][labelIndex][1])
								/ 2 + 1, g, 3);
		}

		int row;
		int i;
		// List screens: each child becomes a row spaced by the y distance between rectangles 1 and
		// 2 of layout 2, frame 1, and the selected row is drawn in the red font.
		if (screenId == 1 || screenId == 2 || screenId == 5 || screenId == 4 || screenId == 37 || screenId == 18 || screenId == 14) {
				int savedIndex = 1;
				if (subItems[screenId] != null) {
					for (i = 0; i < subItems[screenId].length; i++) {
						int xPos;
						// Screens 5, 4 and 37 left-align their rows 7 pixels into the row
						// rectangle; the other lists centre the text.
						if (screenId != 5 && screenId != 4 && screenId != 37) {
							int labelIdx = 1;
							xPos = originX + layoutRects[2][savedIndex][labelIdx][0]
									+ ((layoutRects[2][savedIndex][labelIdx][2] - measureText(itemTexts[subItems[screenId][i]])) / 2);
							
						} else {
							xPos = originX + layoutRects[2][savedIndex][1][0] + 7;
						}
						
						int rectsAdjustIndex = 1;

						g.setColor(0xDE912D);
						// The row background is filled with the width and height of layout 3's
						// rectangle, then its frame is drawn one pixel higher.
						g.fillRect(originX + layoutRects[2][savedIndex][rectsAdjustIndex][0],
								-scrollOffsetAlt + scrollOffset + layoutRects[2][savedIndex][rectsAdjustIndex][1] + (layoutRects[2][savedIndex][rectsAdjustIndex + 1][1] - layoutRects[2][savedIndex][rectsAdjustIndex][1])
												* i,
								layoutRects[3][savedIndex][rectsAdjustIndex][2], layoutRects[3][savedIndex][rectsAdjustIndex][3]);
						GameCanvas.instance.drawFramesClipped(backgroundImage,
								originX + layoutRects[2][savedIndex][rectsAdjustIndex][0],
								-scrollOffsetAlt + scrollOffset + layoutRects[2][savedIndex][rectsAdjustIndex][1] - 1
												+ (layoutRects[2][savedIndex][rectsAdjustIndex + 1][1] - layoutRects[2][savedIndex][rectsAdjustIndex][1])
												* i, g, layoutRects[3][0]);
						if ( screenId == 4 || screenId == 37) { 
							// Profile rows get a "1." to "5." prefix only when the slot has a
							// name; the text is still shifted 8 pixels either way.
							if (itemTexts[subItems[screenId][i]].compareTo("") != 0) {
								drawTextAligned( (i + 1) + ".", (i == selectedIndex[screenId] ? 1 : 0), 
								xPos, 
								-scrollOffsetAlt + scrollOffset + layoutRects[2][savedIndex][rectsAdjustIndex][1]
										+ layoutRects[2][savedIndex][rectsAdjustIndex][3]/2
										+ ((layoutRects[2][savedIndex][rectsAdjustIndex + 1][1] - layoutRects[2][savedIndex][rectsAdjustIndex][1]) * i), 
										g, 18);
							}
							xPos += 8;
						}
						drawTextAligned( itemTexts[subItems[screenId][i]], (i == selectedIndex[screenId] ? 1 : 0), 
								xPos, 
								-scrollOffsetAlt + scrollOffset + layoutRects[2][savedIndex][rectsAdjustIndex][1]
										+ layoutRects[2][savedIndex][rectsAdjustIndex][3]/2
										+ ((layoutRects[2][savedIndex][rectsAdjustIndex + 1][1] - layoutRects[2][savedIndex][rectsAdjustIndex][1]) * i), 
								g, 18);
								
						// Settings rows also show an on or off word (texts[5] entry 3 when the
						// toggle is 1, otherwise entry 4), right-aligned 7 pixels from the row's
						// end.
						if (screenId == 5) {
							int labelIdx = 1;
							xPos = originX + layoutRects[2][savedIndex][rectsAdjustIndex][0]
									+ (layoutRects[2][savedIndex][labelIdx][2] - measureText(texts[5][toggleValues[i] == 1 ? 3 : 4])) - 7;
							
							drawTextAligned( texts[5][toggleValues[i] == 1 ? 3 : 4], (i == selectedIndex[screenId] ? 1 : 0), 
									xPos, 
									-scrollOffsetAlt + scrollOffset + layoutRects[2][savedIndex][rectsAdjustIndex][1]
											+ layoutRects[2][savedIndex][rectsAdjustIndex][3]/2
											+ ((layoutRects[2][savedIndex][rectsAdjustIndex + 1][1] - layoutRects[2][savedIndex][rectsAdjustIndex][1]) * i), 
											g, 18);
						}
					}
				}
		} else if (screenId == 17) {
			// The stats screen draws by rectangle number in layout 5, frame 2: 1 is the profile
			// name, 3 and 4 headings, 5 to 13 stat captions, 14 the selected stat's description,
			// 15 to 23 stat values, and 24 and 25 the points left in each group.
			for (i = 1; i < layoutRects[5][2].length; i++) {
				if (i == 1) {
					drawWrappedText(Mission.current.name,
							(originX + layoutRects[5][2][i][0] + 3),
							halfPanelHeight + -scrollOffset + originY + layoutRects[5][2][i][1],
							g, 20);
				}
				if (i == 2) {
					drawWrappedText("",
							(originX + layoutRects[5][2][i][0] + 3),
							-halfPanelHeight + -scrollOffset + originY + layoutRects[5][2][i][1],
							g, 20);
				}
				if (i >= 3 && i <= 4) {
					drawWrappedText(texts[8][i-1],
							originX + layoutRects[5][2][i][0]
									+ ((layoutRects[5][2][i][2])
											/ 2),
							-halfPanelHeight + -scrollOffset + originY + layoutRects[5][2][i][1]
									+ ((layoutRects[5][2][i][3]) / 2),
							g, 3);
				}
				if (i >= 5 && i <= 13) {
					drawWrappedText(texts[9][i-5],
							(originX + layoutRects[5][2][i][0] + 3),
							-halfPanelHeight + -scrollOffset + originY + layoutRects[5][2][i][1],
							g, 20);
				}
				if (i == 14) {
					// Description row: texts[10] is indexed by the selected stat, 0 to 8.
					drawWrappedText(texts[10][(i - 14) + selectedIndex[screenId]],
							(originX + layoutRects[5][2][i][0] + 3),
							-halfPanelHeight + -scrollOffset + originY + layoutRects[5][2][i][1],
							g, 20);
				}
				if (i >= 15 && i <= 23) {
					// Only the selected stat gets arrows. The left one is active (image 0) while
					// the value is above its snapshot, and the right one while its group has
					// points and the cap is not reached. These are the same tests update uses for
					// left and right.
					if ((i - 15) == selectedIndex[screenId]) {
						g.setClip(originX + (-1) + layoutRects[5][2][i][0], 
								-halfPanelHeight + -scrollOffset + originY + layoutRects[5][2][i][1] + (1),
								toggleImages[0].getWidth() / 2, toggleImages[0].getHeight());
						// Each arrow is clipped to half the toggle image's width, so this shows
						// the image's left half and the right arrow below shows its right half.
						g.drawImage(
								toggleImages[(Mission.current.stats[selectedIndex[screenId]] > savedValues[selectedIndex[screenId]]) ? 0 : 1],
								originX + (-1) + layoutRects[5][2][i][0]
										,
								-halfPanelHeight + -scrollOffset + originY + layoutRects[5][2][i][1] + (1), 20);
						g.setClip(originX + (1) + (layoutRects[5][2][i][0]) + layoutRects[5][2][i][2] - (toggleImages[0].getWidth() / 2), 
								-halfPanelHeight + -scrollOffset + originY + layoutRects[5][2][i][1] + (1),
								toggleImages[0].getWidth() / 2, toggleImages[0].getHeight());
										
						// Stats 0 to 2 draw from group 0 and stats 3 to 8 from group 1; group 1
						// stats stop at 20.
						g.drawImage(
								toggleImages[(Mission.current.computeBonus(selectedIndex[screenId] < 3 ? 0 : 1) > 0 && (selectedIndex[screenId] < 3 || Mission.current.stats[selectedIndex[screenId]] < 20)) ? 0 : 1],
								(originX + 1) + layoutRects[5][2][i][0] + layoutRects[5][2][i][2] - toggleImages[0].getWidth()
										,
								-halfPanelHeight + -scrollOffset + originY + layoutRects[5][2][i][1] + (1), 20);
					}

					drawWrappedText(String.valueOf(Mission.current.stats[(i - 15)]),
							originX + layoutRects[5][2][i][0] + ((layoutRects[5][2][i][2]) / 2),
							-halfPanelHeight + -scrollOffset + originY + layoutRects[5][2][i][1], g, 5);
				}
				if (i == 24) {
					drawWrappedText("+" + Mission.current.computeBonus(i-24),
							originX + layoutRects[5][2][i][0] + ((layoutRects[5][2][i][2]) / 2),
							-halfPanelHeight + -scrollOffset + originY + layoutRects[5][2][i][1], g, 5);
				}
				// The group 1 points are shown only while the stats from index 3 on add up to less
				// than 120.
				if (i == 25) {
					int total = 0;
					for (int s = 3; s < Mission.current.stats.length; s++) {
						total += Mission.current.stats[s];
					}
					if (total < 120) {
						drawWrappedText("+" + Mission.current.computeBonus(i-24),
								originX + layoutRects[5][2][i][0] + ((layoutRects[5][2][i][2]) / 2),
								-halfPanelHeight + -scrollOffset + originY + layoutRects[5][2][i][1], g, 5);
					}
				}
			}
		} else if (screenId == 8) {
			labelIndex = 2;
			row = 1;
			// Centred horizontally on rectangle 2 (anchor 1) and placed vertically from its top,
			// the picture height and half the height difference between the two.
			drawTextAligned( texts[14][0],
					0, 
					originX	+ layoutRects[0][row][labelIndex][0]
							+ (layoutRects[0][row][labelIndex][2] / 2),
					scrollOffset + layoutRects[0][row][labelIndex][1]
						+ layoutRects[0][row][(layoutRects[0][row].length - 1)][3] + (layoutRects[0][row][labelIndex][3] - layoutRects[0][row][(layoutRects[0][row].length - 1)][3])/ 2,
					g, 1);
		} else if (screenId == 27) {
			labelIndex = 2;
			row = 1;
			drawWrappedText( texts[18][0],
					originX	+ layoutRects[0][row][labelIndex][0]
							+ (layoutRects[0][row][labelIndex][2] / 2),
					scrollOffset + layoutRects[0][row][labelIndex][1]
							+ layoutRects[0][row][(layoutRects[0][row].length - 1)][3] + (layoutRects[0][row][labelIndex][3] - layoutRects[0][row][(layoutRects[0][row].length - 1)][3])/ 2,
							g, 3);
		} else if (screenId == 23 || screenId == 44) {
			labelIndex = 2;
			row = 1;
			drawWrappedText(texts[18][(screenId == 23) ? 1 : 2],
					originX	+ 2 + layoutRects[0][row][labelIndex][0],
					scrollOffset + 2 + layoutRects[0][row][labelIndex][1]
							+ layoutRects[0][row][(layoutRects[0][row].length - 1)][3],
					g, 20);
		} else if (screenId == 43) {
			labelIndex = 2;
			row = 1;
			drawTextAligned( texts[15][0], 0, 
					originX	+ layoutRects[0][row][labelIndex][0]
							+ (layoutRects[0][row][labelIndex][2] / 2),
					scrollOffset + layoutRects[0][row][labelIndex][1]
							+ layoutRects[0][row][(layoutRects[0][row].length - 1)][3] + (layoutRects[0][row][labelIndex][3] - layoutRects[0][row][(layoutRects[0][row].length - 1)][3])/ 2,
					g, 1);
		} else if (screenId == 24 || screenId == 31) {
			labelIndex = 2;
			row = 1;
			// Text is chosen by the current Mission's level, so level 1 maps to texts[12][0].
			drawWrappedText( texts[12][Mission.current.level - 1], 
					( originX	+ 2 + layoutRects[0][row][labelIndex][0]),
					( scrollOffset + 2 + layoutRects[0][row][labelIndex][1]
							+ layoutRects[0][row][(layoutRects[0][row].length - 1)][3]),
							g, 20);
		} else if (screenId == 7) {
			labelIndex = 2;
			row = 1;
			drawWrappedText( texts[13][0], 
					( originX	+ 2 + layoutRects[0][row][labelIndex][0]),
					( scrollOffset + 2 + layoutRects[0][row][labelIndex][1]
							+ layoutRects[0][row][(layoutRects[0][row].length - 1)][3]),
							g, 20);
		} else if (screenId == 15) {
			row = 1;
			int printedRows = -1;
			// Score table: the first row and the last three rows of texts[17] always print. Rows
			// between them print only when that score is positive, and printedRows packs the
			// printed rows 10 pixels apart with no gaps.
			for (i = 0; i < texts[17].length; i++) {
				boolean isPrinting = false;
				if (i == 0) {
					printedRows++;
					isPrinting = true;
				} else if (i < texts[17].length - 1 - 2) {
					if (Mission.current.scores[i] > 0) {
						printedRows++;
						isPrinting = true;
					}
				} else {
					printedRows++;
					isPrinting = true;
				}
				if (isPrinting) {
					labelIndex = 2;
					drawWrappedText( texts[17][i], (originX + 2 + layoutRects[0][row][labelIndex][0]),
							(scrollOffset + (printedRows * 10) + 2 + layoutRects[0][row][labelIndex][1] + layoutRects[0][row][layoutRects[0][row].length-1][3]),
							g, 20);
					
					// Numbers start 7 pixels past the small-font width of the second-to-last score
					// caption, so every number lines up in one column.
					GameCanvas.instance.drawNumberSmall((originX
							+ 5 + (measureLines(texts[17][texts[17].length- 1 - 1])) + 2 + layoutRects[0][row][labelIndex][0]),
							(scrollOffset + (printedRows * 10) + 2 + layoutRects[0][row][labelIndex][1] + layoutRects[0][row][layoutRects[0][row].length-1][3]), 
							Mission.current.scores[i],
							5, g);
				}
			}
		} else if (screenId == 9) {
			labelIndex = 1;
			row = 1;
			int savedIndex = 1;

			g.setColor(0xDE912D);
			g.fillRect(originX + layoutRects[4][row][labelIndex][0], -scrollOffsetAlt + scrollOffset + layoutRects[4][row][labelIndex][1], 
					layoutRects[4][row][labelIndex][2], 
					layoutRects[4][row][labelIndex][3]);
			GameCanvas.instance.drawFramesClipped(backgroundImage, originX, -scrollOffsetAlt + scrollOffset, g,
					layoutRects[4][0]);

			labelIndex = 2;
			int rectsAdjustIndex = 2;
			// The typed name with a trailing underscore as cursor, centred in rectangle 2.
			drawTextAligned(
					enteredText + "_",
					0, 
					(originX + layoutRects[4][savedIndex][rectsAdjustIndex][0]
							+ (layoutRects[4][savedIndex][rectsAdjustIndex][2] / 2)),
					( -scrollOffsetAlt + scrollOffset
							+ layoutRects[4][savedIndex][rectsAdjustIndex][1]
							+ (layoutRects[4][savedIndex][rectsAdjustIndex][3] / 2) ),
					g, 3);
			labelIndex = 1;
			// Keyboard rows are 8 pixels apart, centred vertically in rectangle 1 from half the
			// total height of rows*8.
			row = (-scrollOffsetAlt + scrollOffset
					+ layoutRects[4][savedIndex][labelIndex][1]
					+ layoutRects[4][savedIndex][labelIndex][3] / 2 - (keyboardLayout.length
					* 8) / 2);
			int column = 0;
			for (i = 0; i < keyboardLayout.length; i++) {
				// Each row is centred from (cells+1)*8 pixels of width, while cells are placed 9
				// pixels apart.
				int xPosition = originX + layoutRects[4][savedIndex][labelIndex][0] + (layoutRects[4][savedIndex][labelIndex][2] / 2)
						- ((keyboardLayout[i].length + 1)
								* 8) / 2;

				for (column = 0; column < keyboardLayout[i].length; column++) {
					String currentChar;
					// The last cell of the last row is shown as an underscore; fire still appends
					// the layout's own character for it.
					if (i == keyboardLayout.length - 1
							&& column == keyboardLayout[i].length - 1) {
						currentChar = "_";
					} else {
						currentChar = keyboardLayout[i][column];
					}

					if (i == selectedIndex[screenId]
							&& column == selectedColumn[screenId]) {
						// Each key character is centred in an 8-pixel cell by its big-font width;
						// the selected key uses the red font.
						drawText(currentChar, 1, xPosition
						+ (8 - measureText(currentChar)) / 2, row, g);
					} else {
						drawText(currentChar, 0, xPosition
								+ (8 - measureText(currentChar)) / 2, row, g);
					}
					xPosition += 9;
				}
				row += 8;
			}
		}
		
	// Cleared even when resource loading failed, so a failed load is not redrawn until something
	// changes.
	needsRedraw = false;
	}

	/**
	 * Clears every held flag and repeat counter, so no key acts again until a new press; actions
	 * that switch screens call it so the new screen does not inherit input.
	 */
	public void resetKeys() {
		leftPressed = false;
		rightPressed = false;
		upPressed = false;
		downPressed = false;
		fireHeld = false;
		rightSoftHeld = false;
		leftSoftHeld = false;
		leftRepeatCount = 0;
		rightRepeatCount = 0;
		upRepeatCount = 0;
		downRepeatCount = 0;
		fireRepeatCount = 0;
		rightSoftRepeatCount = 0;
		leftSoftRepeatCount = 0;
	}
	
	/**
	 * Handles input once: up, down, left and right each act on a fresh press, then after more than
	 * 250 ms, then every 50 ms while held. The soft keys and fire act once per press. For example,
	 * up held from t=0 acts at 0, then at the first update after 250 ms, then about every 50 ms.
	 */
	public void update() {
		currentTime = System.currentTimeMillis();

		// Entered while up is held without down, or when a fresh press (count 1) is still pending
		// after its release; the soft-key and fire checks below use the same pending-count idea.
		if (upPressed && !downPressed || upRepeatCount == 1
				&& downRepeatCount == 0) {
			if (upRepeatCount == 1) {
				// A fresh press restarts the clock, so the 250 ms delay counts from the first
				// action.
				upRepeatTime = currentTime;
			}
			if (repeatDelays[0] < currentTime - upRepeatTime
					&& upRepeatCount == 2 || repeatDelays[1] < currentTime
					- upRepeatTime && upRepeatCount > 2 || upRepeatCount == 1) {
				// On the keyboard, up wraps from row 0 to the last row, and it moves up only if
				// the current column exists in the row above.
				if (screenId == 9) {
					if (selectedIndex[screenId] - 1 >= 0) {
						if (selectedColumn[screenId] < keyboardLayout[selectedIndex[screenId] - 1].length) {
							selectedIndex[screenId]--;
						}
					} else {
						selectedIndex[screenId] = keyboardLayout.length - 1;
					}
				} else if (selectedIndex[screenId] - 1 >= 0) {
					selectedIndex[screenId]--;
					needsUpdate = true;
				}
				stateChanged = true;
				upRepeatCount++;
				upRepeatTime = currentTime;
			}
		}
		if (downPressed && !upPressed || downRepeatCount == 1
				&& upRepeatCount == 0) {
			if (downRepeatCount == 1) {
				downRepeatTime = currentTime;
			}
			if (repeatDelays[0] < currentTime - downRepeatTime
					&& downRepeatCount == 2 || repeatDelays[1] < currentTime
					- downRepeatTime && downRepeatCount > 2
					|| downRepeatCount == 1) {
				// Stats screen rows are limited to 9 (0 to 8) and profile lists to the number of
				// existing profiles.
				if (screenId == 17) {
					if (selectedIndex[screenId] + 1 < 9) {
						selectedIndex[screenId]++;
					}
				} else if (screenId == 4 || screenId == 37) {
					if (selectedIndex[screenId] + 1 < Mission.missionCount) {
						selectedIndex[screenId]++;
					}
				} else if (screenId == 9) {
					// Down on the keyboard wraps from the last row to row 0, and it moves only if
					// the current column exists in the row below.
					if (selectedIndex[screenId] + 1 < keyboardLayout.length) {
						if (selectedColumn[screenId] < keyboardLayout[selectedIndex[screenId] + 1].length) {
							selectedIndex[screenId]++;
						}
					} else {
						selectedIndex[screenId] = 0;
					}
				} else if (subItems[screenId] != null
						&& selectedIndex[screenId] + 1 < subItems[screenId].length) {
					selectedIndex[screenId]++;
					needsUpdate = true;
				}
				stateChanged = true;
				downRepeatCount++;
				downRepeatTime = currentTime;
			}
		}
		if (leftPressed && !rightPressed || leftRepeatCount == 1
				&& rightRepeatCount == 0) {
			if (leftRepeatCount == 1) {
				leftRepeatTime = currentTime;
			}
			if (repeatDelays[0] < currentTime - leftRepeatTime
					&& leftRepeatCount == 2 || repeatDelays[1] < currentTime
					- leftRepeatTime && leftRepeatCount > 2
					|| leftRepeatCount == 1) {
				if (screenId == 17) {
					// Left on the stats screen lowers the selected stat, but never below the value
					// it had when the screen opened.
					if (Mission.current.stats[selectedIndex[screenId]] > savedValues[selectedIndex[screenId]]) {
						Mission.current.stats[selectedIndex[screenId]]--;
						needsUpdate = true;
					}
				} else if (screenId == 5) {
					if (toggleValues[selectedIndex[screenId]] == 1) {
						toggleValues[selectedIndex[screenId]] = 0;
						needsUpdate = true;
					}
					// Each toggle change happens once per press: resetKeys clears the held flag,
					// and -1 becomes 0 after the increment below, so the key does not repeat.
					resetKeys();
					leftRepeatCount = -1;
				} else if (screenId == 9) {
					if (selectedColumn[screenId] - 1 >= 0) {
						selectedColumn[screenId]--;
					} else {
						// Left wraps from the first keyboard column to the last one of the current
						// row.
						selectedColumn[screenId] = keyboardLayout[selectedIndex[screenId]].length - 1;
					}
				} else 
				if (selectedColumn[screenId] - 1 >= 0) {
					selectedColumn[screenId]--;
					needsUpdate = true;
				}
				stateChanged = true;
				leftRepeatCount++;
				leftRepeatTime = currentTime;
			}
		}
		if (rightPressed && !leftPressed || rightRepeatCount == 1
				&& leftRepeatCount == 0) {
			if (rightRepeatCount == 1) {
				rightRepeatTime = currentTime;
			}
			if (repeatDelays[0] < currentTime - rightRepeatTime
					&& rightRepeatCount == 2 || repeatDelays[1] < currentTime
					- rightRepeatTime && rightRepeatCount > 2
					|| rightRepeatCount == 1) {
				if (screenId == 17) {
					// Right raises a stat only while its group has points left: stats 0 to 2 use
					// group 0 and stats 3 to 8 use group 1, whose stats also stop at 20.
					if (Mission.current.computeBonus(selectedIndex[screenId] < 3 ? 0 : 1) > 0) {
						if (selectedIndex[screenId] < 3 || selectedIndex[screenId] >= 3 && Mission.current.stats[selectedIndex[screenId]] < 20) {
							Mission.current.stats[selectedIndex[screenId]]++;
						}
						needsUpdate = true;
					}
				} else if (screenId == 5) {
					if (toggleValues[selectedIndex[screenId]] == 0) {
						toggleValues[selectedIndex[screenId]] = 1;
						needsUpdate = true;
					}
					resetKeys();
					rightRepeatCount = -1;
				} else if (screenId == 9) {
					if (selectedColumn[screenId] + 1 < keyboardLayout[selectedIndex[screenId]].length) {
						selectedColumn[screenId]++;
					} else {
						selectedColumn[screenId] = 0;
					}
				} else if (selectedColumn[screenId] + 1 < maxColumns[screenId]) {
					selectedColumn[screenId]++;
					needsUpdate = true;
				}
				stateChanged = true;
				rightRepeatCount++;
				rightRepeatTime = currentTime;
			}
		}
		// Left soft key: back, cancel or exit, depending on the screen.
		if (leftSoftHeld || leftSoftRepeatCount == 1) {
			if (screenId == 5) {
				// Leaving settings this way drops the toggle edits, because headerValues is
				// written only on confirm.
				screenId = returnScreens[screenId];
			} else if (screenId == 8) {
				// Screen 8 and the main menu with left label 9 end the MIDlet.
				Main.instance.destroyApp(true);
				Main.instance.notifyDestroyed();
			} else if (screenId == 1 && leftLabelIndex[screenId] == 9) {
				Main.instance.destroyApp(true);
				Main.instance.notifyDestroyed();
			} else if (screenId == 17) {
				// Cancelling the stats screen restores every snapshot value.
				for (int i = 0; i < savedValues.length; i++) {
					Mission.current.stats[i] = savedValues[i];
				}
			    screenId = 2;
			} else if (screenId == 9) {
				if (leftLabelIndex[screenId] == 6) {
					// Label 6 is only set by paint while the text is non-empty, so deleting one
					// character here has a character to remove.
					enteredText = enteredText.substring(0, enteredText.length() - 1);
				} else {
					screenId = returnScreens[screenId];
				}
			} else if (screenId == 43) {
				if (leftLabelIndex[screenId] == 7) {
					applySoundSetting(1);
				}
				if (leftLabelIndex[screenId] == 8) {
					applySoundSetting(0);
				}
				screenId = 1;
				stateChanged = true;
			} else {
				// Generic back: only a screen whose left label is 1 goes back, and only when a
				// back target is stored.
				if (leftLabelIndex[screenId] == 1) {
					if (returnScreens[screenId] != 0) {
						screenId = returnScreens[screenId];
						stateChanged = true;
					}
				}
			}

			stateChanged = true;
			resetKeys();
		}
		// Right soft key or fire: confirm or open the selected item. Screen 9 is the one screen
		// that treats the two keys differently.
		if (rightSoftHeld || rightSoftRepeatCount == 1 || fireHeld || fireRepeatCount == 1) {
			if (screenId == 27) {
				// Entering the stats screen from 27 first snapshots the stats that cancel and the
				// left-arrow floor rely on.
				for (int i = 0; i < savedValues.length; i++) {
					savedValues[i] = Mission.current.stats[i];
				}
			    screenId = 17;
				stateChanged = true;
			} else if (screenId == 23) {
				screenId = 44;
				stateChanged = true;
			} else if (screenId == 44) {
				screenId = 1;
				stateChanged = true;
			} else if (screenId == 43) {
				if (rightLabelIndex[screenId] == 7) {
					applySoundSetting(1);
				}
				if (rightLabelIndex[screenId] == 8) {
					applySoundSetting(0);
				}
				screenId = 1;
				stateChanged = true;
			} else if (screenId == 1 || screenId == 2 || screenId == 18) {
					// The selected child's type equals its id. Type 3 creates a profile: with 5
					// profiles stored, it fills slots 32 to 36 with their names and opens the
					// replace list 37; otherwise it goes straight to name entry 9.
					if (itemTypes[subItems[screenId][selectedIndex[screenId]]] == 3) {
						if (Mission.missionCount == 5) {
							int idx = 0;
							for (idx = 0; idx < 5; idx++) {
								if (idx < Mission.missionCount) {
									itemTexts[32 + idx] = Mission.missions[idx].name;
								} else {
									itemTexts[32 + idx] = "";
								}
							}
							returnScreens[37] = screenId;
							screenId = 37;
						} else {
							returnScreens[9] = screenId;
							screenId = 9;
						}
					} else {
							// Type 4 opens the profile list with names copied into items 38 to 42,
							// and does nothing when no profile exists.
							if (itemTypes[subItems[screenId][selectedIndex[screenId]]] == 4) {
								if (Mission.missionCount > 0) {
								for (int idx = 0; idx < 5; idx++) {
									if (idx < Mission.missionCount) {
										itemTexts[38 + idx] = Mission.missions[idx].name;
									} else {
										itemTexts[38 + idx] = "";
									}
								}
								returnScreens[subItems[screenId][selectedIndex[screenId]]] = screenId;
								screenId = subItems[screenId][selectedIndex[screenId]];
								stateChanged = true;
								}
							} else if (itemTypes[subItems[screenId][selectedIndex[screenId]]] == 5) {
								// Settings start from saved header slots 0 and 2, and their back
								// target is always the main menu.
								toggleValues[0] = Mission.headerValues[0];
								toggleValues[1] = Mission.headerValues[2];
								returnScreens[5] = 1;
								screenId = 5;
							} else if (itemTypes[subItems[screenId][selectedIndex[screenId]]] == 17) {
								// Opening the stats screen snapshots the stats and fixes its back
								// target to screen 2.
								for (int i = 0; i < savedValues.length; i++) {
									savedValues[i] = Mission.current.stats[i];
								}
								returnScreens[17] = 2;
								screenId = 17;
							} else if (itemTypes[subItems[screenId][selectedIndex[screenId]]] == 21) {
								returnScreens[31] = 2;
								screenId = 31;
							} else if (subItems[screenId] != null) {
								returnScreens[subItems[screenId][selectedIndex[screenId]]] = screenId;
								screenId = subItems[screenId][selectedIndex[screenId]];
								stateChanged = true;
							}
					}
			} else if (screenId == 8) {
				screenId = returnScreens[screenId];
				stateChanged = true;
			} else if (screenId == 4 || screenId == 37) {
				// Picking a profile row records its index. Screen 4 loads that profile and opens
				// screen 2; screen 37 goes on to name entry, which later overwrites that slot.
				Mission.currentIndex = selectedIndex[screenId];
				if (screenId == 4) {
					Mission.current = Mission.missions[selectedIndex[screenId]];
				}
				if (screenId == 37) {
					returnScreens[9] = screenId;
					screenId = 9;
				} else {
					returnScreens[2] = 1;
					screenId = 2;
				}
			} else if (screenId == 5) {
				// The toggles go into slots 0 and 2 of headerValues, which keeps its five slots so
				// that deserialize reads the saved header back.
				Mission.headerValues[0] = toggleValues[0];
				Mission.headerValues[2] = toggleValues[1];
				// musicOn follows header slot 0 and soundOn follows header slot 1, and the music
				// is then toggled from track 0.
				if (Mission.headerValues[0] == 0) {
					GameCanvas.instance.musicOn = false;
				} else {
					GameCanvas.instance.musicOn = true;
				}
				if (Mission.headerValues[1] == 0) {
					GameCanvas.instance.soundOn = false;
				} else {
					GameCanvas.instance.soundOn = true;
				}
				GameCanvas.instance.music.toggle("/images/" + GameCanvas.musicTracks[0] + ".mid");
				Mission.saveProfiles();
				screenId = returnScreens[screenId];
			} else if (screenId == 17) {
				// A change to stat 0 scales health in proportion: with health 100, the old value 5
				// and the new value 6, it becomes 100*6*20/(5*20) = 120.
				if (Mission.current.stats[0] != savedValues[0]) {
					Mission.current.health = Mission.current.health * Mission.current.stats[0] * 20 / (savedValues[0] * 20);
				}
				Mission.saveProfiles();
				screenId = 2;
			} else if (screenId == 14) {
				// a new profile is appended when name entry was opened from the main menu
				if (itemTypes[returnScreens[returnScreens[screenId]]] == 1) {
					// The second back step reaches the screen that opened name entry; type 1 is
					// the main menu, so the profile is appended at the end of the list.
					Mission.currentIndex = Mission.missionCount;
					Mission.missionCount++;
				}
				// The new profile takes the typed name and the row selected on this screen,
				// replacing the slot at currentIndex, and is saved at once.
				Mission.missions[Mission.currentIndex] = Mission.current = new Mission(enteredText, selectedIndex[screenId]);
				Mission.saveProfiles();
				returnScreens[24] = 2;
				screenId = 24;
			} else if (screenId == 9) {
				// Fire adds the selected key's character to the name, up to 6 characters. The
				// right soft key, shown only when text exists, goes on to screen 14.
				if (!rightSoftHeld && rightSoftRepeatCount != 1) {
					if (fireHeld || fireRepeatCount == 1) {
					if (enteredText.length() < 6) {
						enteredText = enteredText + keyboardLayout[selectedIndex[screenId]][selectedColumn[screenId]];
					}
					}
				} else if (rightLabelIndex[screenId] != 0) {
					returnScreens[14] = screenId;
					screenId = 14;
				}
			} else if (screenId == 31) {
				// Screens 31 and 24 hand control back to GameCanvas by setting its own screen id.
				GameCanvas.instance.screenId = 11;
			} else if (screenId == 24) {
				GameCanvas.instance.screenId = 8;
			} else if (subItems[screenId] != null) {
				returnScreens[subItems[screenId][selectedIndex[screenId]]] = screenId;
				screenId = subItems[screenId][selectedIndex[screenId]];
				stateChanged = true;
			}
			stateChanged = true;
			needsUpdate = true;
			resetKeys();
		}
		// Any change during this update asks paint for a new frame.
		if (stateChanged) {
			needsRedraw = true;
			stateChanged = false;
		}
	}

	/**
	 * Records a key press for update to act on and always requests a redraw. Screen 26 ignores all
	 * keys after that request.
	 */
	public void keyPressed(int keyCode) {
		needsRedraw = true;
		needsUpdate = true;
		stateChanged = true;
		
		if (screenId == 26) {
			return;
		}

		switch (keyCode) {

		// Codes -6 and -7 are the left and right soft keys. A repeat count of 1 is set only on a
		// new press, so repeated press events of a held key do not restart it.
		case -6:
			if (!leftSoftHeld) {
				leftSoftRepeatCount = 1;
			}
			leftSoftHeld = true;
			return;
		case -7:
			if (!rightSoftHeld) {
				rightSoftRepeatCount = 1;
			}
			rightSoftHeld = true;
			return;
		}

		// Digit keys are matched by key code before game actions, so 2, 4, 6 and 8 work as
		// directions on any key mapping.
		switch (keyCode) {
			// The corner digits 1, 3, 7 and 9 press two directions at once, and each direction
			// clears the repeat count of its opposite.
			case Canvas.KEY_NUM1:
				if (!leftPressed) {
					leftRepeatCount = 1;
				}
				leftPressed = true;
				rightRepeatCount = 0;
				if (!upPressed) {
					upRepeatCount = 1;
				}
				upPressed = true;
				downRepeatCount = 0;
				return;
			case Canvas.KEY_NUM2:
				if (!upPressed) {
					upRepeatCount = 1;
				}
				upPressed = true;
				downRepeatCount = 0;
				return;
			case Canvas.KEY_NUM3:
				if (!rightPressed) {
					rightRepeatCount = 1;
				}
				rightPressed = true;
				leftRepeatCount = 0;
				if (!upPressed) {
					upRepeatCount = 1;
				}
				upPressed = true;
				downRepeatCount = 0;
				return;
			case Canvas.KEY_NUM4:
				if (!leftPressed) {
					leftRepeatCount = 1;
				}
				leftPressed = true;
				rightRepeatCount = 0;
				return;
			case Canvas.KEY_NUM5:
				if (!fireHeld) {
					fireRepeatCount = 1;
				}
				fireHeld = true;
				return;
			case Canvas.KEY_NUM6:
				if (!rightPressed) {
					rightRepeatCount = 1;
				}
				rightPressed = true;
				leftRepeatCount = 0;
				return;
			case Canvas.KEY_NUM7:
				if (!leftPressed) {
					leftRepeatCount = 1;
				}
				leftPressed = true;
				rightRepeatCount = 0;
				if (!downPressed) {
					downRepeatCount = 1;
				}
				downPressed = true;
				upRepeatCount = 0;
				return;
			case Canvas.KEY_NUM8:
				if (!downPressed) {
					downRepeatCount = 1;
				}
				downPressed = true;
				upRepeatCount = 0;
				return;
			case Canvas.KEY_NUM9:
				if (!rightPressed) {
					rightRepeatCount = 1;
				}
				rightPressed = true;
				leftRepeatCount = 0;
				if (!downPressed) {
					downRepeatCount = 1;
				}
				downPressed = true;
				upRepeatCount = 0;
				return;
			default:
		}
		
		// Other keys go through the canvas's game-action mapping, which covers joystick or arrow
		// keys.
		int gameAction = GameCanvas.instance.getGameAction(keyCode);
		switch (gameAction) {
		case Canvas.FIRE:
			if (!fireHeld) {
				fireRepeatCount = 1;
			}
			fireHeld = true;
			return;

		case Canvas.UP:
			if (!upPressed) {
				upRepeatCount = 1;
			}
			upPressed = true;
			downRepeatCount = 0;
			return;

		case Canvas.DOWN:
			if (!downPressed) {
				downRepeatCount = 1;
			}
			downPressed = true;
			upRepeatCount = 0;
			return;

		case Canvas.LEFT:
			if (!leftPressed) {
				leftRepeatCount = 1;
			}
			leftPressed = true;
			rightRepeatCount = 0;
			return;

		case Canvas.RIGHT:
			if (!rightPressed) {
				rightRepeatCount = 1;
			}
			rightPressed = true;
			leftRepeatCount = 0;
			return;

		default:
			return;
		}
	}

	/**
	 * Clears held flags only; pending repeat counts remain, so update still acts once on a press
	 * released before it ran.
	 */
	public void keyReleased(int keyCode) {
		switch (keyCode) {

		case -6:
			leftSoftHeld = false;
			break;
		case -7:
			rightSoftHeld = false;
			return;
		}

		// Corner digits release both of their directions, matching keyPressed.
		switch (keyCode) {
			case Canvas.KEY_NUM1:
				leftPressed = false;
				upPressed = false;
				return;
			case Canvas.KEY_NUM2:
				upPressed = false;
				return;
			case Canvas.KEY_NUM3:
				rightPressed = false;
				upPressed = false;
				return;
			case Canvas.KEY_NUM4:
				leftPressed = false;
				return;
			case Canvas.KEY_NUM5:
				fireHeld = false;
				return;
			case Canvas.KEY_NUM6:
				rightPressed = false;
				return;
			case Canvas.KEY_NUM7:
				leftPressed = false;
				downPressed = false;
				return;
			case Canvas.KEY_NUM8:
				downPressed = false;
				return;
			case Canvas.KEY_NUM9:
				rightPressed = false;
				downPressed = false;
				return;
			default:
		}

		int gameAction = GameCanvas.instance.getGameAction(keyCode);
		switch (gameAction) {

		case Canvas.FIRE:
			fireHeld = false;
			return;

		case Canvas.UP:
			upPressed = false;
			return;

		case Canvas.DOWN:
			downPressed = false;
			return;

		case Canvas.LEFT:
			leftPressed = false;
			return;

		case Canvas.RIGHT:
			rightPressed = false;
			return;

		default:
			return;
		}
	}
	
	/**
	 * Writes value into headerValues[0] and the first toggle, then re-applies the music and sound
	 * switches and the music exactly as saving the settings screen does, but without saving
	 * profiles.
	 */
	public void applySoundSetting(int value) {
		Mission.headerValues[0] = value;
		toggleValues[0] = value;
		if (Mission.headerValues[0] == 0) {
			GameCanvas.instance.musicOn = false;
		} else {
			GameCanvas.instance.musicOn = true;
		}
		// soundOn is taken from header slot 1, which this method does not change.
		if (Mission.headerValues[1] == 0) {
			GameCanvas.instance.soundOn = false;
		} else {
			GameCanvas.instance.soundOn = true;
		}
		GameCanvas.instance.music.toggle("/images/" + GameCanvas.musicTracks[0] + ".mid");
	}
}
