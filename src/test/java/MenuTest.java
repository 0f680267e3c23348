/*
 * Tests the MIDlet's menus by pressing keys through Game and waiting on MenuScreen's screen ids.
 * Each test starts from Game.fresh, which empties the in-memory record store and answers the sound
 * question. Persistence is checked by calling Game.start, which restarts the MIDlet on the same
 * store and reloads the saved profiles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * The MIDlet's start and its menus, run in MicroEmulator.
 */
public class MenuTest {

	@Test
	public void startLoadsProfilesAndMusicThenAsksForSound() throws Exception {
		// fresh answers the sound question with SOFT2, so music is off.
		Game game = Game.fresh();
		assertFalse(((Boolean) game.get("GameCanvas.instance.musicOn")).booleanValue());
		game.newProfile(0);
		// After a profile is saved, a restart asks the sound question again (screen 43) and loads
		// that one profile.
		game = Game.start();
		assertTrue(game.menu(43));
		assertEquals(1, game.i("Mission.missionCount"));
		game.keys(Game.SOFT1);
		assertTrue(game.menu(1));
		// Answering SOFT1 turns music on and creates a player.
		assertTrue(((Boolean) game.get("GameCanvas.instance.musicOn")).booleanValue());
		assertNotNull(game.get("GameCanvas.instance.music.player"));
	}

	@Test
	public void mainMenuOpensEachItem() throws Exception {
		Game game = Game.fresh();
		// The screen each main-menu item opens. Item 1 stays on screen 1, so there is nothing to
		// back out of.
		int[] screens = { 9, 1, 5, 7, 8 };
		for (int item = 0; item < 5; ++item) {
			game.keys(Game.FIRE);
			assertTrue("item " + item, game.menu(screens[item]));
			if (screens[item] != 1) {
				// Screen 8 is left with SOFT2 and the others with SOFT1; a wrong key would leave
				// menu(1) timing out.
				game.keys(screens[item] == 8 ? Game.SOFT2 : Game.SOFT1);
				assertTrue(game.menu(1));
			}
			game.keys(Game.DOWN);
		}
		game.keys(Game.DOWN, Game.UP);
		assertEquals(3, game.at("MenuScreen.instance.selectedIndex", 1));
	}

	@Test
	public void newProfileIsNamedGivenADifficultySavedAndStarted() throws Exception {
		Game game = Game.fresh();
		// FIRE opens name entry. FIRE, RIGHT, FIRE enters two letters from neighbouring columns,
		// and SOFT2 accepts the name, leading to difficulty screen 14.
		game.keys(Game.FIRE, Game.FIRE, Game.RIGHT, Game.FIRE, Game.SOFT2);
		assertTrue(game.menu(14));
		// One DOWN selects difficulty 1, and FIRE goes on to the briefing, screen 24.
		game.keys(Game.DOWN, Game.FIRE);
		assertTrue(game.menu(24));
		assertEquals("\u0410\u0411", game.get("Mission.current.name"));
		assertEquals(1, game.i("Mission.current.difficulty"));
		game.keys(Game.FIRE);
		assertTrue(game.screen(2));
		assertEquals(1, game.i(Game.MAP + "level"));
		// The restart proves the profile was saved when it was created, with no separate save
		// step.
		game = Game.start();
		game.menu(43);
		assertEquals(1, game.i("Mission.missionCount"));
		assertEquals("\u0410\u0411", Game.field(game.mission(0), "name"));
	}

	@Test
	public void fifthProfileReplacesAChosenSlot() throws Exception {
		Game game = Game.fresh();
		Object[] missions = (Object[]) game.get("Mission.missions");
		// Five ready-made profiles fill every slot, so New leads to slot choice screen 37 instead
		// of name entry.
		for (int i = 0; i < 5; ++i) {
			missions[i] = game.type("Mission").getConstructor(String.class, int.class).newInstance("\u0416" + i, 0);
		}
		game.set("Mission.missionCount", 5);
		game.keys(Game.FIRE);
		assertTrue(game.menu(37));
		// DOWN selects slot 1. Its profile is replaced while the count stays 5, and slot 2 is
		// untouched.
		game.keys(Game.DOWN, Game.FIRE);
		assertTrue(game.menu(9));
		game.keys(Game.FIRE, Game.SOFT2);
		game.menu(14);
		game.keys(Game.FIRE);
		assertTrue(game.menu(24));
		assertEquals(5, game.i("Mission.missionCount"));
		assertEquals("\u0410", Game.field(game.mission(1), "name"));
		assertEquals("\u04162", Game.field(game.mission(2), "name"));
	}

	@Test
	public void loadAndContinueStartsTheProfilesLevel() throws Exception {
		Game game = Game.fresh();
		game.newProfile(0);
		game.set("Mission.current.level", 3);
		// The level is saved explicitly, because changing the field alone would not reach the
		// record store.
		game.call("Mission", "saveProfiles");
		game = Game.start();
		game.menu(43);
		// SOFT2 answers the sound question, then DOWN and FIRE open loading, screen 4. Choosing
		// the profile, its menu and the briefing leads to GameCanvas screen 2 on the saved level
		// 3.
		game.keys(Game.SOFT2, Game.DOWN, Game.FIRE);
		assertTrue(game.menu(4));
		game.keys(Game.FIRE);
		assertTrue(game.menu(2));
		game.keys(Game.FIRE);
		assertTrue(game.menu(31));
		game.keys(Game.FIRE);
		assertTrue(game.screen(2));
		assertEquals(3, game.i(Game.MAP + "level"));
	}

	@Test
	public void statsScreenCancelsOrSavesSpentPoints() throws Exception {
		Game game = Game.fresh();
		game.newProfile(0);
		game.keys(Game.SOFT1, Game.DOWN, Game.FIRE);
		assertTrue(game.menu(17));
		// SOFT1 leaves the stats screen and throws the added point away, so stat 0 stays at 6.
		game.keys(Game.RIGHT, Game.SOFT1);
		assertTrue(game.menu(2));
		assertEquals(6, game.at("Mission.current.stats", 0));
		game.keys(Game.FIRE);
		game.menu(17);
		game.keys(Game.RIGHT, Game.SOFT2);
		assertTrue(game.menu(2));
		assertEquals(7, game.at("Mission.current.stats", 0));
		// SOFT2 keeps the point, and health is recomputed as 7 * 20 = 140.
		assertEquals(140, game.i("Mission.current.health"));
		game = Game.start();
		game.menu(43);
		assertEquals(7, ((int[]) Game.field(game.mission(0), "stats"))[0]);
	}

	@Test
	public void scoresScreenOpensFromTheProfileMenu() throws Exception {
		Game game = Game.fresh();
		game.newProfile(0);
		game.keys(Game.SOFT1, Game.DOWN, Game.DOWN, Game.FIRE);
		assertTrue(game.menu(15));
		game.keys(Game.SOFT1);
		assertTrue(game.menu(2));
	}

	/** The device's record store, with room for no record larger than room bytes. */
	public static class SmallStore extends MemoryRecordStoreManager {
		/**
		 * Integer.MAX_VALUE means writes are not limited until a test lowers room.
		 */
		int room = Integer.MAX_VALUE;

		/**
		 * Every store reports the same free space, whatever its contents.
		 */
		public int getSizeAvailable(RecordStoreImpl store) {
			return room;
		}
	}

	@Test
	public void settingsSaveTheMusicSwitchAndKeepTheProfiles() throws Exception {
		Game game = Game.fresh();
		// The device's own manager is kept so the finally block can put it back; otherwise later
		// tests would inherit SmallStore.
		RecordStoreManager device = Game.emulator.getRecordStoreManager();
		SmallStore store = new SmallStore();
		// The store is swapped after fresh, so SmallStore starts empty and holds only what is
		// saved from here on.
		Game.emulator.setRecordStoreManager(store);
		try {
			game.newProfile(0);
			// the header's other slots keep what was stored in them
			game.put("Mission.headerValues", new int[] { 1 }, 1);
			game.keys(Game.SOFT1, Game.SOFT1, Game.DOWN, Game.DOWN, Game.FIRE);
			assertTrue(game.menu(5));
			// RIGHT flips the switch and SOFT2 saves the settings.
			game.keys(Game.RIGHT, Game.SOFT2);
			assertTrue(game.menu(1));
			assertTrue(((Boolean) game.get("GameCanvas.instance.soundOn")).booleanValue());
			game = Game.start();
			game.menu(43);
			assertEquals(1, game.i("Mission.missionCount"));
			assertEquals(1, game.at("Mission.headerValues", 0));
			assertEquals(1, game.at("Mission.headerValues", 1));
			// a save that finds the store full leaves the saved profile in it
			store.room = 100;
			game = Game.start();
			game.menu(43);
			assertEquals(1, game.i("Mission.missionCount"));
		} finally {
			Game.emulator.setRecordStoreManager(device);
		}
	}

	@Test
	public void helpOpensAndReturns() throws Exception {
		Game game = Game.fresh();
		game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		assertTrue(game.menu(7));
		game.keys(Game.SOFT1);
		assertTrue(game.menu(1));
	}

	@Test
	public void exitSavesProfilesAndEndsTheMIDlet() throws Exception {
		Game ended = Game.fresh();
		ended.newProfile(0);
		ended.set("Mission.current.level", 5);
		ended.keys(Game.SOFT1, Game.SOFT1, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		assertTrue(ended.menu(8));
		ended.keys(Game.SOFT1);
		assertTrue(ended.await(2000, () -> !((Boolean) ended.get("GameCanvas.instance.running")).booleanValue()));
		// Clearing running keeps start from calling destroyApp again on a MIDlet that has already
		// ended.
		Game.running = null;
		Game game = Game.start();
		game.menu(43);
		assertEquals(5, Game.field(game.mission(0), "level"));
	}
}
