import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level being played: its walls, its objects and the shots in flight. Every object is a unit
 * of its own (unitOf[o] == o); the unit arrays have two more slots after the objects, focusSlot
 * and useSlot, and contents has one, attachedSlot. Positions are pixels, a wall tile is 16 px.
 *
 * Object types: 0 the camera; 2 a crate (subtypes 11 pistol magazines, 12 rifle magazines and
 * launcher grenades, 13 hand and launcher grenades) or, with subtypes 1 to 4, a weapon of that
 * slot lying on the ground; 3 a trap (subtype 5 a tripwire that is disarmed on contact, others a
 * pit that kills); 5 an explosive charge (engaged while armed; it blows up when shot, stepped on
 * or when its timer runs out); 6 a soldier on foot (subtype 0 the player, 1 and 2 enemies); 7 a
 * comrade and 18 a wounded one; 27 a depot, whose charge (contents[0]) '#' plants on it; 28 a mine
 * that is disarmed on contact; 29 a mine that kills.
 *
 * Flag bits: 0x2 defused; 0x4 alerted (an enemy turns to the player and looks for him); 0x100
 * a healed comrade, who goes with the player; 0x400 a charge was planted on it; 0x800 the player holds the knife, an enemy
 * being within reach; 0x1000 rifle, 0x2000 pistol, 0x4000 grenade, 0x20000 rifle with launcher,
 * 0x2000000 knife: the player's weapon; 0x80000 held by its target (an attached object, or the
 * player caught by a trap); 0x1000000 marked: '#' has something to do there.
 */
public class GameMap {

	/**
	 * Starting stats per difficulty. 0 health (max health stat*20), 1 equipment (magazines and
	 * medkits carried), 2 strength (knife and throw), 3 accuracy (bullet damage), 4 agility (step),
	 * 5 reaction (rate of fire), 6 dexterity (reload time), 7 stealth (enemy sight), 8 medicine
	 * (healing).
	 */
	public static final int[][] statTable = { { 6, 12, 6, 6, 6, 6, 6, 6, 6 }, { 5, 11, 5, 5, 5, 5, 5, 5, 5 }, { 4, 10, 4, 4, 4, 4, 4, 4, 4 } };

	/**
	 * Per weapon slot: [0] rounds in a magazine, [1] what is taken off stats[1]/2 to give the most
	 * magazines carried in reserve.
	 */
	public static final int[][] objectTable = { { 1, 30, 8, 1, 1 }, { 0, 1, 2, 2, 3 } };

	public static final int[] startLevels = { 4, 2, 1 };

	/**
	 * Per unit kind: health/20, damage of a shot, ms between shots, sight in px. Kinds: 0 player, 1
	 * rifleman, 2 machine gunner, 3 comrade, 4 depot, 5 crate, charge or mine.
	 */
	public static final int[][] unitStats = { { 5, 0, 0, 0 }, { 3, 8, 700, 110 }, { 5, 6, 250, 130 }, { 4, 10, 600, 110 }, { 5, 0, 0, 0 }, { 1, 0, 0, 0 } };

	public static final int[] shotCounts = { 4, 8 };

	/**
	 * dx, dy of the eight facing directions, clockwise from up.
	 */
	public static final int[][] directions = { { 0, -1 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 } };

	public static boolean mapBorder = false;
	/**
	 * While set, hit ignores all damage to the player, blasts and fragments included.
	 */
	public static boolean bulletsHarmless = false;
	public static boolean noMinesAndTraps = false;

	public static GameCanvas canvas;

	/**
	 * Per type: sheet, sprite x offset, y offset and size, for every subtype (the constructor
	 * gives enemies and big charges theirs). Sheets: 0 wall, 1 player, 2 enemy, 3 comrade, 4 crate, 5 charge, 6 mine, 7 depot, 8
	 * the panel's weapon icons.
	 */
	public static final int[][] spriteTable = { { 0, 0, 0, 0, 16 }, { 2, 4, -2, -2, 16 }, { 3, 6, -1, -1, 12 }, { 5, 5, -2, -2, 12 }, { 6, 1, -2, -4, 16 },
			{ 7, 3, -2, -4, 16 }, { 18, 3, -2, -4, 16 }, { 27, 7, 0, 0, 32 }, { 28, 6, -1, -1, 12 }, { 29, 6, -1, -1, 12 } };
	public static final String[] sheetNames = { "wall", "player", "enemy", "comrade", "crate", "charge", "mine", "depot", "icons" };
	public static final String[] weaponNames = { "\u041d\u041e\u0416", "\u0410\u0412\u0422\u041e\u041c\u0410\u0422", "\u041f\u0418\u0421\u0422\u041e\u041b\u0415\u0422",
			"\u0413\u0420\u0410\u041d\u0410\u0422\u0410", "\u041f\u041e\u0414\u0421\u0422\u0412\u041e\u041b" };
	public static final short[][][] deathTimings = { { { 200 } }, { { 200 } }, { { 200 } }, { { 200 } } };

	public int level;
	public short[][] tiles;
	public int objectCount;
	public int[] objectTypes;
	public int[] objectSubtypes;
	public int[] objectX;
	public int[] objectY;
	public int[] objectDirs;
	public int[] objectFlags;
	public int[] objectSizes;
	public int[] unitOf;
	public int playerUnit;
	public int playerObject;
	public int cameraObject;
	public int focusSlot;
	public int useSlot;
	public int attachedSlot;
	public int markerSlot = 0;
	public int[] health;
	public int[] unitStates;
	public int[] actionTimes;
	public int[] fireTimes;
	public boolean[] attacking;
	public int[] targets;
	public boolean[] engaged;
	public int[][][] inventory;
	public int[][] contents;
	public int[] unitKinds;
	public int[] offsetX;
	public int[] offsetY;
	public int[] markers;
	public int[] playerStats;
	public int[][][][] spriteBounds;
	public int[][] savedPositions = new int[2][3];
	public int redrawFlags;
	public boolean playerMoved;
	public long startTime;
	public int lastKeys;
	public int kills;
	public int rescued;
	public int viewX;
	public int viewY;

	// Shots in flight: position and speed in 1/16 px, owner object, kind (0 bullet, 1 fragment,
	// 2 grenade, 3 launcher grenade, 4 knife), damage and the distance left to fly; owner -1 = free.
	public int[] shotX = new int[40];
	public int[] shotY = new int[40];
	public int[] shotDX = new int[40];
	public int[] shotDY = new int[40];
	public int[] shotOwner = new int[40];
	public int[] shotKind = new int[40];
	public int[] shotDamage = new int[40];
	public int[] shotRange = new int[40];

	public Image[] sheets;

	public int actionStep;
	public int moveStep;
	public int shotStep;
	public int shotMoveStep;
	public int reMapStep;
	public int aiMoveStep;

	public GameMap() {
		spriteBounds = new int[30][14][][];
		for (int i = 0; i < spriteTable.length; ++i) {
			for (int s = 0; s < 14; ++s) {
				// Every subtype 0 to 13 of a type shares {{sheet}, {x offset, y offset, size}}.
				spriteBounds[spriteTable[i][0]][s] = new int[][] { { spriteTable[i][1] }, { spriteTable[i][2], spriteTable[i][3], spriteTable[i][4] } };
			}
		}
		// Enemies have their own sheet, and big charges a bigger sprite.
		for (int s = 1; s < 14; ++s) {
			// Subtype 0, the player, keeps sheet 1.
			spriteBounds[6][s] = new int[][] { { 2 }, { -2, -4, 16 } };
		}
		spriteBounds[5][1] = new int[][] { { 5 }, { -2, -2, 16 } };
	}

	/**
	 * Reads 4 bytes, high byte first.
	 */
	public static int readInt(byte[] data, int offset) {
		// Masking stops a byte of 0x80 or more from sign-extending over the higher bytes.
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

	public static void writeInt(byte[] data, int offset, int value) {
		data[offset] = (byte) (value >> 24);
		data[offset + 1] = (byte) (value >> 16);
		data[offset + 2] = (byte) (value >> 8);
		data[offset + 3] = (byte) value;
	}

	/**
	 * Reads a grid of little-endian 16-bit values: row count, column count, then the rows. Level
	 * files hold wall tiles (1 a wall), mission.bin one row per object of every level.
	 */
	public static short[][] loadMap(String fileName) {
		DataInputStream in = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
		short[][] grid = new short[0][0];
		try {
			// Low byte first. For example, bytes 0x10, 0x01 give 272.
			int rows = (in.readByte() & 0xFF) + ((in.readByte() & 0xFF) << 8);
			int cols = (in.readByte() & 0xFF) + ((in.readByte() & 0xFF) << 8);
			grid = new short[rows][cols];
			for (int r = 0; r < rows; ++r) {
				for (int c = 0; c < cols; ++c) {
					// Values of 32768 or more wrap to negative shorts.
					grid[r][c] = (short) ((in.readByte() & 0xFF) + ((in.readByte() & 0xFF) << 8));
				}
			}
			in.close();
		} catch (IOException e) {
			System.out.println("can`t load '" + fileName);
		}
		// After a read error, the grid is returned as far as it was filled, or 0x0 if the header
		// failed.
		return grid;
	}

	public int now() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	/**
	 * Builds level Mission.current.level from its wall file and the mission's object rows, and
	 * gives the player the mission's health, stats, weapons and flags. Mode 1 is a restart after
	 * a death, which is counted in scores[8].
	 */
	public void startLevel(int mode) {
		Mission mission = Mission.current;
		level = mission.level;
		if (mode == 1) {
			mission.scores[8]++;
		}
		if (sheets == null) {
			try {
				sheets = new Image[sheetNames.length];
				for (int i = 0; i < sheetNames.length; ++i) {
					sheets[i] = Image.createImage(GameCanvas.imagePath + sheetNames[i] + ".png");
				}
				canvas.digitImages = new Image[] { Image.createImage(GameCanvas.imagePath + "cifri.png") };
				canvas.largeFont = Image.createImage(GameCanvas.imagePath + "alfavit.png");
			} catch (IOException e) {
				System.out.println("can`t load level images");
			}
		}
		tiles = loadMap(GameCanvas.imagePath + "level" + level + ".bin");
		int n = 0;
		for (int r = 0; r < mission.map.length; ++r) {
			if (mission.map[r][0] == level) {
				++n;
			}
		}
		// One extra object, the camera, goes last, after the mission's rows for this level.
		objectCount = n + 1;
		cameraObject = n;
		// focusSlot and attachedSlot are the same number but index different arrays: focusSlot
		// indexes targets, attachedSlot indexes contents. targets and engaged need two extra slots
		// for focusSlot and useSlot.
		focusSlot = objectCount;
		useSlot = objectCount + 1;
		attachedSlot = objectCount;
		objectTypes = new int[objectCount];
		objectSubtypes = new int[objectCount];
		objectX = new int[objectCount];
		objectY = new int[objectCount];
		objectDirs = new int[objectCount];
		objectFlags = new int[objectCount];
		objectSizes = new int[objectCount];
		unitOf = new int[objectCount];
		health = new int[objectCount];
		unitStates = new int[objectCount];
		actionTimes = new int[objectCount];
		fireTimes = new int[objectCount];
		attacking = new boolean[objectCount];
		unitKinds = new int[objectCount];
		offsetX = new int[objectCount];
		offsetY = new int[objectCount];
		targets = new int[objectCount + 2];
		engaged = new boolean[objectCount + 2];
		inventory = new int[objectCount][][];
		contents = new int[objectCount + 1][];
		// Six places for held objects; -1 is a free one.
		contents[attachedSlot] = new int[] { -1, -1, -1, -1, -1, -1 };
		markers = new int[objectCount + 1];
		// markers starts as an empty list. Its length, objectCount + 1, fits every object but the
		// camera plus the -1 ending.
		markers[markerSlot] = -1;
		int o = 0;
		for (int r = 0; r < mission.map.length; ++r) {
			short[] row = mission.map[r];
			if (row[0] != level) {
				continue;
			}
			objectTypes[o] = row[1];
			objectSubtypes[o] = row[2];
			objectX[o] = row[3];
			objectY[o] = row[4];
			objectDirs[o] = row[5];
			objectFlags[o] = row[6];
			objectSizes[o] = row[7];
			unitKinds[o] = row[8];
			contents[o] = new int[] { row[9], row[10] };
			// For example, a rifleman (kind 1) has 60 health, and a wounded comrade (kind 3) has
			// 80 / 5 = 16.
			health[o] = unitStats[row[8]][0] * 20;
			// a wounded comrade has a fifth of his health left
			if (row[1] == 18) {
				health[o] /= 5;
			}
			// A charge whose row has a nonzero contents[0] starts armed.
			engaged[o] = row[1] == 5 && row[9] != 0;
			if (row[1] == 18 || engaged[o]) {
				objectFlags[o] |= 0x1000000;
			}
			if (row[1] == 6 && row[2] == 0) {
				playerObject = o;
			}
			++o;
		}
		for (o = 0; o < objectCount; ++o) {
			unitOf[o] = o;
			targets[o] = -1;
			actionTimes[o] = -1;
			// A fire time far in the past lets the first shot go without waiting for the rate of
			// fire.
			fireTimes[o] = -100000;
		}
		playerUnit = playerObject;
		health[playerUnit] = mission.health;
		objectFlags[playerObject] = mission.flags;
		playerStats = mission.stats;
		// Slots 0 to 4 are the weapons, as [rounds loaded, reserve magazines], where a reserve of
		// -1 means not carried. Slot 6 is the action in progress, as [weapon slot, 0 reload or 1
		// throw], -1 when none. Slot 7 holds the medkits in [0], and [1] is taken off the reload
		// time.
		inventory[playerUnit] = new int[8][2];
		for (int i = 0; i < 8; ++i) {
			inventory[playerUnit][i][0] = mission.objects[i][0];
			inventory[playerUnit][i][1] = mission.objects[i][1];
		}
		// The knife never runs out, and no action is in progress at the start.
		inventory[playerUnit][0][0] = 1;
		inventory[playerUnit][6][0] = -1;
		inventory[playerUnit][6][1] = -1;
		objectTypes[cameraObject] = 0;
		objectX[cameraObject] = objectX[playerObject] + objectSizes[playerObject] / 2;
		objectY[cameraObject] = objectY[playerObject] + objectSizes[playerObject] / 2;
		targets[focusSlot] = playerObject;
		targets[useSlot] = -1;
		for (int i = 0; i < 2; ++i) {
			savedPositions[i][0] = objectX[playerObject];
			savedPositions[i][1] = objectY[playerObject];
			savedPositions[i][2] = objectDirs[playerObject];
		}
		for (int s = 0; s < shotOwner.length; ++s) {
			shotOwner[s] = -1;
		}
		kills = 0;
		rescued = 0;
		redrawFlags = 15;
		// The play area is 208x164, so the camera sits at its centre, 104 and 82 px in.
		viewX = objectX[cameraObject] - 104;
		viewY = objectY[cameraObject] - 82;
		// Actions queued in the previous level hold object indices that no longer mean anything.
		canvas.pendingActions = null;
		startTime = System.currentTimeMillis();
	}

	public boolean isWall(int x, int y) {
		// Everything outside the map counts as wall. With an empty grid every point is a wall, and
		// tiles[0] is never reached.
		if (x < 0 || y < 0 || y >= tiles.length * 16 || x >= tiles[0].length * 16) {
			return true;
		}
		return tiles[y / 16][x / 16] == 1;
	}

	/**
	 * Moves object o by dx, dy if its box stays off the walls and inside the map; when the whole
	 * step is blocked, it tries the x and y parts alone, so units slide along walls.
	 */
	public boolean tryMove(int o, int dx, int dy) {
		if (fits(o, objectX[o] + dx, objectY[o] + dy)) {
			objectX[o] += dx;
			objectY[o] += dy;
			return true;
		}
		if (dx != 0 && dy != 0) {
			// A blocked diagonal step tries x first, then y. Each retry has a zero component, so
			// the recursion goes only one level deep.
			return tryMove(o, dx, 0) || tryMove(o, 0, dy);
		}
		return false;
	}

	public boolean fits(int o, int x, int y) {
		int s = objectSizes[o] - 1;
		return !isWall(x, y) && !isWall(x + s, y) && !isWall(x, y + s) && !isWall(x + s, y + s);
	}

	/**
	 * True when no wall stands on the straight line between the two points.
	 */
	public boolean lineClear(int x0, int y0, int x1, int y1) {
		// The line is sampled about every 8 px and the end points are not checked. From (0,0) to
		// (40,0), steps is 6 and the samples fall at x 6, 13, 20, 26 and 33.
		int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 8 + 1;
		for (int i = 1; i < steps; ++i) {
			if (isWall(x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps)) {
				return false;
			}
		}
		return true;
	}

	public static int directionOf(int dx, int dy) {
		int sx = dx > 0 ? 1 : (dx < 0 ? -1 : 0);
		int sy = dy > 0 ? 1 : (dy < 0 ? -1 : 0);
		// A direction that is mostly along one axis counts as straight.
		if (Math.abs(dx) > 2 * Math.abs(dy)) {
			sy = 0;
		} else if (Math.abs(dy) > 2 * Math.abs(dx)) {
			sx = 0;
		}
		for (int d = 0; d < 8; ++d) {
			if (directions[d][0] == sx && directions[d][1] == sy) {
				return d;
			}
		}
		return 4;
	}

	public int centerX(int o) {
		return objectX[o] + objectSizes[o] / 2;
	}

	public int centerY(int o) {
		return objectY[o] + objectSizes[o] / 2;
	}

	/**
	 * The gap in px between the boxes of two objects, 0 when they overlap.
	 */
	public int gap(int a, int b) {
		// This is a box gap along the larger axis. For example, a at x 0 with size 10 and b at x
		// 14 give 4. Touching boxes give 0, and touch and the use target accept that as contact.
		int gx = Math.max(objectX[a] - objectX[b] - objectSizes[b], objectX[b] - objectX[a] - objectSizes[a]);
		int gy = Math.max(objectY[a] - objectY[b] - objectSizes[b], objectY[b] - objectY[a] - objectSizes[a]);
		return Math.max(0, Math.max(gx, gy));
	}

	public boolean isEnemy(int o) {
		return objectTypes[o] == 6 && o != playerObject;
	}

	public boolean isTrap(int o) {
		return objectTypes[o] == 3 || objectTypes[o] == 28 || objectTypes[o] == 29;
	}

	/**
	 * The weapon the player has chosen: the one the panel shows and an empty magazine reloads.
	 */
	public int selectedSlot() {
		int flags = objectFlags[playerObject];
		return (flags & 0x800) != 0 ? 0 : (flags & 0x1000) != 0 ? 1 : (flags & 0x2000) != 0 ? 2 : (flags & 0x4000) != 0 ? 3 : 0;
	}

	/**
	 * The weapon slot fire uses, as GameCanvas chooses it from the flags and the keys held.
	 */
	public int weaponInUse() {
		int flags = objectFlags[playerObject];
		if ((flags & 0x800) != 0) {
			return 0;
		}
		// With the launcher fitted, the rifle fires only while key 256 is held. Key 4096 fires the
		// launcher only when no rifle, pistol or grenade flag wins first.
		if ((flags & 0x1000) != 0 && ((lastKeys & 0x100) != 0 || (flags & 0x20000) == 0)) {
			return 1;
		}
		if ((flags & 0x2000) != 0) {
			return 2;
		}
		if ((flags & 0x4000) != 0) {
			return 3;
		}
		if ((flags & 0x20000) != 0 && (lastKeys & 0x1000) != 0) {
			return 4;
		}
		return 0;
	}

	/**
	 * Walks and turns the player along the key bits (1 key 7, 2 down, 4 key 9, 8 left, 16 right,
	 * 32 key 1, 64 up, 128 key 3; 256 and 4096 fire). Returns true when he moved or turned.
	 */
	public boolean action(int keys) {
		actionStep = 0;
		lastKeys = keys;
		// Diagonal keys add to both axes, and opposite keys cancel out.
		int dx = ((keys & (16 | 128 | 4)) != 0 ? 1 : 0) - ((keys & (8 | 32 | 1)) != 0 ? 1 : 0);
		int dy = ((keys & (2 | 1 | 4)) != 0 ? 1 : 0) - ((keys & (64 | 32 | 128)) != 0 ? 1 : 0);
		if (dx == 0 && dy == 0) {
			return false;
		}
		actionStep = 1;
		int dir = directionOf(dx, dy);
		boolean turned = dir != objectDirs[playerObject];
		objectDirs[playerObject] = dir;
		// For example, agility 6 gives a 6 px step.
		int step = 4 + playerStats[4] / 3;
		boolean moved = tryMove(playerObject, dx * step, dy * step);
		actionStep = 2;
		if (moved) {
			playerMoved = true;
			touch();
		}
		return moved || turned;
	}

	/**
	 * What the player walked into: a weapon on the ground is taken, and a trap, a mine or an armed
	 * charge catches him (GameCanvas then pulls him onto it) and the camera turns to it.
	 */
	public void touch() {
		int p = playerObject;
		for (int o = 0; o < cameraObject; ++o) {
			if (health[o] <= 0 || gap(p, o) > 0 || o == p) {
				continue;
			}
			if (objectTypes[o] == 2 && objectSubtypes[o] < 5) {
				take(objectSubtypes[o]);
				// -1 removes the object: it is left out of markers and never drawn.
				health[o] = -1;
				redrawFlags |= 0xC;
			} else if (((isTrap(o) && !noMinesAndTraps) || (objectTypes[o] == 5 && engaged[o])) && (objectFlags[o] & 0x2) == 0) {
				targets[p] = o;
				targets[focusSlot] = o;
				engaged[p] = true;
				objectFlags[p] |= 0x80000;
				unitStates[p] = 0;
				return;
			}
		}
	}

	/**
	 * The player picks up one item of a weapon slot: a weapon he does not carry comes loaded,
	 * otherwise one more goes into the reserve, up to what he can carry.
	 */
	public void take(int slot) {
		int[] weapon = inventory[playerObject][slot];
		if (weapon[1] == -1) {
			weapon[0] = objectTable[0][slot];
			weapon[1] = 0;
		} else if (weapon[1] < playerStats[1] / 2 - objectTable[1][slot]) {
			weapon[1]++;
		}
	}

	/**
	 * Mode 1 moves the unit one step toward targets[unit] and returns -1 until it is there, then
	 * the target. Arriving unbound at a charge takes it as a grenade. Mode 0 stops the unit and
	 * looks again for what '#' can act on.
	 */
	public int move(int unit, int mode) {
		moveStep = 0;
		if (mode == 0) {
			unitStates[unit] = 0;
			pickUseTarget();
			return -1;
		}
		moveStep = 1;
		int t = targets[unit];
		if (t == -1) {
			return 0;
		}
		int dx = centerX(t) - centerX(unit);
		int dy = centerY(t) - centerY(unit);
		// Up to 3 px per call on each axis, through walls. The last step lines the two centres up
		// exactly.
		if (Math.abs(dx) > 3 || Math.abs(dy) > 3) {
			objectX[unit] += Math.max(-3, Math.min(3, dx));
			objectY[unit] += Math.max(-3, Math.min(3, dy));
			objectDirs[unit] = directionOf(dx, dy);
			return -1;
		}
		moveStep = 2;
		objectX[unit] += dx;
		objectY[unit] += dy;
		if (objectTypes[t] == 5 && (objectFlags[t] & 0x2) != 0) {
			// a defused charge cannot go off
			engaged[unit] = false;
		}
		if (!engaged[unit]) {
			if (objectTypes[t] == 5) {
				take(3);
				health[t] = -1;
				redrawFlags |= 0x8;
			}
			// A bound unit keeps its target and returns it on every call.
			targets[unit] = -1;
		}
		return t;
	}

	/**
	 * Fires a shot from the unit toward (x, y), or along its facing with (-1, -1). What flies
	 * depends on who fires: the player's weapon in use, a charge's fragments, or a soldier's
	 * bullet.
	 */
	public void shoot(int unit, int x, int y) {
		shotStep = 0;
		int s = 0;
		while (s < shotOwner.length && shotOwner[s] != -1) {
			++s;
		}
		if (s == shotOwner.length) {
			return;
		}
		shotStep = 1;
		int dx;
		int dy;
		if (x == -1 && y == -1) {
			// A diagonal facing gives 16 on both axes. Range is taken off by the larger axis only,
			// so a diagonal shot flies further than a straight one.
			dx = directions[objectDirs[unit]][0] * 16;
			dy = directions[objectDirs[unit]][1] * 16;
		} else {
			dx = x - centerX(unit);
			dy = y - centerY(unit);
			// len is the larger of the two components, so the longer axis becomes 16 (1 px). For
			// example, a target 30 px right and 10 px down gives 16, 5; at speed 8 that is 8 px
			// and 2.5 px per step. The max(1, ...) keeps a target at the unit's centre from
			// dividing by zero.
			int len = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)));
			dx = dx * 16 / len;
			dy = dy * 16 / len;
		}
		int kind = 0;
		int speed = 8;
		int damage = unitStats[unitKinds[unit]][1];
		int range = 200;
		if (objectTypes[unit] == 5) {
			kind = 1;
			speed = 6;
			damage = 25;
			range = 60;
		} else if (unit == playerObject) {
			int weapon = weaponInUse();
			// For example, accuracy 6 gives bullet damage 16, or 14 with the pistol.
			damage = 10 + playerStats[3] - (weapon == 2 ? 2 : 0);
			if (weapon == 0) {
				kind = 4;
				// For example, strength 6 makes the knife do 44 damage within 14 px.
				damage = 20 + playerStats[2] * 4;
				range = 14;
			} else if (weapon == 3) {
				kind = 2;
				speed = 4;
				damage = 60;
				range = 48 + playerStats[2] * 4;
			} else if (weapon == 4) {
				kind = 3;
				speed = 6;
				damage = 80;
			}
			alertEnemies();
		}
		shotStep = 2;
		shotX[s] = centerX(unit) * 16;
		shotY[s] = centerY(unit) * 16;
		shotDX[s] = dx * speed;
		shotDY[s] = dy * speed;
		shotOwner[s] = unit;
		shotKind[s] = kind;
		shotDamage[s] = damage;
		shotRange[s] = range;
	}

	/**
	 * Moves every shot one step (the argument is not used; GameCanvas passes -1). A shot stops at
	 * a wall or the end of its range and hits the first unit of the other side it reaches;
	 * grenades blow up where they stop. Returns true when any shot flew.
	 */
	public boolean shotMove(int shot) {
		shotMoveStep = 0;
		boolean changed = false;
		for (int s = 0; s < shotOwner.length; ++s) {
			if (shotOwner[s] == -1) {
				continue;
			}
			changed = true;
			shotMoveStep = 1;
			shotX[s] += shotDX[s];
			shotY[s] += shotDY[s];
			// Range is in px along the larger axis. A bullet at speed 8 with range 200 lives 25
			// steps.
			shotRange[s] -= Math.max(Math.abs(shotDX[s]), Math.abs(shotDY[s])) / 16;
			int x = shotX[s] / 16;
			int y = shotY[s] / 16;
			boolean stop = isWall(x, y);
			shotMoveStep = 2;
			// Only the first unit hit counts, and a shot in a wall checks no units.
			for (int o = 0; o < cameraObject && !stop; ++o) {
				if (health[o] <= 0 || o == shotOwner[s] || x < objectX[o] || y < objectY[o] || x >= objectX[o] + objectSizes[o] || y >= objectY[o] + objectSizes[o]) {
					continue;
				}
				int t = objectTypes[o];
				// Fragments hit everyone; other shots hit the other side, charges, and stop at a depot.
				boolean target = t == 5 || t == 27 || (shotKind[s] == 1 ? t != 2 : isEnemy(shotOwner[s]) ? (o == playerObject || t == 7) : isEnemy(o));
				if (target) {
					// Grenades (kinds 2 and 3) do no direct damage; they do theirs through blast
					// below. A depot takes direct damage only from fragments, and every other shot
					// just stops on it.
					if (shotKind[s] != 2 && shotKind[s] != 3 && (t != 27 || shotKind[s] == 1)) {
						hit(o, shotDamage[s]);
					}
					stop = true;
				}
			}
			if (stop || shotRange[s] <= 0) {
				shotMoveStep = 3;
				if (shotKind[s] == 2 || shotKind[s] == 3) {
					blast(x, y, 24, shotDamage[s]);
				}
				shotOwner[s] = -1;
			}
		}
		return changed;
	}

	/**
	 * Takes damage off an object. A unit at 0 health starts dying (unitStates is the time of
	 * death); a charge that is hit is queued to blow up.
	 */
	public void hit(int o, int damage) {
		// A charge never loses health from a hit. It is queued instead, so a blast near other
		// charges sets them off one after another.
		if (objectTypes[o] == 5) {
			queue(o);
			return;
		}
		if (o == playerObject) {
			if (bulletsHarmless) {
				return;
			}
			redrawFlags |= 0x1;
		}
		health[o] -= damage;
		// Any hit on an enemy, even by a comrade, queues him and so turns him toward the player.
		if (isEnemy(o)) {
			queue(o);
		}
		if (health[o] <= 0) {
			// 0 marks dying and -1, set later, marks gone. Every caller shown skips units at
			// health 0 or below, so a kill is counted once.
			health[o] = 0;
			unitStates[o] = now();
			attacking[o] = false;
			if (isEnemy(o)) {
				++kills;
			}
			if (o == playerObject) {
				redrawFlags |= 0x3;
			}
		}
	}

	/**
	 * Damages every unit and charge within the radius of the point.
	 */
	public void blast(int x, int y, int radius, int damage) {
		for (int o = 0; o < cameraObject; ++o) {
			int t = objectTypes[o];
			// The blast area is a square, not a circle. Crates and traps are never hurt by it.
			if (health[o] > 0 && (t == 5 || t == 6 || t == 7 || t == 18 || t == 27) && Math.abs(centerX(o) - x) <= radius && Math.abs(centerY(o) - y) <= radius) {
				hit(o, damage);
			}
		}
	}

	/**
	 * A charge goes off: it throws its fragments, as GameCanvas does for one stepped on, and
	 * damages what stands around it.
	 */
	public void explode(int o) {
		// Health goes to 0 before the fragments and the blast. blast skips objects at health 0 or
		// below, so the charge cannot hit itself and queue itself again. Shots also skip it as a
		// target.
		health[o] = 0;
		unitStates[o] = now();
		engaged[o] = false;
		// A charge of size 10 or more is big: 8 fragments instead of 4, a blast radius of 32
		// instead of 20, and damage of 120 instead of 60.
		int big = objectSizes[o] >= 10 ? 1 : 0;
		for (int i = 0; i < shotCounts[big]; ++i) {
			// nextInt can be negative; the unsigned shift makes it non-negative, so % 8 gives a
			// valid direction.
			objectDirs[o] = (canvas.random.nextInt() >>> 1) % 8;
			shoot(o, -1, -1);
		}
		blast(centerX(o), centerY(o), 20 + 12 * big, 60 + 60 * big);
	}

	/**
	 * Puts an object on GameCanvas.pendingActions, which flags it 0x4 and calls updateObject.
	 */
	public void queue(int o) {
		if (canvas.pendingActions == null) {
			canvas.pendingActions = new int[20];
			for (int i = 0; i < 20; ++i) {
				canvas.pendingActions[i] = -1;
			}
		}
		// A duplicate is ignored. With all 20 places taken, the object is dropped without notice.
		for (int i = 0; i < 20; ++i) {
			if (canvas.pendingActions[i] == o) {
				return;
			}
			if (canvas.pendingActions[i] == -1) {
				canvas.pendingActions[i] = o;
				return;
			}
		}
	}

	/**
	 * Enemies within hearing of the player's shot are alerted.
	 */
	public void alertEnemies() {
		for (int o = 0; o < cameraObject; ++o) {
			if (isEnemy(o) && health[o] > 0 && gap(o, playerObject) < 120) {
				queue(o);
			}
		}
	}

	/**
	 * Brings a queued object up to date: a charge that is not defused goes off, an alerted enemy
	 * turns to the player.
	 */
	public void updateObject(int o) {
		if (health[o] <= 0) {
			return;
		}
		if (objectTypes[o] == 5 && (objectFlags[o] & 0x2) == 0) {
			explode(o);
		} else if (isEnemy(o)) {
			objectDirs[o] = directionOf(centerX(playerObject) - centerX(o), centerY(playerObject) - centerY(o));
		}
	}

	/**
	 * Sets a flag on a unit. 256 on a healed comrade: he is held by the player, where he stands,
	 * until the player dies. 1024 on a depot plants its charge on it: the charge is held at its top
	 * edge, armed, for 4 seconds.
	 */
	public void setUnitFlag(int unit, int flag) {
		if (flag == 256 && (objectFlags[unit] & 256) == 0) {
			++rescued;
			attach(unit, playerObject, objectX[unit] - objectX[playerObject] - objectSizes[unit] / 2, objectY[unit] - objectY[playerObject], -1);
		}
		objectFlags[unit] |= flag;
		if (flag == 1024) {
			int c = contents[unit][0];
			if (objectTypes[c] != 5 || health[c] <= 0 || targets[c] != -1) {
				// The charge must be alive and not held by anything; otherwise the XOR undoes the
				// flag set just above.
				objectFlags[unit] ^= 1024;
				return;
			}
			// Clearing the defused bit lets the planted charge go off when it is released.
			objectFlags[c] = (objectFlags[c] | 0x1000000) & ~0x2;
			engaged[c] = true;
			// The offset centres the charge on the depot once GameCanvas adds half the charge's
			// size. For example, a 32 px depot and a 12 px charge give 16 - 12 = 4, plus 6 = 10,
			// so the charge spans 10 to 22 around 16.
			attach(c, unit, objectSizes[unit] / 2 - objectSizes[c], 0, 4000);
		}
	}

	/**
	 * Lists o in contents[attachedSlot], held by target at the offset (GameCanvas adds half o's
	 * size to x) for the given time, -1 for as long as the target lives.
	 */
	public void attach(int o, int target, int dx, int dy, int time) {
		// When all six places are taken, nothing is attached.
		for (int i = 0; i < contents[attachedSlot].length; ++i) {
			if (contents[attachedSlot][i] == -1) {
				contents[attachedSlot][i] = o;
				targets[o] = target;
				offsetX[o] = dx;
				offsetY[o] = dy;
				objectFlags[o] |= 0x80000;
				unitStates[o] = now();
				actionTimes[o] = time;
				return;
			}
		}
	}

	/**
	 * Finds what '#' acts on next to the player, the nearest first: a crate that holds something,
	 * a wounded comrade, a charge (engaged while armed) or a depot with no charge on it. A comrade
	 * who is healed but hurt comes last, as he stays at the player's side.
	 */
	public void pickUseTarget() {
		int p = playerObject;
		int best = -1;
		int bestScore = 0;
		for (int o = 0; o < cameraObject; ++o) {
			int t = objectTypes[o];
			int score = gap(p, o) + (t == 7 ? 11 : 0);
			if (health[o] <= 0 || o == p || gap(p, o) > 10 || (best != -1 && score >= bestScore)) {
				continue;
			}
			if ((t == 2 && objectSubtypes[o] >= 11 && (contents[o][0] > 0 || contents[o][1] > 0)) || t == 18
					|| (t == 7 && health[o] < unitStats[unitKinds[o]][0] * 20) || (t == 5 && targets[p] != o) || (t == 27 && (objectFlags[o] & 0x400) == 0)) {
				best = o;
				bestScore = score;
			}
		}
		targets[useSlot] = best;
		engaged[useSlot] = best != -1 && (objectTypes[best] == 5 ? engaged[best] : true);
	}

	/**
	 * The player's weapon at work: a throw or a reload in progress ends after its time, fire
	 * shoots at the weapon's rate while a round is loaded, and an empty weapon reloads from the
	 * reserve.
	 */
	public void useWeapon(int t) {
		int p = playerObject;
		int[][] inv = inventory[p];
		int slot = weaponInUse();
		// A throw waits 400 ms. The grenade count drops only when it flies.
		if (inv[6][1] == 1 && t - actionTimes[p] >= 400) {
			shoot(p, -1, -1);
			inv[3][0]--;
			inv[6][0] = -1;
			inv[6][1] = -1;
			actionTimes[p] = -1;
			attacking[p] = false;
			redrawFlags |= 0x8;
		} else if (inv[6][1] == 0 && t - actionTimes[p] >= Math.max(300, 2000 - 50 * playerStats[6] - inv[7][1])) {
			int s = inv[6][0];
			if (inv[s][1] > 0) {
				inv[s][1]--;
				inv[s][0] = objectTable[0][s];
			}
			inv[6][0] = -1;
			inv[6][1] = -1;
			actionTimes[p] = -1;
			redrawFlags |= 0x8;
		} else if (inv[6][1] == -1 && attacking[p] && inv[slot][0] > 0
				&& (fireTimes[p] < actionTimes[p] || t - fireTimes[p] >= Math.max(80, (slot == 0 ? 500 : slot == 4 ? 1000 : slot == 2 ? 450 : 300) - 8 * playerStats[5]))) {
			if (slot == 3) {
				inv[6][0] = 3;
				inv[6][1] = 1;
				actionTimes[p] = t;
			} else {
				shoot(p, -1, -1);
				fireTimes[p] = t;
				// The knife uses no rounds. An emptied magazine stops fire.
				if (slot != 0 && --inv[slot][0] == 0) {
					attacking[p] = false;
				}
				redrawFlags |= 0x8;
			}
		}
		if (inv[6][1] == -1) {
			// An empty selected weapon and an empty launcher both start reloading by themselves;
			// an entry of 0 (the knife, or no launcher fitted) is skipped.
			int[] empty = { selectedSlot(), (objectFlags[p] & 0x20000) != 0 ? 4 : 0 };
			for (int i = 0; i < 2; ++i) {
				int s = empty[i];
				if (s != 0 && inv[s][0] == 0 && inv[s][1] > 0) {
					inv[6][0] = s;
					inv[6][1] = 0;
					actionTimes[p] = t;
					break;
				}
			}
		}
	}

	/**
	 * A soldier other than the player: he faces and shoots the nearest foe he sees, closing in
	 * when far. A comrade who follows but is no longer held keeps near the player; an alerted
	 * enemy who sees no one goes to where the player last stood. Returns true when he moved.
	 */
	public boolean soldierMove(int o, int t) {
		boolean enemy = isEnemy(o);
		int kind = unitKinds[o];
		int foe = -1;
		int foeDistance = 0;
		for (int f = 0; f < cameraObject; ++f) {
			// Enemies look for the player and healed comrades; comrades look for enemies.
			if (health[f] <= 0 || (enemy ? (f != playerObject && (objectTypes[f] != 7 || (objectFlags[f] & 0x100) == 0)) : !isEnemy(f))) {
				continue;
			}
			int d = Math.max(Math.abs(centerX(f) - centerX(o)), Math.abs(centerY(f) - centerY(o)));
			// Stealth shrinks sight toward the player only. For example, a rifleman with stealth 6
			// sees him at 110 - 18 = 92 px.
			int sight = unitStats[kind][3] - (f == playerObject ? 3 * playerStats[7] : 0);
			if (d <= sight && (foe == -1 || d < foeDistance) && lineClear(centerX(o), centerY(o), centerX(f), centerY(f))) {
				foe = f;
				foeDistance = d;
			}
		}
		int goX = -1;
		int goY = -1;
		attacking[o] = foe != -1;
		if (foe != -1) {
			objectDirs[o] = directionOf(centerX(foe) - centerX(o), centerY(foe) - centerY(o));
			if (t - fireTimes[o] >= unitStats[kind][2]) {
				fireTimes[o] = t;
				// The aim scatters by up to 5 px on each axis.
				shoot(o, centerX(foe) + canvas.random.nextInt() % 6, centerY(foe) + canvas.random.nextInt() % 6);
			}
			if (enemy) {
				objectFlags[o] |= 0x4;
			}
			if (foeDistance > 56) {
				goX = centerX(foe);
				goY = centerY(foe);
			}
		} else if (!enemy) {
			if (gap(o, playerObject) > 16) {
				goX = centerX(playerObject);
				goY = centerY(playerObject);
			}
		} else if ((objectFlags[o] & 0x4) != 0) {
			goX = savedPositions[1][0];
			goY = savedPositions[1][1];
			if (Math.abs(goX - objectX[o]) < 6 && Math.abs(goY - objectY[o]) < 6) {
				objectFlags[o] ^= 0x4;
			}
		}
		// A held unit does not walk.
		if (goX != -1 && (objectFlags[o] & 0x80000) == 0) {
			int dx = goX - centerX(o);
			int dy = goY - centerY(o);
			if (foe == -1) {
				objectDirs[o] = directionOf(dx, dy);
			}
			// 3 px per axis, and none on an axis that is within 1 px.
			return tryMove(o, dx > 1 ? 3 : (dx < -1 ? -3 : 0), dy > 1 ? 3 : (dy < -1 ? -3 : 0));
		}
		return false;
	}

	/**
	 * Everything besides the player's walking, every aiDelay: detached charges go off, the dying
	 * are played out and then gone, soldiers act, the player's weapon works, and a level with
	 * every enemy and depot gone is won.
	 */
	public boolean aiMove() {
		aiMoveStep = 0;
		int t = now();
		boolean changed = false;
		int p = playerObject;
		// Attached objects whose target has let go leave the list. A released charge that is still
		// armed and not defused is queued to go off.
		for (int i = 0; i < contents[attachedSlot].length; ++i) {
			int c = contents[attachedSlot][i];
			if (c != -1 && targets[c] == -1) {
				contents[attachedSlot][i] = -1;
				if (objectTypes[c] == 5 && engaged[c] && (objectFlags[c] & 0x2) == 0) {
					queue(c);
				}
			}
		}
		aiMoveStep = 1;
		boolean won = true;
		for (int o = 0; o < cameraObject; ++o) {
			// the four frames of deathTimings take 800 ms
			if (health[o] == 0 && t - unitStates[o] >= 800) {
				health[o] = -1;
				changed = true;
			}
			if (objectTypes[o] == 5 && (objectFlags[o] & 0x2) != 0) {
				engaged[o] = false;
			}
			// Dying units (health 0) still count, so the level is won only once the last enemy and
			// depot have finished dying.
			if (health[o] >= 0 && (isEnemy(o) || objectTypes[o] == 27)) {
				won = false;
			}
			if (health[o] > 0 && o != p && (isEnemy(o) || (objectTypes[o] == 7 && (objectFlags[o] & 0x100) != 0))) {
				changed |= soldierMove(o, t);
			}
		}
		aiMoveStep = 2;
		if (health[p] > 0) {
			useWeapon(t);
			if (targets[p] == -1) {
				engaged[p] = false;
				pickUseTarget();
			}
			if (targets[focusSlot] == -1) {
				targets[focusSlot] = p;
			}
			boolean close = false;
			for (int o = 0; o < cameraObject; ++o) {
				// An enemy within 4 px switches the player to the knife, and leaving that range
				// switches him back.
				if (isEnemy(o) && health[o] > 0 && gap(o, p) <= 4) {
					close = true;
				}
			}
			if (close != ((objectFlags[p] & 0x800) != 0)) {
				objectFlags[p] ^= 0x800;
				redrawFlags |= 0xC;
			}
			if (playerMoved) {
				playerMoved = false;
				changed = true;
			}
		}
		aiMoveStep = 3;
		if (won && health[p] > 0) {
			// The goal is met: as the debug level skip does, the level moves on (6 wraps to 0)
			// and GameCanvas records it.
			Mission.current.level++;
			if (Mission.current.level > 6) {
				Mission.current.level = 0;
			}
			canvas.subState = 1;
			canvas.screenId = 9;
		}
		return changed;
	}

	/**
	 * Places the view around the camera (kept inside the map while mapBorder is on) and lists the
	 * objects in sight in markers, top to bottom, ended by -1. Returns true when the view or the
	 * list changed.
	 */
	public boolean reMap() {
		reMapStep = 0;
		int c = cameraObject;
		if (mapBorder) {
			objectX[c] = Math.max(104, Math.min(tiles[0].length * 16 - 104, objectX[c]));
			objectY[c] = Math.max(82, Math.min(tiles.length * 16 - 82, objectY[c]));
		}
		int x = objectX[c] - 104;
		int y = objectY[c] - 82;
		boolean changed = x != viewX || y != viewY;
		viewX = x;
		viewY = y;
		reMapStep = 1;
		int k = 0;
		for (int o = 0; o < cameraObject; ++o) {
			// Objects partly in view are kept through the margins. Dying ones stay listed so their
			// death can be drawn.
			if (health[o] < 0 || (isTrap(o) && noMinesAndTraps) || objectX[o] + 32 < x || objectY[o] + 32 < y || objectX[o] - 16 > x + 208 || objectY[o] - 16 > y + 164) {
				continue;
			}
			int i = k++;
			// Insertion by y, so lower objects are drawn later, over higher ones.
			while (i > 0 && objectY[markers[i - 1]] > objectY[o]) {
				markers[i] = markers[i - 1];
				--i;
			}
			// A change in order also counts as a change.
			changed |= markers[i] != o;
			markers[i] = o;
		}
		changed |= markers[k] != -1;
		markers[k] = -1;
		return changed;
	}

	/**
	 * Draws the play area (208x164) around the camera and, for each redrawFlags bit, a part of
	 * the panel below it: 0x1 health, 0x2 medkits, 0x4 weapon, 0x8 rounds.
	 */
	public void paint(Graphics g) {
		int x0 = viewX;
		int y0 = viewY;
		g.setClip(0, 0, 208, 164);
		g.setColor(0x201810);
		g.fillRect(0, 0, 208, 164);
		g.setColor(0xB89C64);
		g.fillRect(-x0, -y0, tiles[0].length * 16, tiles.length * 16);
		for (int ty = Math.max(0, y0 / 16); ty < tiles.length && ty * 16 < y0 + 164; ++ty) {
			for (int tx = Math.max(0, x0 / 16); tx < tiles[0].length && tx * 16 < x0 + 208; ++tx) {
				if (tiles[ty][tx] == 1) {
					canvas.drawSprite(sheets[0], tx * 16 - x0, 0, 16, ty * 16 - y0, 0, 16, g, null);
				}
			}
		}
		for (int k = 0; k < markers.length && markers[k] != -1; ++k) {
			int o = markers[k];
			if (health[o] < 0) {
				continue;
			}
			int[][] bounds = spriteBounds[objectTypes[o]][objectSubtypes[o]];
			int x = objectX[o] - x0 + bounds[1][0];
			int y = objectY[o] - y0 + bounds[1][1];
			// Crate subtypes 11 to 13 give columns 1 to 3.
			int col = objectSubtypes[o] % 10;
			int row = 0;
			if (objectTypes[o] == 6 || objectTypes[o] == 7 || objectTypes[o] == 18) {
				row = objectDirs[o];
				// Rows are facings. The player's column is unitStates; other soldiers use column 1
				// while shooting.
				col = o == playerObject ? unitStates[o] : (attacking[o] ? 1 : 0);
			}
			if (health[o] == 0) {
				int frame = canvas.pickTimedIndex(deathTimings, unitStates[o], false);
				if (frame == -1) {
					continue;
				}
				// Death frames start at column 6. When the animation has ended, the frame is -1
				// and nothing is drawn.
				col = 6 + frame;
			}
			canvas.drawSprite(sheets[bounds[0][0]], x, col, bounds[1][2], y, row, bounds[1][2], g, null);
			// Sprite drawing may leave another clip, so the play area clip is set again.
			g.setClip(0, 0, 208, 164);
			if ((objectFlags[o] & 0x1000000) != 0) {
				g.setColor(0xFFE040);
				g.fillRect(x + bounds[1][2] / 2 - 2, y - 6, 4, 4);
			}
			if (o == targets[useSlot]) {
				g.setColor(0xFFFFFF);
				g.drawRect(x - 1, y - 1, bounds[1][2] + 1, bounds[1][2] + 1);
			}
		}
		for (int s = 0; s < shotOwner.length; ++s) {
			if (shotOwner[s] != -1) {
				g.setColor(shotKind[s] >= 2 ? 0x303030 : 0xFFFF80);
				g.fillRect(shotX[s] / 16 - x0 - 1, shotY[s] / 16 - y0 - 1, shotKind[s] >= 2 ? 4 : 2, shotKind[s] >= 2 ? 4 : 2);
			}
		}
		int p = playerObject;
		int slot = selectedSlot();
		canvas.drawText(weaponNames[slot], 4, 4, g, 0);
		if (redrawFlags != 0) {
			int[][] inv = inventory[p];
			int max = playerStats[0] * 20;
			if ((redrawFlags & 0x1) != 0) {
				clearPanel(g, 0, 64);
				g.setColor(0xC03020);
				// The bar is 56 px at full health. For example, 60 of 120 draws 28 px.
				g.fillRect(4, 190, Math.max(0, Math.min(health[p], max)) * 56 / max, 6);
				canvas.drawNumber(4, 176, Math.max(0, health[p]), 3, g, 0);
			}
			if ((redrawFlags & 0x2) != 0) {
				clearPanel(g, 168, 40);
				canvas.drawNumber(180, 176, inv[7][0], 2, g, 0);
			}
			if ((redrawFlags & 0x4) != 0) {
				clearPanel(g, 64, 40);
				canvas.drawFramesClipped(sheets[8], 70, 176, g, new short[][] { { 0 }, { (short) (slot * 24), 0, (short) (slot * 24 + 24), 12, 0, 0 } });
			}
			if ((redrawFlags & 0x8) != 0) {
				clearPanel(g, 104, 64);
				if (slot != 0) {
					canvas.drawScore(108, 172, inv[slot][0], 2, Math.max(0, inv[slot][1]), 2, g, 0);
				}
				if ((objectFlags[p] & 0x20000) != 0) {
					canvas.drawScore(108, 188, inv[4][0], 2, Math.max(0, inv[4][1]), 2, g, 0);
				}
			}
			redrawFlags = 0;
		}
		g.setClip(0, 0, 208, 164);
	}

	/**
	 * Clears a part of the panel, from x and w wide, and leaves the clip on the whole panel (the
	 * number helpers set their own).
	 */
	public void clearPanel(Graphics g, int x, int w) {
		g.setClip(0, 164, 208, 44);
		g.setColor(0x302418);
		g.fillRect(x, 164, w, 44);
	}

	/**
	 * Records the level's result in Mission.current: its score and the totals, experience (which
	 * may raise the rank), and the player's health, weapons and weapon flags for the next level.
	 * The level itself has already moved on.
	 */
	public void finishLevel() {
		Mission mission = Mission.current;
		int p = playerObject;
		// For example, 3 kills, 1 rescue and 40 health give 390 points.
		int points = kills * 100 + rescued * 50 + Math.max(0, health[p]);
		// The field level still holds the level just played, while Mission.current.level has
		// already moved on. Its best score is kept here.
		if (points > mission.scores[level]) {
			mission.scores[level] = points;
		}
		mission.scores[0] += points;
		mission.scores[7] += kills;
		mission.scores[9]++;
		mission.progress[0] += points;
		mission.tryLevelUp();
		// The next level starts with at least 1 health.
		mission.health = Math.max(1, health[p]);
		for (int i = 0; i < 8; ++i) {
			mission.objects[i][0] = inventory[p][i][0];
			mission.objects[i][1] = inventory[p][i][1];
		}
		mission.objects[6][0] = -1;
		mission.objects[6][1] = -1;
		// Only the weapon bits carry over; the knife-in-reach, alert and held bits are dropped.
		mission.flags = objectFlags[p] & (0x1000 | 0x2000 | 0x4000 | 0x20000 | 0x2000000);
	}
}
