/*
 * Runs the game on its own thread: start() launches run(), which advances a state machine keyed by
 * screenId on each tick, calls updateGame() during play, then asks for a repaint and sleeps
 * frameDelay milliseconds. paint() draws whichever screen screenId selects, either by itself or
 * through MenuScreen and GameMap. keyPressed and keyReleased turn key events into held and latched
 * bit masks and tap flags, which updateGame and run consume and clear. State is shared through
 * static fields, chiefly instance, map and menuScreen, and GameMap reaches back through
 * GameMap.canvas. Helpers measure and draw bitmap text and digits, clip drawing to the
 * 208-pixel-wide area, and read packed frame coordinates for timed animations.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas implements Runnable {

	/**
	 * Toggled by key 4 on screen 13. When it is on, the right-soft action during play advances
	 * Mission.current.level, wrapping past 6 back to 0, and goes to screen 9 with subState 1
	 * instead of opening the screen 14 prompt.
	 */
	public static boolean menuSwitchLevel = false;
	/**
	 * Read only when the player's health drops below zero. True sends run() to screen 9 and false
	 * to screen 12, both with subState 2.
	 */
	public static boolean levelCleared = false;

	/**
	 * Toggled by key 5 on screen 13, which also rewrites moveIntervals. The moveIntervals
	 * initializer reads this flag only once, when the canvas is built.
	 */
	public static boolean fullSpeed = false;

	/**
	 * Base names that are joined to imagePath with ".mid" appended. Only index 0 is read here.
	 */
	public static final String[] musicTracks = { "9rota", "9rota", "9rota" };

	public MusicPlayer music = new MusicPlayer();
	public int menuIndex = 0;

	public boolean dirty = false;

	/**
	 * Points at the most recently constructed canvas. run() and the key handlers change screens
	 * through it.
	 */
	public static GameCanvas instance;
	public boolean musicOn;
	public boolean soundOn;
	public boolean musicPlaying;
	public boolean busy = false;
	/**
	 * Set by start() and cleared by stop(), which may be called from other threads. volatile makes
	 * the cleared value visible to the loop, which then exits after its current iteration.
	 */
	public volatile boolean running;

	/**
	 * Selects both the run() branch and the paint branch. Used here: 0 logo sequence, 1 menu, 2
	 * play, 7 to 12 one-shot transitions that do their work in run() and then switch to 1 or 2, 13
	 * option toggles, 14 a two-choice prompt.
	 */
	public int screenId;

	/**
	 * Picks the branch taken on screens 9 and 12 and the text painted there. It is set to 1 after
	 * a level advance, 2 after the player's health falls below zero, and 0 when the prompt opens.
	 */
	public int subState;

	public boolean zeroKeyHeld;

	public boolean fiveKeyHeld;

	public boolean rightSoftHeld;

	public boolean leftSoftHeld;

	public boolean hashHeld;

	public boolean starHeld;

	/**
	 * One bit per key that is down now: 1, 2 and 4 for keys 7, 8, 9; 8 for key 4 or LEFT; 16 for
	 * key 6 or RIGHT; 32, 64 and 128 for keys 1, 2, 3, with UP also on 64 and DOWN on 2; 256 for
	 * key 5 or FIRE; 4096 for key 0. keyPressed sets the bits and keyReleased clears them.
	 */
	public int heldKeyMask;

	/**
	 * Same bit layout as heldKeyMask, but a bit stays latched until updateGame consumes it after
	 * map.action. A press that is released between two ticks is therefore still acted on once.
	 */
	public int pressedKeyMask;

	/**
	 * Set to 1 by a fresh direction press while it is zero, raised after each successful step, and
	 * reset by updateGame. The value drives the animation number written into map.unitStates.
	 */
	public int tapCount;

	/**
	 * Each *Tap field is 1 while a press has not yet been consumed. The game loop clears
	 * leftSoftTap, rightSoftTap and hashTap after acting on them.
	 */
	public int zeroTap;

	public int fiveTap;

	public int rightSoftTap;

	public int leftSoftTap;

	public int hashTap;

	public int starTap;

	/**
	 * Raised by any game step that changed something this tick, and cleared after run() requests a
	 * repaint.
	 */
	public boolean needsRepaint;

	/**
	 * Set at the end of paint() and cleared by run() just before each repaint request.
	 */
	public boolean painted;

	public Image logoImage;

	public int tickCount = 0;

	/**
	 * Milliseconds run() sleeps on each iteration, on top of the time the work itself takes.
	 */
	public int frameDelay = 20;

	/**
	 * Only index 0 is read, in updateGame, as the minimum number of milliseconds between player
	 * actions. It is 100 normally and 0 with fullSpeed.
	 */
	public int[] moveIntervals = { fullSpeed ? 0 : 100, fullSpeed ? 0 : 100 };
	public int[] idleIntervals = { 300, 700 };
	public int idleTimeout = 20000;
	/**
	 * Milliseconds each logo stage stays up. run() moves from stage 1 to 2 to 3, and stage 3 ends
	 * the sequence, so two images are shown for this long each.
	 */
	public final int logoDuration = 3000;

	/**
	 * Each last*Time field pairs with a *Delay field. updateGame runs the matching step only when
	 * now minus the last time is at least the delay, and then stores now.
	 */
	public long logoStartTime;
	public long lastSearchTime;
	public long lastActionTime;
	public long searchDelay = 30L;
	public long lastShotTime;
	public long shotDelay = 20L;
	public long pauseDelay = 1000L;
	public long hintDelay = 1000L;
	public long lastTapTime;
	public long repaintDelay = 200L;
	public long aiDelay = 100L;
	public long lastAiTime;
	public long autoSaveDelay = 1500L;
	public long frameStartTime;
	/**
	 * A snapshot of the clock taken at the start of each loop iteration. All the delay checks
	 * compare against it, so the steps within one tick see the same time.
	 */
	public long now;
	public Random random;

	/**
	 * Created when a level starts, if it is null, and set to null on the way back to the menu so
	 * it can be collected.
	 */
	public static GameMap map;
	public static MenuScreen menuScreen;
	/**
	 * Resource folder prefix used for both logo images and music files.
	 */
	public static String imagePath = "/images/";
	public String imageName;
	/**
	 * Strip images used through clipping. Digit cells sit 7 pixels apart in the strip, and
	 * largeFont cells are 8 wide and 10 tall.
	 */
	public Image smallFont;
	public Image largeFont;
	public Image[] digitImages;
	public static final int[] palette = { 0, 3950879, 16777215, 16502843, 9606190, 0, 14724163, 16711680 };
	public int textAlign;
	public int textLines;
	public boolean textFlag;
	public int paintLock;
	/**
	 * -1 until run() starts the sequence; 1 and 2 pick the image paint() loads; 3 or more drops
	 * the image. loadedStage records which stage's image logoImage holds, so each image is loaded
	 * once.
	 */
	public int logoStage;
	public int loadedStage;
	public boolean showLogo;
	public boolean splashVisible;
	/**
	 * Set to the screen paint() last drew: 0 by default, 1 for the menu and 2 for the map. It also
	 * appears in the map.paint failure message.
	 */
	public int paintedScreen;
	/**
	 * Characters that index the largeFont strip. A character at [row][col] is drawn from strip
	 * offset 8*col, 10*row with width glyphWidths[row][col]. Row 0 holds 40 entries and row 1
	 * holds 36; a character matching none of them is skipped and adds no width.
	 */
	public char[][] cyrillicGlyphs;
	public char[] digitGlyphs;
	/**
	 * Pixel widths parallel to cyrillicGlyphs rows 0 and 1, plus a third row for the ten
	 * digitGlyphs. Text drawing advances by width minus 1, so neighbouring glyphs overlap by one
	 * pixel.
	 */
	public int[][] glyphWidths;
	public char[] textChars;
	/**
	 * Filled by textWidth: [0] is the line count n, [1..n] are the per-line widths and [n+1] is
	 * the widest line.
	 */
	public int[] lineWidths;
	public boolean mapScrolling;
	/**
	 * Holds object indices waiting for processing, or -1 for empty. updateGame scans the first 20
	 * entries, flags each object and resets its entry to -1.
	 */
	public int[] pendingActions;

	/**
	 * Time the pause started. On resume, map.startTime is moved forward by the paused span, so
	 * timers measured from startTime do not advance while paused.
	 */
	public long pauseStart;
	/**
	 * Screen that key * on screen 13 returns to: 1 when opened from the menu, 2 when opened from
	 * play.
	 */
	public int pauseReturnState;

	/**
	 * Registers itself as instance. logoStage -1 makes the first run() iteration start the logo
	 * sequence at stage 1.
	 */
	public GameCanvas() {
		imageName = "";
		textAlign = 0;
		textLines = 0;
		textFlag = false;
		paintLock = 0;
		logoStage = -1;
		loadedStage = -1;
		showLogo = true;
		splashVisible = true;
		paintedScreen = 0;
		cyrillicGlyphs = new char[][] { new char[] { 1040, 1041, 1042, 1043, 1044, 1045, 1025, 1046, 1047, 1048, 1049, 1050, 1051, 1052, 1053,
				1054, 1055, 1056, 1057, 1058, 1059, 1060, 1061, 1062, 1063, 1064, 1065, 1066, 1067, 1068, 1069, 1070, 1071, 63, 46, 44, 58, 33, 45, 95 },
				new char[] { 1072, 1073, 1074, 1075, 1076, 1077, 1105, 1078, 1079, 1080, 1081, 1082, 1083, 1084, 1085,
						1086, 1087, 1088, 1089, 1090, 1091, 1092, 1093, 1094, 1095, 1096, 1097, 1098, 1099, 1100, 1101, 1102, 1103, 35, 36,
						42 } };
		digitGlyphs = new char[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };
		glyphWidths = new int[][] { { 6, 6, 6, 5, 8, 6, 6, 7, 6, 6, 6, 6, 6, 7, 6, 6, 6, 6, 6, 7, 6, 7, 7, 7, 6, 7, 8, 7, 8, 6, 7, 7, 6, 6, 3, 4, 3,
				3, 6, 6 }, { 5, 5, 5, 5, 6, 5, 5, 7, 5, 5, 5, 5, 5, 7, 5, 5, 5, 5, 5, 7, 6, 7, 5, 6, 5, 7, 8, 5, 7, 5, 6, 6, 5, 7, 7, 7 },
				{ 7, 5, 7, 7, 7, 7, 7, 7, 7, 7 } };
		textChars = new char[0];
		lineWidths = new int[10];
		mapScrolling = false;
		instance = this;
		random = new Random();
	}

	/**
	 * running must be true before the thread starts, otherwise run() would leave its loop at once.
	 */
	public void start() {
		running = true;
		new Thread(this).start();
	}

	/**
	 * Clears every held mask, latch and tap counter. Level starts and the prompt call it so that
	 * keys still down from the previous screen do not act on the next one.
	 */
	public void resetKeys() {
		heldKeyMask = 0;
		zeroKeyHeld = false;
		fiveKeyHeld = false;
		rightSoftHeld = false;
		leftSoftHeld = false;
		hashHeld = false;
		starHeld = false;
		tapCount = 0;
		zeroTap = 0;
		fiveTap = 0;
		rightSoftTap = 0;
		leftSoftTap = 0;
		hashTap = 0;
		starTap = 0;
		pressedKeyMask = 0;
	}

	/**
	 * Branches on screenId; branches that don't match paint nothing. Screen 0 loads its stage
	 * image lazily. A failed load is printed, and drawing then goes on with whatever logoImage
	 * already holds. Anchor 20 is TOP|LEFT, so the image is centred by subtracting half its size
	 * from 208.
	 */
	public void paint(Graphics graphics) {
		if (screenId == 0) {
			try {
				if ((logoStage == 1) && ((logoImage == null) || (loadedStage != logoStage))) {
					imageName = "logo";
					logoImage = Image.createImage(imagePath + imageName + ".png");
					loadedStage = logoStage;
				}
				if ((logoStage == 2) && ((logoImage == null) || (loadedStage != logoStage))) {
					imageName = "zast";
					logoImage = Image.createImage(imagePath + imageName + ".png");
					loadedStage = logoStage;
				}
				if (logoStage >= 3) {
					logoImage = null;
				}
			} catch (Exception ex) {
				System.out.println("can`t load '" + imagePath + imageName);
			}
			if (logoImage != null && showLogo) {
				if (logoStage == 2) {
					graphics.setClip(0, 0, 208, 208);
					graphics.setColor(5311777);
					graphics.fillRect(0, 0, 208, 208);
				}
				if (logoStage == 1) {
					graphics.setClip(0, 0, 208, 208);
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, 208, 208);
				}
				graphics.drawImage(logoImage, (208 - logoImage.getWidth()) / 2, (208 - logoImage.getHeight()) / 2, 20);
			}
		}
		paintedScreen = 0;
		// Screens 8, 9, 11 and 12 are transitions whose work runs in run(). They only draw a line
		// of text, clipped to the 208x164 area, while that work is under way.
		if (screenId == 11 || screenId == 8) {
			graphics.setClip(0, 0, 208, 164);
			MenuScreen.drawTextAligned("\u0417\u0410\u0413\u0420\u0423\u0417\u041a\u0410", 0, 104, 207, graphics, 9);
		}
		if (screenId == 9 || screenId == 12) {
			graphics.setClip(0, 0, 208, 164);
			if (subState == 1) {
				MenuScreen.drawTextAligned("\u041f\u041e\u0411\u0415\u0414\u0410!", 0, 104, 82, graphics, 3);
			}
			if (subState == 2) {
				MenuScreen.drawTextAligned("\u0417\u0410\u0413\u0420\u0423\u0417\u041a\u0410", 0, 104, 82, graphics, 3);
			}
		}
		if (screenId == 14) {
			graphics.setClip(0, 0, 208, 164);
			MenuScreen.drawTextAligned("\u0412\u042b\u0419\u0422\u0418 \u0412 \u041c\u0415\u041d\u042e?", 0, 104, 72, graphics, 3);
			MenuScreen.drawTextAligned("\u0414\u0410       \u041d\u0415\u0422", 1, 104, 92, graphics, 3);
		}
		// Lists the current value of each toggle that keyPressed changes on screen 13, with the
		// key that flips it.
		if (screenId == 13) {
			graphics.setClip(0, 0, 208, 164);
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 208, 164);
			graphics.setColor(0);
			graphics.drawString("1-Map border:" + (GameMap.mapBorder ? "on" : "off"), 0, 0, 20);
			graphics.drawString("2-Puli ne ranjat:" + (GameMap.bulletsHarmless ? "on" : "off"), 0, 10, 20);
			graphics.drawString("3-Bez min i lovushek:" + (GameMap.noMinesAndTraps ? "on" : "off"), 0, 20, 20);
			graphics.drawString("4-Menu switch level:" + (menuSwitchLevel ? "on" : "off"), 0, 30, 20);
			graphics.drawString("5-Full speed:" + (fullSpeed ? "on" : "off"), 0, 40, 20);
			graphics.drawString("0-Return focus", 0, 50, 20);
			graphics.drawString("*-Back", 0, 70, 20);
		}
		// The menu repaints only when it asks to through needsRedraw. Otherwise the previous frame
		// stays on screen.
		if (screenId == 1) {
			if (menuScreen.needsRedraw) {
				menuScreen.needsRedraw = false;
				menuScreen.paint(graphics);
			}
			paintedScreen = 1;
		}
		if (screenId == 2) {
			// A failure inside map.paint is printed rather than thrown, so paint still reaches the
			// painted flag below.
			try {
				map.paint(graphics);
			} catch (Exception ex) {
				System.out.println("map.paint() : " + paintedScreen);
			}
			paintedScreen = 2;
		}
		painted = true;
		textFlag = false;
	}

	/**
	 * Draws value right-aligned in a field of digits cells, each 4 pixels apart, using the
	 * glyph-th strip. Each cell is clipped to 5x7 and the strip is shifted by digit*7. Leading
	 * zeros are skipped but the units digit always shows. Example: 305 with 4 digits draws 5 at
	 * x+12, 0 at x+8 (a higher digit remains) and 3 at x+4, and skips the fourth cell. Digits
	 * above the field width are dropped.
	 */
	public void drawNumber(int x, int y, int value, int digits, Graphics graphics, int glyph) {
		for (int digitIndex = 0; digitIndex < digits; ++digitIndex) {
			int digit = value % 10;
			value = (value - digit) / 10;
			if (digit != 0 || value != 0 || digitIndex == 0) {
				graphics.setClip(x + (digits - (digitIndex + 1)) * 4, y, 5, 7);
				graphics.drawImage(digitImages[glyph], x + (digits - (digitIndex + 1)) * 4 - digit * 7, y, 20);
			}
		}
	}

	/**
	 * Same layout and leading-zero rule as drawNumber, but it always takes the cells from
	 * smallFont.
	 */
	public void drawNumberSmall(int x, int y, int value, int digits, Graphics graphics) {
		for (int digitIndex = 0; digitIndex < digits; ++digitIndex) {
			int digit = value % 10;
			value = (value - digit) / 10;
			if (digit != 0 || value != 0 || digitIndex == 0) {
				graphics.setClip(x + (digits - (digitIndex + 1)) * 4, y, 5, 7);
				graphics.drawImage(smallFont, x + (digits - (digitIndex + 1)) * 4 - digit * 7, y, 20);
			}
		}
	}

	/**
	 * Draws two numbers with a 6-pixel separator cell between them, taken from strip offset 77.
	 * Example with digits 2: the first number fills x to x+7, the separator sits at x+8 and the
	 * second number starts at x+10.
	 */
	public void drawScore(int x, int y, int value, int digits, int value2, int digits2, Graphics graphics, int glyph) {
		for (int digitIndex = 0; digitIndex < digits; ++digitIndex) {
			int digit = value % 10;
			value = (value - digit) / 10;
			if (digit != 0 || value != 0 || digitIndex == 0) {
				graphics.setClip(x + (digits - (digitIndex + 1)) * 4, y, 5, 7);
				graphics.drawImage(digitImages[glyph], x + (digits - (digitIndex + 1)) * 4 - digit * 7, y, 20);
			}
		}
		graphics.setClip(x + digits * 4, y, 6, 7);
		graphics.drawImage(digitImages[glyph], x + digits * 4 - 77, y, 20);
		for (int digitIndex = 0; digitIndex < digits2; ++digitIndex) {
			int digit = value2 % 10;
			value2 = (value2 - digit) / 10;
			if (digit != 0 || value2 != 0 || digitIndex == 0) {
				graphics.setClip(x + ((digits + 1) * 4 + 2) + (digits2 - (digitIndex + 1)) * 4, y, 5, 7);
				graphics.drawImage(digitImages[glyph], x + ((digits + 1) * 4 + 2) + (digits2 - (digitIndex + 1)) * 4 - digit * 7, y, 20);
			}
		}
	}

	/**
	 * Returns the width of the widest line. A space counts 7, a newline ends a line, and a known
	 * glyph counts its width minus 1. Example: a space followed by '1' gives 7 + (5 - 1) = 11. It
	 * overwrites the shared textChars buffer and fills lineWidths as a side effect.
	 */
	public int textWidth(String text) {
		if (text == null) {
			return 0;
		}
		int width = 0;
		int maxWidth = 0;
		lineWidths[0] = 0;
		textChars = text.toCharArray();
		for (int ci = 0; ci < textChars.length; ++ci) {
			if (textChars[ci] == ' ') {
				width += 7;
			} else if (textChars[ci] == '\n') {
				if (width > maxWidth) {
					maxWidth = width;
				}
				lineWidths[0]++;
				lineWidths[lineWidths[0]] = width;
				width = 0;
			} else {
				for (int row = 0; row < 2; ++row) {
					for (int col = 0; col < cyrillicGlyphs[row].length; ++col) {
						if (textChars[ci] == cyrillicGlyphs[row][col]) {
							width += glyphWidths[row][col] - 1;
						}
					}
				}
				for (int digit = 0; digit < digitGlyphs.length; ++digit) {
					if (textChars[ci] == digitGlyphs[digit]) {
						width += glyphWidths[2][digit] - 1;
					}
				}
			}
		}
		if (width > maxWidth) {
			maxWidth = width;
		}
		lineWidths[0]++;
		lineWidths[lineWidths[0]] = width;
		lineWidths[lineWidths[0] + 1] = maxWidth;
		return maxWidth;
	}

	/**
	 * Align bits move the start point: 0x1 moves left by half the width, 0x20 by the full width,
	 * 0x2 moves up 5 and 0x8 up 10. Alignment runs before textChars is refilled, because textWidth
	 * overwrites that buffer. Spaces advance 6 here, and a newline matches no glyph and advances
	 * nothing.
	 */
	public void drawText(String text, int x, int y, Graphics graphics, int align) {
		if ((align & 0x1) != 0x0) {
			x -= textWidth(text) / 2;
		}
		if ((align & 0x20) != 0x0) {
			x -= textWidth(text);
		}
		if ((align & 0x2) != 0x0) {
			y -= 5;
		}
		if ((align & 0x8) != 0x0) {
			y -= 10;
		}
		int cursor = 0;
		textChars = text.toCharArray();
		for (int ci = 0; ci < textChars.length; ++ci) {
			if (textChars[ci] == ' ') {
				cursor += 6;
			} else {
				for (int row = 0; row < 2; ++row) {
					for (int col = 0; col < cyrillicGlyphs[row].length; ++col) {
						if (textChars[ci] == cyrillicGlyphs[row][col]) {
							clipToRect(x + cursor, y, glyphWidths[row][col], 10, graphics);
							// Shifts the whole strip so that cell (col, row) lands at the cursor.
							// The clip set just above limits drawing to that one glyph.
							graphics.drawImage(largeFont, x + cursor - 8 * col, y - 10 * row, 20);
							cursor += glyphWidths[row][col] - 1;
						}
					}
				}
				for (int digit = 0; digit < digitGlyphs.length; ++digit) {
					if (textChars[ci] == digitGlyphs[digit]) {
						clipToRect(x + cursor, y, glyphWidths[2][digit], 10, graphics);
						// Digits come from smallFont with a 7-pixel stride, one pixel lower than
						// letters.
						graphics.drawImage(smallFont, x + cursor - 7 * digit, y + 1, 20);
						cursor += glyphWidths[2][digit] - 1;
					}
				}
			}
		}
		// Restores the full 208x164 clip, so later drawing is not confined to the last glyph.
		graphics.setClip(0, 0, 208, 164);
	}

	/**
	 * Intersects the rectangle with the 208x164 area and sets that as the clip. It returns false
	 * and sets an empty clip when nothing is left, so the next drawImage draws nothing. Example:
	 * x=-3, w=10 gives a clip from 0 that is 7 wide; x=205, w=10 gives a clip 3 wide.
	 */
	public boolean clipToRect(int x, int y, int w, int h, Graphics graphics) {
		int cx = (x > 0) ? x : 0;
		int cy = (y > 0) ? y : 0;
		int cw = w - ((x - cx >= 0) ? (x - cx) : (-(x - cx)));
		int ch = h - ((y - cy >= 0) ? (y - cy) : (-(y - cy)));
		int clipW = cw - ((cx + cw < 208) ? 0 : (cx + cw - 208));
		int clipH = ch - ((cy + ch < 164) ? 0 : (cy + ch - 164));
		if (clipW > 0 && clipH > 0) {
			graphics.setClip(cx, cy, clipW, clipH);
			return true;
		}
		graphics.setClip(0, 0, 0, 0);
		return false;
	}

	/**
	 * Same as clipToRect, but the bottom edge is 208 instead of 164.
	 */
	public boolean clipToSquare(int x, int y, int w, int h, Graphics graphics) {
		int cx = (x > 0) ? x : 0;
		int cy = (y > 0) ? y : 0;
		int cw = w - ((x - cx >= 0) ? (x - cx) : (-(x - cx)));
		int ch = h - ((y - cy >= 0) ? (y - cy) : (-(y - cy)));
		int clipW = cw - ((cx + cw < 208) ? 0 : (cx + cw - 208));
		int clipH = ch - ((cy + ch < 208) ? 0 : (cy + ch - 208));
		if (clipW > 0 && clipH > 0) {
			graphics.setClip(cx, cy, clipW, clipH);
			return true;
		}
		graphics.setClip(0, 0, 0, 0);
		return false;
	}

	/**
	 * Draws cell (col, row) of a sheet of equal cells at (x, y) by shifting the whole image and
	 * clipping to one cell. offset moves only the clip window; the image position is still based
	 * on x and y.
	 */
	public void drawSprite(Image image, int x, int col, int cellWidth, int y, int row, int cellHeight, Graphics graphics, int[] offset) {
		if (offset != null) {
			clipToRect(x + offset[0], y + offset[1], cellWidth, cellHeight, graphics);
		} else {
			clipToRect(x, y, cellWidth, cellHeight, graphics);
		}
		graphics.drawImage(image, x - cellWidth * col, y - cellHeight * row, 20);
	}

	/**
	 * Row 0 of coords is a header and is skipped. Each later row copies the source rectangle from
	 * (c[0], c[1]) to (c[2], c[3]) onto (x + c[4], y + c[5]), clipped to the screen area through
	 * clipToRect.
	 */
	public void drawFrames(Image img, int x, int y, Graphics graphics, short[][] coords) {
		for (int i = 1; i < coords.length; ++i) {
			clipToRect(x + coords[i][4], y + coords[i][5], coords[i][2] - coords[i][0], coords[i][3] - coords[i][1], graphics);
			graphics.drawImage(img, x + coords[i][4] - coords[i][0], y + coords[i][5] - coords[i][1], 20);
		}
	}

	/**
	 * Same copy as drawFrames, but the clip is set directly without intersecting it with the
	 * screen bounds.
	 */
	public void drawFramesClipped(Image img, int x, int y, Graphics graphics, short[][] coords) {
		for (int i = 1; i < coords.length; ++i) {
			graphics.setClip(x + coords[i][4], y + coords[i][5], coords[i][2] - coords[i][0], coords[i][3] - coords[i][1]);
			graphics.drawImage(img, x + coords[i][4] - coords[i][0], y + coords[i][5] - coords[i][1], 20);
		}
	}

	/**
	 * Reads 16-bit little-endian values: the animation count, then for each animation a frame
	 * count, and for each frame a piece count. Row 0 of a frame holds one value (pickTimedIndex
	 * reads it as a duration). Rows 1 to count each hold six values, and the last two are stored
	 * biased by 30000 so they can be negative. Example: a stored 29990 becomes -10. On a read
	 * error the stack trace is printed and the partly filled array is returned.
	 */
	public short[][][][] loadAnimation(String animationName) {
		DataInputStream in = new DataInputStream(animationName.getClass().getResourceAsStream(animationName));
		int animationCount = 0;
		try {
			// Low byte first, then the high byte shifted by 8. Example: bytes 0x02 0x00 give 2.
			animationCount = (in.readByte() & 0xFF) << 0;
			animationCount += (in.readByte() & 0xFF) << 8;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		short[][][][] result = new short[animationCount][][][];
		try {
			for (int animIndex = 0; animIndex < animationCount; ++animIndex) {
				int frameCount = ((in.readByte() & 0xFF) << 0) + ((in.readByte() & 0xFF) << 8);
				result[animIndex] = new short[frameCount][][];
				for (int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
					int coordCount = ((in.readByte() & 0xFF) << 0) + ((in.readByte() & 0xFF) << 8);
					result[animIndex][frameIndex] = new short[coordCount + 1][];
					for (int coordIndex = 0; coordIndex < coordCount + 1; ++coordIndex) {
						if (coordIndex != 0) {
							result[animIndex][frameIndex][coordIndex] = new short[6];
							for (int value = 0; value < 6; ++value) {
								result[animIndex][frameIndex][coordIndex][value] = (short) ((in.readByte() & 0xFF) << 0);
								result[animIndex][frameIndex][coordIndex][value] += (short) ((in.readByte() & 0xFF) << 8);
								if (value >= 4) {
									result[animIndex][frameIndex][coordIndex][value] -= 30000;
								}
							}
						} else {
							result[animIndex][frameIndex][coordIndex] = new short[1];
							result[animIndex][frameIndex][coordIndex][0] = (short) ((in.readByte() & 0xFF) << 0);
							result[animIndex][frameIndex][coordIndex][0] += (short) ((in.readByte() & 0xFF) << 8);
						}
					}
				}
			}
			in.close();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Takes milliseconds since map.startTime minus offset and walks the frames, subtracting each
	 * frame's row-0 duration, and returns the first frame whose duration is not yet used up. It
	 * returns -1 past the end. With cycle, time wraps over the sum of all durations. Example:
	 * durations 100 and 200 at 350 ms return 0 when cycling (350 - 300 = 50) and -1 when not.
	 * Negative time returns 0.
	 */
	public int pickTimedIndex(short[][][] timings, int offset, boolean cycle) {
		int elapsed = (int) (System.currentTimeMillis() - map.startTime) - offset;
		if (cycle) {
			int total = 0;
			for (int k = 0; k < timings.length; ++k) {
				total += timings[k][0][0];
			}
			int cycles = elapsed / total;
			if (cycles > 0) {
				elapsed -= cycles * total;
			}
		}
		for (int idx = 0; idx < timings.length; ++idx) {
			if (elapsed < timings[idx][0][0]) {
				return idx;
			}
			elapsed -= timings[idx][0][0];
		}
		return -1;
	}

	/**
	 * Runs independent steps, each gated by its own delay against now: the left-soft slot switch,
	 * the player action or movement, pending objects and camera follow, shots, then AI and
	 * attached objects, and finally a remap when the marker slot is empty. Any step that changes
	 * something raises needsRepaint.
	 */
	public void updateGame() {
		if (leftSoftHeld || leftSoftTap == 1) {
			// Slot switching only runs while inventory entry 6 of the player is -1. It turns off
			// whichever slot flag is set and searches forward from the next slot.
			if (map.inventory[map.playerUnit][6][1] == -1) {
				int slot = -1;
				if ((map.objectFlags[map.playerObject] & 0x1000) != 0x0) {
					slot = 1;
					map.objectFlags[map.playerObject] ^= 0x1000;
				}
				if ((map.objectFlags[map.playerObject] & 0x2000) != 0x0) {
					slot = 2;
					map.objectFlags[map.playerObject] ^= 0x2000;
				}
				if ((map.objectFlags[map.playerObject] & 0x4000) != 0x0) {
					slot = 3;
					map.objectFlags[map.playerObject] ^= 0x4000;
				}
				// This check follows the 0x1000 check, and the 0x2000000 check comes last, so when
				// several flags are set the last match decides the starting slot.
				if ((map.objectFlags[map.playerObject] & 0x20000) != 0x0) {
					slot = 1;
					map.objectFlags[map.playerObject] ^= 0x20000;
				}
				if ((map.objectFlags[map.playerObject] & 0x2000000) != 0x0) {
					slot = 4;
					map.objectFlags[map.playerObject] ^= 0x2000000;
				}
				++slot;
				boolean searching = true;
				// Slots 1 to 3 are accepted only when their inventory count [1] is at least 0, and
				// slot 4 is always accepted. Passing 4 wraps to 1. Example: starting from slot 2
				// with slot 3 empty, the search settles on slot 4.
				while (searching) {
					if (searching && ((slot == 1 && map.inventory[map.playerUnit][1][1] >= 0) || (slot == 2 && map.inventory[map.playerUnit][2][1] >= 0)
							|| (slot == 3 && map.inventory[map.playerUnit][3][1] >= 0) || slot == 4)) {
						searching = false;
					} else {
						++slot;
					}
					if (searching && slot >= 5) {
						searching = false;
						slot = 1;
					}
				}
				if (slot == 1) {
					map.objectFlags[map.playerObject] |= 0x1000;
					// Choosing slot 1 also sets 0x20000 when slot 4 holds a count of at least 0.
					if (map.inventory[map.playerUnit][4][1] >= 0) {
						map.objectFlags[map.playerObject] |= 0x20000;
					}
				}
				if (slot == 2) {
					map.objectFlags[map.playerObject] |= 0x2000;
				}
				if (slot == 3) {
					map.objectFlags[map.playerObject] |= 0x4000;
				}
				if (slot == 4) {
					map.objectFlags[map.playerObject] |= 0x2000000;
				}
				// If the chosen slot 1 to 3 has zero in entry [0], entry 6 and the unit's action
				// time are reset to -1.
				if ((slot == 1 && map.inventory[map.playerUnit][1][0] == 0) || (slot == 2 && map.inventory[map.playerUnit][2][0] == 0)
						|| (slot == 3 && map.inventory[map.playerUnit][3][0] == 0)) {
					map.inventory[map.playerUnit][6][1] = -1;
					map.inventory[map.playerUnit][6][0] = -1;
					map.actionTimes[map.playerUnit] = -1;
				}
				needsRepaint = true;
			}
			// The soft-key flags are cleared here, so one press switches only once even if the key
			// stays down.
			map.redrawFlags |= 0xC;
			leftSoftHeld = false;
			leftSoftTap = 0;
		}
		if (moveIntervals[0] <= now - lastActionTime) {
			lastActionTime = now;
			// Acts only while the player is alive, has no target of its own, and the focus slot
			// points at an object of type 6.
			if (map.health[map.playerUnit] > 0 && map.targets[map.playerUnit] == -1 && map.targets[map.focusSlot] != -1
					&& map.objectTypes[map.targets[map.focusSlot]] == 6) {
				if (map.inventory[map.playerUnit][6][1] == -1 || (map.objectFlags[map.playerObject] & 0x4000) == 0x0) {
					boolean countTap = true;
					// When no key other than 5 or 0 is down or latched, this is not a movement
					// tick. After a run of more than one tap it resets the animation state and
					// copies the player's position and direction into both savedPositions rows.
					if ((heldKeyMask == 0 || heldKeyMask == 256 || heldKeyMask == 4096 || heldKeyMask == 4352)
							&& (pressedKeyMask == 0 || pressedKeyMask == 256 || pressedKeyMask == 4096 || pressedKeyMask == 4352)) {
						if (tapCount > 1) {
							needsRepaint = true;
							if (map.unitStates[map.playerUnit] > 1) {
								map.unitStates[map.playerUnit] = 0;
							}
							map.savedPositions[0][0] = map.savedPositions[1][0] = map.objectX[map.playerObject];
							map.savedPositions[0][1] = map.savedPositions[1][1] = map.objectY[map.playerObject];
							map.savedPositions[0][2] = map.savedPositions[1][2] = map.objectDirs[map.playerObject];
						}
						if (tapCount > 1) {
							tapCount = 0;
						}
						countTap = false;
					}
					// With neither 0x100 nor 0x1000 present, attacking ends. Otherwise an attack
					// starts only if the inventory slot picked by the flag chain below has a count
					// above zero: 0x800 picks 0, 0x1000 picks 1 (when fire is down or 0x20000 is
					// clear), 0x2000 picks 2, 0x4000 picks 3, 0x20000 with key 0 picks 4, and
					// anything else picks 0.
					if (((heldKeyMask | pressedKeyMask) & 0x100) == 0x0 && ((heldKeyMask | pressedKeyMask) & 0x1000) == 0x0) {
						map.attacking[map.playerUnit] = false;
					} else if (!map.attacking[map.playerUnit]
							&& map.inventory[map.playerUnit][((map.objectFlags[map.playerObject] & 0x800) != 0) ? 0
									: ((map.objectFlags[map.playerObject] & 0x1000) != 0 && (((heldKeyMask | pressedKeyMask) & 0x100) != 0
											|| (map.objectFlags[map.playerObject] & 0x20000) == 0)) ? 1
									: ((map.objectFlags[map.playerObject] & 0x2000) != 0) ? 2
									: ((map.objectFlags[map.playerObject] & 0x4000) != 0) ? 3
									: ((map.objectFlags[map.playerObject] & 0x20000) != 0 && ((heldKeyMask | pressedKeyMask) & 0x1000) != 0) ? 4
									: 0][0] > 0) {
						// Stores the attack start as milliseconds since map.startTime, the same
						// clock that pickTimedIndex reads.
						map.actionTimes[map.playerUnit] = (int) (System.currentTimeMillis() - map.startTime);
						map.attacking[map.playerUnit] = true;
						if ((map.objectFlags[map.playerObject] & 0x4000) != 0x0) {
							map.unitStates[map.playerUnit] = 0;
							tapCount = 0;
							countTap = false;
						}
					}
					// Only the taps seen here are consumed; one made while map.action runs is kept
					// for the next tick.
					int pressed = pressedKeyMask;
					if (heldKeyMask != 0 || pressed != 0) {
						try {
							if (map.action(heldKeyMask | pressed)) {
								needsRepaint = true;
								if (countTap) {
									++tapCount;
									// Animation number: tapCount + 1 while that is at most 5, then
									// it cycles through 2 to 5. Example: tapCount 5 gives 2, 6
									// gives 3, 8 gives 5 and 9 gives 2 again.
									map.unitStates[map.playerUnit] = ((tapCount + 1 > 5) ? (2 + (tapCount + 1 - 2) % 4) : (tapCount + 1));
								}
							}
						} catch (Exception ex) {
							System.out.println("map.Action() : " + map.actionStep);
						}
						pressedKeyMask &= ~pressed;
					}
				}
			} else if (map.health[map.playerUnit] > 0 && map.targets[map.playerUnit] != -1) {
				lastTapTime = 0L;
				try {
					if (map.move(map.playerUnit, 1) == -1) {
						++tapCount;
						needsRepaint = true;
						map.playerMoved = true;
						map.unitStates[map.playerUnit] = ((tapCount + 1 > 5) ? (2 + (tapCount + 1 - 2) % 4) : (tapCount + 1));
					} else {
						needsRepaint = true;
						map.playerMoved = true;
						if (map.engaged[map.playerUnit]) {
							// When engaged with an object of type 29, type 5, or type 3 with a
							// subtype other than 5, both the player's health and the target unit's
							// health are set to 0, and their unitStates store the current map
							// time.
							if (map.objectTypes[map.targets[map.playerUnit]] == 29
									|| (map.objectTypes[map.targets[map.playerUnit]] == 3 && map.objectSubtypes[map.targets[map.playerUnit]] != 5)
									|| map.objectTypes[map.targets[map.playerUnit]] == 5) {
								map.unitStates[map.playerUnit] = (int) (System.currentTimeMillis() - map.startTime);
								map.health[map.playerUnit] = 0;
								map.redrawFlags |= 0x3;
								map.unitStates[map.unitOf[map.targets[map.playerUnit]]] = (int) (System.currentTimeMillis() - map.startTime);
								map.health[map.unitOf[map.targets[map.playerUnit]]] = 0;
								if (map.objectTypes[map.targets[map.playerUnit]] == 5) {
									// For a type 5 target, fires GameMap.shotCounts[1] shots when
									// its size is at least 10 and shotCounts[0] otherwise. Each
									// shot first turns the object to a random direction from 0 to
									// 7.
									for (int shot = 0; shot < GameMap.shotCounts[(map.objectSizes[map.targets[map.playerUnit]] >= 10) ? 1 : 0]; ++shot) {
										int nextInt = random.nextInt();
										map.objectDirs[map.targets[map.playerUnit]] = ((nextInt >= 0) ? nextInt : (-nextInt)) % 8;
										try {
											map.shoot(map.unitOf[map.targets[map.playerUnit]], -1, -1);
										} catch (Exception ex) {
											System.out.println("Map.ShotMove.Shot() : " + map.shotStep);
										}
									}
								}
							}
							// For type 28, or type 3 with subtype 5, only the target unit's health
							// is set to 0. The player's 0x80000 flag is cleared and both the
							// player target and the focus target are dropped.
							if (map.objectTypes[map.targets[map.playerUnit]] == 28
									|| (map.objectTypes[map.targets[map.playerUnit]] == 3 && map.objectSubtypes[map.targets[map.playerUnit]] == 5)) {
								if ((map.objectFlags[map.playerObject] & 0x80000) != 0x0) {
									map.objectFlags[map.playerObject] ^= 0x80000;
								}
								map.unitStates[map.unitOf[map.targets[map.playerUnit]]] = (int) (System.currentTimeMillis() - map.startTime);
								map.health[map.unitOf[map.targets[map.playerUnit]]] = 0;
								map.targets[map.playerUnit] = -1;
								map.targets[map.focusSlot] = -1;
							}
						}
					}
				} catch (Exception ex) {
					System.out.println("map.Move(player) : " + map.moveStep);
				}
			}
		}
		// Processes pending objects and then moves the camera object toward the focus target. If
		// the focus is a unit whose health is at or below 0 and its type is not 6, the focus falls
		// back to the player object.
		if (searchDelay <= now - lastSearchTime) {
			if (pendingActions != null) {
				for (int idx = 0; idx < 20; ++idx) {
					if (pendingActions[idx] != -1) {
						map.objectFlags[pendingActions[idx]] |= 0x4;
						map.updateObject(pendingActions[idx]);
						pendingActions[idx] = -1;
					}
				}
			}
			int moveX = 0;
			int moveY = 0;
			if (map.targets[map.focusSlot] != -1) {
				if (map.objectTypes[map.targets[map.focusSlot]] != 6 && map.health[map.unitOf[map.targets[map.focusSlot]]] <= 0) {
					map.targets[map.focusSlot] = map.playerObject;
				}
				int kind = map.objectTypes[map.targets[map.focusSlot]];
				int subtype = map.objectSubtypes[map.targets[map.focusSlot]];
				int sx = map.objectX[map.targets[map.focusSlot]];
				int sy = map.objectY[map.targets[map.focusSlot]];
				int dir = map.objectDirs[map.targets[map.focusSlot]];
				int dx;
				int dy;
				if (map.objectTypes[map.targets[map.focusSlot]] == 6 && map.targets[map.playerUnit] == -1 && map.health[map.playerUnit] > 0) {
					// look ahead of the player in the facing direction
					int scaleX = Main.initialized ? 65 : 52;
					// The look-ahead distance is 65 by 51 when Main.initialized is set and 52 by
					// 41 otherwise. It is added in the facing direction to the centre of the
					// sprite's bounds.
					int scaleY = Main.initialized ? 51 : 41;
					dx = map.objectX[map.cameraObject] - (sx + map.spriteBounds[kind][subtype][1][0] + map.spriteBounds[kind][subtype][1][2] / 2
							+ scaleX * GameMap.directions[dir][0]);
					dy = map.objectY[map.cameraObject] - (sy + map.spriteBounds[kind][subtype][1][1] + map.spriteBounds[kind][subtype][1][2] / 2
							+ scaleY * GameMap.directions[dir][1]);
				} else {
					dx = map.objectX[map.cameraObject] - sx;
					dy = map.objectY[map.cameraObject] - sy;
				}
				// Each tick the camera moves toward the target by 1 + |d|/6 on each axis, a step
				// that never exceeds |d|, so it eases in without overshooting. Example: dx = 30
				// moves 6, and dx = 3 moves 1.
				if (dy != 0 || dx != 0) {
					if (dx != 0) {
						map.objectX[map.cameraObject] -= dx / ((dx >= 0) ? dx : (-dx)) * (1 + ((dx >= 0) ? dx : (-dx)) / 6);
					}
					if (dy != 0) {
						map.objectY[map.cameraObject] -= dy / ((dy >= 0) ? dy : (-dy)) * (1 + ((dy >= 0) ? dy : (-dy)) / 6);
					}
					mapScrolling = true;
					try {
						if (map.reMap()) {
							needsRepaint = true;
						}
					} catch (Exception ex) {
						System.out.println("map.ReMap() : " + map.reMapStep);
					}
				}
			}
			lastSearchTime = now;
		}
		if (shotDelay <= now - lastShotTime) {
			try {
				if (map.shotMove(-1)) {
					needsRepaint = true;
				}
			} catch (Exception ex) {
				System.out.println("map.ShotMove() : " + map.shotMoveStep);
			}
			lastShotTime = now;
		}
		// The AI step also repositions each object held in the attached slot whose flag 0x80000 is
		// set or whose unit targets an object of type 27.
		if (aiDelay <= now - lastAiTime) {
			try {
				if (map.aiMove()) {
					needsRepaint = true;
				}
			} catch (Exception ex) {
				System.out.println("map.AIMove() : " + map.aiMoveStep);
			}
			for (int idx = 0; idx < map.contents[map.attachedSlot].length; ++idx) {
				if (map.contents[map.attachedSlot][idx] != -1) {
					if ((map.objectFlags[map.contents[map.attachedSlot][idx]] & 0x80000) != 0x0
							|| (map.targets[map.unitOf[map.contents[map.attachedSlot][idx]]] != -1
									&& map.objectTypes[map.targets[map.unitOf[map.contents[map.attachedSlot][idx]]]] == 27)) {
						// Releases the object when its timed action has run out (map time at least
						// unitStates + actionTimes, and actionTimes not -1), or when the target
						// unit's health is at or below 0 and the target is not type 27. Release
						// toggles 0x80000 and clears the unit's target.
						if ((int) (System.currentTimeMillis() - map.startTime) >= map.unitStates[map.unitOf[map.contents[map.attachedSlot][idx]]]
								+ map.actionTimes[map.unitOf[map.contents[map.attachedSlot][idx]]]
								&& map.actionTimes[map.unitOf[map.contents[map.attachedSlot][idx]]] != -1
								|| (map.health[map.unitOf[map.targets[map.unitOf[map.contents[map.attachedSlot][idx]]]]] <= 0
										&& map.objectTypes[map.targets[map.unitOf[map.contents[map.attachedSlot][idx]]]] != 27)) {
							map.objectFlags[map.contents[map.attachedSlot][idx]] ^= 0x80000;
							map.targets[map.unitOf[map.contents[map.attachedSlot][idx]]] = -1;
						} else {
							// While the object stays attached, it follows its target: the target
							// position plus the unit's offset, and in x also half the object's
							// size.
							map.objectX[map.contents[map.attachedSlot][idx]] = map.offsetX[map.unitOf[map.contents[map.attachedSlot][idx]]]
									+ map.objectX[map.targets[map.unitOf[map.contents[map.attachedSlot][idx]]]]
									+ map.objectSizes[map.contents[map.attachedSlot][idx]] / 2;
							map.objectY[map.contents[map.attachedSlot][idx]] = map.offsetY[map.unitOf[map.contents[map.attachedSlot][idx]]]
									+ map.objectY[map.targets[map.unitOf[map.contents[map.attachedSlot][idx]]]];
						}
					}
				}
			}
			lastAiTime = now;
		}
		// While the marker slot is empty, a remap is attempted on every tick, not only on the
		// timed camera step.
		if (map.markers[map.markerSlot] == -1 && map.reMap()) {
			needsRepaint = true;
		}
	}

	/**
	 * Main loop. Screens 7 to 12 do their one-time setup and switch to 1 or 2 in the same
	 * iteration, so the play branch can already run on that tick. Every pass ends with a repaint
	 * request and a fixed sleep.
	 */
	public void run() {
		now = frameStartTime = System.currentTimeMillis();
		while (running) {
			if (screenId == 0) {
				if (logoStage == -1) {
					logoStartTime = now;
					logoStage = 1;
				}
				// logoStartTime is reset at each stage change, so each stage lasts logoDuration
				// from its own start.
				if (logoStartTime <= now - logoDuration) {
					++logoStage;
					logoStartTime = now;
				}
				if (logoStage == 3) {
					logoImage = null;
					screenId = 7;
					showLogo = false;
				}
			}
			// Builds a fresh menu after dropping the map and calling the collector, then loads the
			// first music track.
			if (screenId == 7) {
				map = null;
				System.gc();
				menuScreen = new MenuScreen();
				MenuScreen.instance.initMenus();
				MenuScreen.instance.screenId = 43;
				screenId = 1;
				music.load(imagePath + musicTracks[0] + ".mid");
			}
			if (screenId == 9) {
				// Asks for a repaint so the text for screen 9 is queued before the blocking save
				// or load work below.
				repaint();
				if (subState == 1) {
					map.finishLevel();
					Mission.saveProfiles();
				} else {
					Mission.loadAndSelect();
				}
				map = null;
				System.gc();
				menuScreen = new MenuScreen();
				MenuScreen.instance.initMenus();
				if (subState == 1) {
					// After a win, level 0 (reached by the wrap in the right-soft handler) raises
					// difficulty, capped at 2. The profile is then replaced with a new Mission
					// that keeps the name and the new difficulty, and is saved.
					if (Mission.current.level == 0) {
						Mission.current.difficulty++;
						if (Mission.current.difficulty > 2) {
							Mission.current.difficulty = 2;
						}
						Mission.missions[Mission.currentIndex] = Mission.current = new Mission(Mission.current.name, Mission.current.difficulty);
						Mission.saveProfiles();
						MenuScreen.instance.screenId = 23;
					} else {
						MenuScreen.instance.screenId = 27;
					}
				} else {
					MenuScreen.instance.screenId = 2;
				}
				screenId = 1;
				music.toggle(imagePath + musicTracks[0] + ".mid");
			}
			// Screens 8, 10, 11 and 12 all drop the menu, stop and release the music player, call
			// the collector, reuse or create the map and start a level. They differ only in the
			// startLevel argument (2, 0, 2, 1) and in whether they repaint or set charGrid first.
			if (screenId == 8) {
				MenuScreen.charGrid = MenuScreen.cyrillicLetterChars;
				repaint();
				MenuScreen.instance = null;
				menuScreen = null;
				if (music.player != null) {
					try {
						music.stop();
					} catch (Exception ex) {
					}
					music.player = null;
				}
				System.gc();
				if (map == null) {
					map = new GameMap();
				}
				GameMap.canvas = this;
				map.startLevel(2);
				resetKeys();
				screenId = 2;
			}
			if (screenId == 10) {
				MenuScreen.instance = null;
				menuScreen = null;
				if (music.player != null) {
					try {
						music.stop();
					} catch (Exception ex) {
					}
					music.player = null;
				}
				System.gc();
				if (map == null) {
					map = new GameMap();
				}
				GameMap.canvas = this;
				map.startLevel(0);
				resetKeys();
				screenId = 2;
			}
			if (screenId == 12) {
				repaint();
				MenuScreen.instance = null;
				menuScreen = null;
				if (music.player != null) {
					try {
						music.stop();
					} catch (Exception ex) {
					}
					music.player = null;
				}
				System.gc();
				if (map == null) {
					map = new GameMap();
				}
				GameMap.canvas = this;
				map.startLevel(1);
				resetKeys();
				screenId = 2;
			}
			if (screenId == 11) {
				MenuScreen.charGrid = MenuScreen.cyrillicLetterChars;
				repaint();
				MenuScreen.instance = null;
				menuScreen = null;
				if (music.player != null) {
					try {
						music.stop();
					} catch (Exception ex) {
					}
					music.player = null;
				}
				System.gc();
				if (map == null) {
					map = new GameMap();
				}
				GameMap.canvas = this;
				map.startLevel(2);
				resetKeys();
				screenId = 2;
			}
			if (screenId == 1) {
				menuScreen.update();
			}
			if (screenId == 2) {
				updateGame();
				// With menuSwitchLevel off, right-soft opens the prompt on screen 14 and records
				// pauseStart, so resuming can shift the map clock.
				if (rightSoftHeld || rightSoftTap == 1) {
					if (menuSwitchLevel) {
						Mission.current.level++;
						if (Mission.current.level > 6) {
							Mission.current.level = 0;
						}
						subState = 1;
						instance.screenId = 9;
					}
					rightSoftHeld = false;
					rightSoftTap = 0;
					if (!menuSwitchLevel) {
						pauseStart = now;
						subState = 0;
						instance.screenId = 14;
						resetKeys();
					}
				}
				// The check is for health strictly below zero; health of exactly 0 does not
				// trigger it.
				if (map.health[map.playerUnit] < 0) {
					if (!levelCleared) {
						subState = 2;
						instance.screenId = 12;
					}
					if (levelCleared) {
						subState = 2;
						instance.screenId = 9;
					}
				}
				if (hashHeld || hashTap == 1) {
					// The use key acts on the object held in map.targets[useSlot]. Types 18 and 7
					// take the heal branch at the end only when inventory entry 7 holds a count
					// above zero; otherwise they fall through this branch and match none of its
					// cases.
					if (map.targets[map.useSlot] != -1) {
						if (map.objectTypes[map.targets[map.useSlot]] == 27) {
							map.setUnitFlag(map.unitOf[map.targets[map.useSlot]], 1024);
						} else if (map.objectTypes[map.targets[map.useSlot]] != 18 && map.objectTypes[map.targets[map.useSlot]] != 7
								|| map.inventory[map.playerUnit][7][0] <= 0) {
							if (map.objectTypes[map.targets[map.useSlot]] == 5) {
								// An unengaged type 5 becomes the player's target. An engaged one
								// has 0x80000 and 0x1000000 cleared, gains 0x2, and is dropped
								// from useSlot.
								if (!map.engaged[map.useSlot]) {
									map.targets[map.playerUnit] = map.targets[map.useSlot];
								} else {
									if ((map.objectFlags[map.targets[map.useSlot]] & 0x80000) != 0x0) {
										map.objectFlags[map.targets[map.useSlot]] ^= 0x80000;
									}
									map.objectFlags[map.targets[map.useSlot]] |= 0x2;
									if ((map.objectFlags[map.targets[map.useSlot]] & 0x1000000) != 0x0) {
										map.objectFlags[map.targets[map.useSlot]] ^= 0x1000000;
									}
									map.targets[map.useSlot] = -1;
								}
							} else if (map.objectTypes[map.targets[map.useSlot]] == 2 && map.objectSubtypes[map.targets[map.useSlot]] >= 11
									&& map.objectSubtypes[map.targets[map.useSlot]] <= 13) {
								int slot;
								if (map.objectSubtypes[map.targets[map.useSlot]] == 11) {
									slot = 2;
									// Moves stock from the container into the slot, capped at
									// playerStats[1]/2 - objectTable[1][slot]. The container loses
									// only what was actually taken. Example: slot 3, container 10,
									// cap 8 leave the slot at 8 and the container at 5. A slot
									// with both entries at zero is set to 1.
									if (map.contents[map.unitOf[map.targets[map.useSlot]]][0] > 0 && map.inventory[map.playerUnit][slot][1] != -1) {
										int arrowAmmo = map.inventory[map.playerUnit][slot][1];
										boolean isEmpty = false;
										if (map.inventory[map.playerUnit][slot][0] == 0 && map.inventory[map.playerUnit][slot][1] == 0) {
											isEmpty = true;
										}
										map.inventory[map.playerUnit][slot][1] += map.contents[map.unitOf[map.targets[map.useSlot]]][0];
										if (map.inventory[map.playerUnit][slot][1] > map.playerStats[1] / 2 - GameMap.objectTable[1][slot]) {
											map.inventory[map.playerUnit][slot][1] = map.playerStats[1] / 2 - GameMap.objectTable[1][slot];
										}
										if (isEmpty) {
											map.inventory[map.playerUnit][slot][1] = 1;
										}
										map.contents[map.unitOf[map.targets[map.useSlot]]][0] -= map.inventory[map.playerUnit][slot][1] - arrowAmmo;
									}
									// useSlot stays engaged while the container still holds
									// anything, so a later use can draw the rest.
									if (map.contents[map.unitOf[map.targets[map.useSlot]]][0] != 0) {
										map.engaged[map.useSlot] = true;
									} else {
										map.engaged[map.useSlot] = false;
									}
								} else if (map.objectSubtypes[map.targets[map.useSlot]] == 12) {
									slot = 1;
									if (map.contents[map.unitOf[map.targets[map.useSlot]]][0] > 0) {
										if (map.inventory[map.playerUnit][slot][1] == -1) {
											map.inventory[map.playerUnit][slot][1] = 0;
										}
										int primRaw = map.inventory[map.playerUnit][slot][1];
										map.inventory[map.playerUnit][slot][1] += map.contents[map.unitOf[map.targets[map.useSlot]]][0];
										if (map.inventory[map.playerUnit][slot][1] > map.playerStats[1] / 2 - GameMap.objectTable[1][slot]) {
											map.inventory[map.playerUnit][slot][1] = map.playerStats[1] / 2 - GameMap.objectTable[1][slot];
										}
										map.contents[map.unitOf[map.targets[map.useSlot]]][0] -= map.inventory[map.playerUnit][slot][1] - primRaw;
									}
									slot = 4;
									if (map.contents[map.unitOf[map.targets[map.useSlot]]][1] > 0) {
										// Taking ammunition into slot 4 while slot 1 is active
										// also turns on the 0x20000 flag.
										if ((map.objectFlags[map.playerObject] & 0x1000) != 0x0 && (map.objectFlags[map.playerObject] & 0x20000) == 0x0) {
											map.objectFlags[map.playerObject] |= 0x20000;
										}
										if (map.inventory[map.playerUnit][slot][1] == -1) {
											map.inventory[map.playerUnit][slot][1] = 0;
										}
										int wpnRaw = map.inventory[map.playerUnit][slot][1];
										map.inventory[map.playerUnit][slot][1] += map.contents[map.unitOf[map.targets[map.useSlot]]][1];
										if (map.inventory[map.playerUnit][slot][1] > map.playerStats[1] / 2 - GameMap.objectTable[1][slot]) {
											map.inventory[map.playerUnit][slot][1] = map.playerStats[1] / 2 - GameMap.objectTable[1][slot];
										}
										map.contents[map.unitOf[map.targets[map.useSlot]]][1] -= map.inventory[map.playerUnit][slot][1] - wpnRaw;
									}
									if (map.contents[map.unitOf[map.targets[map.useSlot]]][0] == 0 && map.contents[map.unitOf[map.targets[map.useSlot]]][1] == 0) {
										map.engaged[map.useSlot] = false;
									} else {
										map.engaged[map.useSlot] = true;
									}
								} else if (map.objectSubtypes[map.targets[map.useSlot]] == 13) {
									slot = 3;
									if (map.contents[map.unitOf[map.targets[map.useSlot]]][0] > 0 && map.inventory[map.playerUnit][slot][1] != -1) {
										int bombRaw = map.inventory[map.playerUnit][slot][1];
										boolean isEmpty = false;
										if (map.inventory[map.playerUnit][slot][0] == 0 && map.inventory[map.playerUnit][slot][1] == 0) {
											isEmpty = true;
										}
										map.inventory[map.playerUnit][slot][1] += map.contents[map.unitOf[map.targets[map.useSlot]]][0];
										if (map.inventory[map.playerUnit][slot][1] > map.playerStats[1] / 2 - GameMap.objectTable[1][slot]) {
											map.inventory[map.playerUnit][slot][1] = map.playerStats[1] / 2 - GameMap.objectTable[1][slot];
										}
										if (isEmpty) {
											map.inventory[map.playerUnit][slot][1] = 1;
										}
										map.contents[map.unitOf[map.targets[map.useSlot]]][0] -= map.inventory[map.playerUnit][slot][1] - bombRaw;
									}
									slot = 4;
									if (map.contents[map.unitOf[map.targets[map.useSlot]]][1] > 0 && map.inventory[map.playerUnit][slot][1] != -1) {
										if ((map.objectFlags[map.playerObject] & 0x1000) != 0x0 && (map.objectFlags[map.playerObject] & 0x20000) == 0x0) {
											map.objectFlags[map.playerObject] |= 0x20000;
										}
										int grenRaw = map.inventory[map.playerUnit][slot][1];
										map.inventory[map.playerUnit][slot][1] += map.contents[map.unitOf[map.targets[map.useSlot]]][1];
										if (map.inventory[map.playerUnit][slot][1] > map.playerStats[1] / 2 - GameMap.objectTable[1][slot]) {
											map.inventory[map.playerUnit][slot][1] = map.playerStats[1] / 2 - GameMap.objectTable[1][slot];
										}
										map.contents[map.unitOf[map.targets[map.useSlot]]][1] -= map.inventory[map.playerUnit][slot][1] - grenRaw;
									}
									if (map.contents[map.unitOf[map.targets[map.useSlot]]][0] == 0 && map.contents[map.unitOf[map.targets[map.useSlot]]][1] == 0) {
										map.engaged[map.useSlot] = false;
									} else {
										map.engaged[map.useSlot] = true;
									}
								}
							}
						} else {
							// Uses one item from inventory entry 7 to turn the target into type 7,
							// subtype 0. The target unit heals by max*(20 + 4*playerStats[8])/100,
							// capped at max, where max = unitStats[kind][0]*20. Example: unitStats
							// 5 and stat 5 give max 100 and a heal of 40.
							map.inventory[map.playerUnit][7][0]--;
							map.objectTypes[map.targets[map.useSlot]] = 7;
							map.objectSubtypes[map.targets[map.useSlot]] = 0;
							map.health[map.unitOf[map.targets[map.useSlot]]] += GameMap.unitStats[map.unitKinds[map.unitOf[map.targets[map.useSlot]]]][0] * 20
									* (20 + map.playerStats[8] * 4) / 100;
							if (map.health[map.unitOf[map.targets[map.useSlot]]] > GameMap.unitStats[map.unitKinds[map.unitOf[map.targets[map.useSlot]]]][0] * 20) {
								map.health[map.unitOf[map.targets[map.useSlot]]] = GameMap.unitStats[map.unitKinds[map.unitOf[map.targets[map.useSlot]]]][0] * 20;
							}
							if ((map.objectFlags[map.targets[map.useSlot]] & 0x1000000) != 0x0) {
								map.objectFlags[map.targets[map.useSlot]] ^= 0x1000000;
							}
							map.setUnitFlag(map.unitOf[map.targets[map.useSlot]], 256);
							map.targets[map.useSlot] = -1;
							map.move(map.playerUnit, 0);
						}
						map.redrawFlags |= 0xB;
					}
					hashHeld = false;
					hashTap = 0;
				}
			}
			if (painted && !needsRepaint) {
			}
			// painted is cleared before the repaint request, so paint() setting it again shows
			// that a frame was drawn after this point.
			painted = false;
			repaint();
			needsRepaint = false;
			try {
				Thread.sleep(frameDelay);
			} catch (Exception ex) {
			}
			now = frameStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * Runs on the event thread and only records input or switches screens. The game loop does the
	 * actual work on its next tick.
	 */
	public void keyPressed(int keyCode) {
		if (screenId == 14) {
			// On the prompt, key -6 goes to screen 9. subState was set to 0 when the prompt
			// opened, so screen 9 loads and selects a profile instead of finishing the level.
			if (keyCode == -6) {
				instance.screenId = 9;
				return;
			}
			if (keyCode == -7) {
				if (map != null) {
					// Resuming moves the map's start time forward by the pause length, so timed
					// actions and animations continue from where they stopped.
					map.startTime += now - pauseStart;
				}
				instance.screenId = 2;
				return;
			}
		}
		if (screenId == 1) {
			if (keyCode == KEY_STAR) {
				pauseReturnState = 1;
				pauseStart = now;
				screenId = 13;
				return;
			}
			menuScreen.keyPressed(keyCode);
			return;
		} else if (screenId != 0) {
			if (screenId == 13) {
				if (keyCode == KEY_STAR) {
					if (map != null) {
						map.startTime += now - pauseStart;
					}
					screenId = pauseReturnState;
					return;
				}
				// Screen 13 flips one toggle per key and then returns, so no other handler sees
				// the key.
				if (keyCode == KEY_NUM1) {
					GameMap.mapBorder = !GameMap.mapBorder;
				}
				if (keyCode == KEY_NUM2) {
					GameMap.bulletsHarmless = !GameMap.bulletsHarmless;
				}
				if (keyCode == KEY_NUM3) {
					GameMap.noMinesAndTraps = !GameMap.noMinesAndTraps;
				}
				if (keyCode == KEY_NUM4) {
					menuSwitchLevel = !menuSwitchLevel;
				}
				if (keyCode == KEY_NUM5) {
					fullSpeed = !fullSpeed;
					if (!fullSpeed) {
						moveIntervals[0] = 100;
						moveIntervals[1] = 100;
					} else {
						moveIntervals[0] = 0;
						moveIntervals[1] = 0;
					}
				}
				// Key 0 puts the camera focus back on the player object.
				if (keyCode == KEY_NUM0 && map != null) {
					map.targets[map.focusSlot] = map.playerObject;
				}
				return;
			} else if (screenId == 2) {
				if (keyCode == KEY_STAR) {
					pauseReturnState = 2;
					pauseStart = now;
					screenId = 13;
					return;
				}
				if (keyCode == KEY_STAR) {
					if (!starHeld) {
						starTap = 1;
					}
					starHeld = true;
				}
				if (keyCode == KEY_POUND) {
					if (!hashHeld) {
						hashTap = 1;
					}
					hashHeld = true;
				}
				if (keyCode == -6) {
					if (!leftSoftHeld) {
						leftSoftTap = 1;
					}
					leftSoftHeld = true;
					return;
				}
				if (keyCode == -7) {
					if (!rightSoftHeld) {
						rightSoftTap = 1;
					}
					rightSoftHeld = true;
					return;
				}
				// Each direction key latches its bit in pressedKeyMask and sets it in heldKeyMask.
				// tapCount starts at 1 only when the key was not already down and no tap run is in
				// progress.
				if (keyCode == KEY_NUM1) {
					pressedKeyMask |= 32;
					if ((heldKeyMask & 0x20) == 0x0 && tapCount == 0) {
						tapCount = 1;
					}
					heldKeyMask |= 32;
					return;
				}
				if (keyCode == KEY_NUM2) {
					pressedKeyMask |= 64;
					if ((heldKeyMask & 0x40) == 0x0 && tapCount == 0) {
						tapCount = 1;
					}
					heldKeyMask |= 64;
					return;
				}
				if (keyCode == KEY_NUM3) {
					pressedKeyMask |= 128;
					if ((heldKeyMask & 0x80) == 0x0 && tapCount == 0) {
						tapCount = 1;
					}
					heldKeyMask |= 128;
					return;
				}
				if (keyCode == KEY_NUM4) {
					pressedKeyMask |= 8;
					if ((heldKeyMask & 0x8) == 0x0 && tapCount == 0) {
						tapCount = 1;
					}
					heldKeyMask |= 8;
					return;
				}
				if (keyCode == KEY_NUM6) {
					pressedKeyMask |= 16;
					if ((heldKeyMask & 0x10) == 0x0 && tapCount == 0) {
						tapCount = 1;
					}
					heldKeyMask |= 16;
					return;
				}
				if (keyCode == KEY_NUM7) {
					pressedKeyMask |= 1;
					if ((heldKeyMask & 0x1) == 0x0 && tapCount == 0) {
						tapCount = 1;
					}
					heldKeyMask |= 1;
					return;
				}
				if (keyCode == KEY_NUM8) {
					pressedKeyMask |= 2;
					if ((heldKeyMask & 0x2) == 0x0 && tapCount == 0) {
						tapCount = 1;
					}
					heldKeyMask |= 2;
					return;
				}
				if (keyCode == KEY_NUM9) {
					pressedKeyMask |= 4;
					if ((heldKeyMask & 0x4) == 0x0 && tapCount == 0) {
						tapCount = 1;
					}
					heldKeyMask |= 4;
					return;
				}
				if (keyCode == KEY_NUM5) {
					pressedKeyMask |= 256;
					if (!fiveKeyHeld) {
						fiveTap = 1;
					}
					heldKeyMask |= 256;
					return;
				}
				if (keyCode == KEY_NUM0) {
					pressedKeyMask |= 4096;
					if (!zeroKeyHeld) {
						zeroTap = 1;
					}
					heldKeyMask |= 4096;
					return;
				}
				// Number keys are checked first. getGameAction is consulted only for other codes,
				// which map onto the same bits as keys 2, 8, 4, 6 and 5.
				int gameAction = getGameAction(keyCode);
				if (gameAction == UP) {
					pressedKeyMask |= 64;
					if ((heldKeyMask & 0x40) == 0x0 && tapCount == 0) {
						tapCount = 1;
					}
					heldKeyMask |= 64;
					return;
				}
				if (gameAction == DOWN) {
					pressedKeyMask |= 2;
					if ((heldKeyMask & 0x2) == 0x0 && tapCount == 0) {
						tapCount = 1;
					}
					heldKeyMask |= 2;
					return;
				}
				if (gameAction == LEFT) {
					pressedKeyMask |= 8;
					if ((heldKeyMask & 0x8) == 0x0 && tapCount == 0) {
						tapCount = 1;
					}
					heldKeyMask |= 8;
					return;
				}
				if (gameAction == RIGHT) {
					pressedKeyMask |= 16;
					if ((heldKeyMask & 0x10) == 0x0 && tapCount == 0) {
						tapCount = 1;
					}
					heldKeyMask |= 16;
					return;
				}
				if (gameAction == FIRE) {
					pressedKeyMask |= 256;
					if (!fiveKeyHeld) {
						fiveTap = 1;
					}
					heldKeyMask |= 256;
					return;
				}
			}
			return;
		} else {
			return;
		}
	}

	/**
	 * Clears only the held bits. Latched pressedKeyMask bits stay set until updateGame consumes
	 * them.
	 */
	public void keyReleased(int keyCode) {
		if (screenId == 1) {
			menuScreen.keyReleased(keyCode);
			return;
		} else if (screenId != 0) {
			if (screenId == 2) {
				if (keyCode == KEY_STAR) {
					starHeld = false;
				}
				if (keyCode == KEY_POUND) {
					hashHeld = false;
				}
				if (keyCode == -6) {
					leftSoftHeld = false;
				}
				if (keyCode == -7) {
					rightSoftHeld = false;
					return;
				}
				if (keyCode == KEY_NUM1) {
					// The bit is toggled off only after testing that it is set, so a release
					// without a matching press cannot turn it on.
					if ((heldKeyMask & 0x20) != 0x0) {
						heldKeyMask ^= 32;
					}
					return;
				}
				if (keyCode == KEY_NUM2) {
					if ((heldKeyMask & 0x40) != 0x0) {
						heldKeyMask ^= 64;
					}
					return;
				}
				if (keyCode == KEY_NUM3) {
					if ((heldKeyMask & 0x80) != 0x0) {
						heldKeyMask ^= 128;
					}
					return;
				}
				if (keyCode == KEY_NUM4) {
					if ((heldKeyMask & 0x8) != 0x0) {
						heldKeyMask ^= 8;
					}
					return;
				}
				if (keyCode == KEY_NUM6) {
					if ((heldKeyMask & 0x10) != 0x0) {
						heldKeyMask ^= 16;
					}
					return;
				}
				if (keyCode == KEY_NUM7) {
					if ((heldKeyMask & 0x1) != 0x0) {
						heldKeyMask ^= 1;
					}
					return;
				}
				if (keyCode == KEY_NUM8) {
					if ((heldKeyMask & 0x2) != 0x0) {
						heldKeyMask ^= 2;
					}
					return;
				}
				if (keyCode == KEY_NUM9) {
					if ((heldKeyMask & 0x4) != 0x0) {
						heldKeyMask ^= 4;
					}
					return;
				}
				if (keyCode == KEY_NUM5) {
					if ((heldKeyMask & 0x100) != 0x0) {
						heldKeyMask ^= 256;
					}
					return;
				}
				if (keyCode == KEY_NUM0) {
					if ((heldKeyMask & 0x1000) != 0x0) {
						heldKeyMask ^= 4096;
					}
					return;
				}
				int gameAction = getGameAction(keyCode);
				if (gameAction == UP) {
					if ((heldKeyMask & 0x40) != 0x0) {
						heldKeyMask ^= 64;
					}
					return;
				}
				if (gameAction == DOWN) {
					if ((heldKeyMask & 0x2) != 0x0) {
						heldKeyMask ^= 2;
					}
					return;
				}
				if (gameAction == LEFT) {
					if ((heldKeyMask & 0x8) != 0x0) {
						heldKeyMask ^= 8;
					}
					return;
				}
				if (gameAction == RIGHT) {
					if ((heldKeyMask & 0x10) != 0x0) {
						heldKeyMask ^= 16;
					}
					return;
				}
				if (gameAction == FIRE) {
					if ((heldKeyMask & 0x100) != 0x0) {
						heldKeyMask ^= 256;
					}
					return;
				}
			}
			return;
		} else {
			return;
		}
	}

	/**
	 * The loop checks running at the top of each iteration, so it ends after the current pass and
	 * its sleep.
	 */
	public void stop() {
		running = false;
	}
}
