import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs Main in MicroEmulator without a window, as org.microemu.app.Headless does: the MIDlet's
 * classes come from MicroEmulator's class loader (which rewrites their resource calls), so they
 * are reached here by reflection. Keys go through the display, as the device sends them. The
 * record store lives in memory and outlasts a restart of the MIDlet.
 */
public class Game {
	/**
	 * Key codes as the display receives them: the game keys and the two soft keys are negative,
	 * while positive codes such as 35 are plain key codes.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	/**
	 * A prefix for field paths on the map that GameCanvas holds. It ends in a dot, so a field name
	 * can be appended to it directly.
	 */
	public static final String MAP = "GameCanvas.map.";

	/**
	 * One emulator for the whole JVM, set up on the first start and reused by every later start
	 * and test.
	 */
	static Common emulator;

	static Game running;

	/**
	 * The loader of the running MIDlet's classes. A class of the same name loaded from the test
	 * class path would be a different Class, so every name is resolved through this loader.
	 */
	public ClassLoader loader;

	/** Starts the MIDlet, ending the one that ran before, whose classes are then left behind. */
	public static Game start() throws Exception {
		// The previous MIDlet must end before the next is started. Its Game keeps the old loader,
		// so callers must use the Game returned here.
		if (running != null) {
			running.stop();
		}
		if (emulator == null) {
			Headless headless = new Headless();
			// Headless keeps its Common in a private field. Reading that field reuses Headless's
			// own setup rather than repeating it.
			Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			emulator = (Common) field.get(headless);
			// "--rms memory" keeps record stores in memory. They last across restarts within this
			// JVM but not past it.
			emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "Main")), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
					J2SEDevice.class);
		}
		emulator.initMIDlet(true);
		running = new Game();
		// Each start brings a new class loader, so it is read again here rather than kept from the
		// last run.
		running.loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		return running;
	}

	/** Starts the MIDlet on an empty record store and answers the sound question. */
	public static Game fresh() throws Exception {
		// The MIDlet is stopped before the stores are deleted, so nothing it writes while ending
		// is left behind. Clearing running keeps start() from stopping it a second time.
		if (running != null) {
			running.stop();
			running = null;
		}
		// With no emulator yet, this is the first start and the memory store is still empty.
		if (emulator != null) {
			emulator.getRecordStoreManager().deleteStores();
		}
		Game game = start();
		// Screen 43 asks about sound. SOFT2 declines, so music stays off, and the MIDlet goes on
		// to the main menu, screen 1.
		game.menu(43);
		game.keys(SOFT2);
		game.menu(1);
		return game;
	}

	/** From the main menu: a new profile with a one-letter name, up to its briefing. */
	public void newProfile(int difficulty) throws Exception {
		// FIRE opens name entry (9), FIRE takes the letter under the cursor, and SOFT2 accepts the
		// name. Screen 14 is the difficulty choice and 24 the briefing.
		keys(FIRE);
		menu(9);
		keys(FIRE, SOFT2);
		menu(14);
		// The difficulty counts DOWN presses from the first entry; 0 keeps the first.
		for (int i = 0; i < difficulty; ++i) {
			keys(DOWN);
		}
		keys(FIRE);
		menu(24);
	}

	/** A fresh start, a new profile, and the given level played from its briefing. */
	public static Game play(int level) throws Exception {
		Game game = fresh();
		game.newProfile(0);
		// The level is set on the profile before FIRE starts it from the briefing.
		game.set("Mission.current.level", level);
		game.keys(FIRE);
		game.screen(2);
		// markers is a list ended by -1. A first entry other than -1 means the map has placed its
		// objects.
		game.await(1000, () -> game.at(MAP + "markers", 0) != -1);
		return game;
	}

	/** Puts object o on tile (tx, ty), 2 px in, facing dir. */
	public void place(int o, int tx, int ty, int dir) throws Exception {
		// Tiles are 16 px. For example, tile (1, 2) gives x 18, y 34.
		put(MAP + "objectX", new int[] { o }, tx * 16 + 2);
		put(MAP + "objectY", new int[] { o }, ty * 16 + 2);
		put(MAP + "objectDirs", new int[] { o }, dir);
	}

	/** What the object at path paints into a 208x208 image, as RGB values. */
	public int[] render(String path) throws Exception {
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(208, 208);
		call(path, "paint", image.getGraphics());
		int[] rgb = new int[208 * 208];
		image.getRGB(rgb, 0, 208, 0, 0, 208, 208);
		return rgb;
	}

	public static MIDletAccess access() {
		return MIDletBridge.getMIDletAccess();
	}

	public Class<?> type(String name) throws Exception {
		return Class.forName(name, true, loader);
	}

	/** A static field of a MIDlet class ("GameCanvas.instance"), or a field path from it. */
	public Object get(String path) throws Exception {
		// The first part names a MIDlet class and the second a public static field of it. Each
		// later part is a public field of the value before it, so a null along the way throws.
		String[] parts = path.split("\\.");
		Field field = type(parts[0]).getField(parts[1]);
		Object value = field.get(null);
		for (int i = 2; i < parts.length; ++i) {
			// This uses the value's runtime class, so fields declared in a subclass are found.
			value = value.getClass().getField(parts[i]).get(value);
		}
		return value;
	}

	public int i(String path) throws Exception {
		return ((Number) get(path)).intValue();
	}

	/** An element of an array field: at("GameCanvas.map.health", 3) or at(..., 2, 1). */
	public int at(String path, int... index) throws Exception {
		Object value = get(path);
		for (int k : index) {
			value = Array.get(value, k);
		}
		// Booleans become 1 or 0, so flag arrays compare like ints.
		return value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : ((Number) value).intValue();
	}

	public void put(String path, int[] index, Object v) throws Exception {
		Object value = get(path);
		// Every index but the last steps into a nested array; the last one is assigned. An empty
		// index array throws.
		for (int k = 0; k < index.length - 1; ++k) {
			value = Array.get(value, index[k]);
		}
		Array.set(value, index[index.length - 1], v);
	}

	public void set(String path, Object v) throws Exception {
		int dot = path.lastIndexOf('.');
		// A path with a single dot names a static field. A longer path sets a field of the object
		// found at its prefix.
		Object owner = path.indexOf('.') == dot ? null : get(path.substring(0, dot));
		Class<?> c = owner == null ? type(path.substring(0, dot)) : owner.getClass();
		c.getField(path.substring(dot + 1)).set(owner, v);
	}

	/** Calls a method of the object at path, or a static one of the class named by path. */
	public Object call(String path, String method, Object... args) throws Exception {
		Object owner = path.indexOf('.') < 0 ? null : get(path);
		// This takes the first public method with the name and argument count. Among overloads of
		// equal count, the one chosen depends on the order getMethods lists them in.
		for (Method m : (owner == null ? type(path) : owner.getClass()).getMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				// Anything the method throws arrives wrapped in InvocationTargetException.
				return m.invoke(owner, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** Mission.missions[index] of the running MIDlet. */
	public Object mission(int index) throws Exception {
		return ((Object[]) get("Mission.missions"))[index];
	}

	public static Object field(Object owner, String name) throws Exception {
		return owner.getClass().getField(name).get(owner);
	}

	public void press(int key) throws Exception {
		access().getDisplayAccess().keyPressed(key);
	}

	public void release(int key) throws Exception {
		access().getDisplayAccess().keyReleased(key);
	}

	/** Presses and releases each key, giving the game loop time to see it. */
	public void keys(int... keys) throws Exception {
		for (int key : keys) {
			press(key);
			// 120 ms after both the press and the release, so the game loop sees the key held and
			// then let go.
			Thread.sleep(120);
			release(key);
			Thread.sleep(120);
		}
	}

	public void hold(int key, long millis) throws Exception {
		press(key);
		Thread.sleep(millis);
		release(key);
	}

	public interface Condition {
		boolean met() throws Exception;
	}

	/** Waits up to the given time for the condition; returns whether it was met. */
	public boolean await(long millis, Condition condition) throws Exception {
		// Polls every 20 ms against a wall-clock deadline. The last check after the deadline means
		// a wait of 0 still tests once.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (condition.met()) {
				return true;
			}
			Thread.sleep(20);
		}
		return condition.met();
	}

	/** Waits for MenuScreen's screen id (GameCanvas on screen 1). */
	public boolean menu(final int screen) throws Exception {
		// Checking MenuScreen.instance for null first keeps the next read from throwing while the
		// menu is not yet built. An exception would end the wait instead of retrying.
		return await(5000, () -> i("GameCanvas.instance.screenId") == 1 && get("MenuScreen.instance") != null && i("MenuScreen.instance.screenId") == screen);
	}

	/** Waits for GameCanvas' screen id. */
	public boolean screen(final int screen) throws Exception {
		return await(5000, () -> i("GameCanvas.instance.screenId") == screen);
	}

	/** Ends the MIDlet as the host does when it is closed. */
	public void stop() throws Exception {
		access().destroyApp(true);
		Thread.sleep(100);
	}
}
