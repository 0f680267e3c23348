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
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	static Common emulator;

	public ClassLoader loader;

	/** Starts the MIDlet (again, when one ran before: its classes load anew). */
	public static Game start() throws Exception {
		if (emulator == null) {
			Headless headless = new Headless();
			Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			emulator = (Common) field.get(headless);
			emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "Main")), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
					J2SEDevice.class);
		}
		emulator.initMIDlet(true);
		Game game = new Game();
		game.loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		return game;
	}

	public static MIDletAccess access() {
		return MIDletBridge.getMIDletAccess();
	}

	public Class<?> type(String name) throws Exception {
		return Class.forName(name, true, loader);
	}

	/** A static field of a MIDlet class ("GameCanvas.instance"), or a field path from it. */
	public Object get(String path) throws Exception {
		String[] parts = path.split("\\.");
		Field field = type(parts[0]).getField(parts[1]);
		Object value = field.get(null);
		for (int i = 2; i < parts.length; ++i) {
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
		return value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : ((Number) value).intValue();
	}

	public void put(String path, int[] index, Object v) throws Exception {
		Object value = get(path);
		for (int k = 0; k < index.length - 1; ++k) {
			value = Array.get(value, index[k]);
		}
		Array.set(value, index[index.length - 1], v);
	}

	public void set(String path, Object v) throws Exception {
		int dot = path.lastIndexOf('.');
		Object owner = path.indexOf('.') == dot ? null : get(path.substring(0, dot));
		Class<?> c = owner == null ? type(path.substring(0, dot)) : owner.getClass();
		c.getField(path.substring(dot + 1)).set(owner, v);
	}

	public Object call(String path, String method, Object... args) throws Exception {
		Object owner = get(path);
		for (Method m : owner.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				return m.invoke(owner, args);
			}
		}
		throw new NoSuchMethodException(method);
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
		return await(5000, new Condition() {
			public boolean met() throws Exception {
				return i("GameCanvas.instance.screenId") == 1 && get("MenuScreen.instance") != null && i("MenuScreen.instance.screenId") == screen;
			}
		});
	}

	/** Waits for GameCanvas' screen id. */
	public boolean screen(final int screen) throws Exception {
		return await(5000, new Condition() {
			public boolean met() throws Exception {
				return i("GameCanvas.instance.screenId") == screen;
			}
		});
	}

	/** Ends the MIDlet as the host does when it is closed. */
	public void stop() throws Exception {
		access().destroyApp(true);
		Thread.sleep(100);
	}
}
