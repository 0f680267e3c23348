/*
 * Drives whole levels through the Game harness in an emulator and checks game state read by field
 * path: walking, shooting and reloading, using objects, mines, death, winning, quitting, the debug
 * screen and pausing. Each test starts a level with Game.play, moves the player with place, then
 * feeds keys and polls with await, since the game runs on its own thread. Because of that, the
 * await calls carry timeouts. Object indices in the assertions follow the level layouts listed in
 * the class comment.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Playing a level, run in MicroEmulator. Level 1's objects: 0 player, 1 enemy,
 * 2 crate, 3 mine, 4 wounded comrade, 5 disarmable mine, 6 and 7 enemies. Level 4's: 0 player,
 * 1 wounded comrade, 2 enemy, 3 depot, 4 its charge, 5 enemy, 6 mine, 7 crate, 8 enemy.
 */
public class PlayTest {
	/**
	 * Prefix joined to GameMap field names to form the paths that the Game accessors take.
	 */
	static final String MAP = Game.MAP;

	Game game;

	/**
	 * Reads one inventory entry through the index chain 0, slot, i, for example inventory(1, 0)
	 * for the magazine count checked after firing.
	 */
	int inventory(int slot, int i) throws Exception {
		return game.at(MAP + "inventory", 0, slot, i);
	}

	@Test
	public void keysWalkTheEightWaysWallsStopTheCameraFollowsThePanelShows() throws Exception {
		game = Game.play(1);
		// Each row holds a key code and the expected sign of the X and Y change it causes.
		int[][] keys = { { 49, -1, -1 }, { 50, 0, -1 }, { 51, 1, -1 }, { 52, -1, 0 }, { 54, 1, 0 }, { 55, -1, 1 }, { 56, 0, 1 }, { 57, 1, 1 }, { Game.UP, 0, -1 },
				{ Game.LEFT, -1, 0 } };
		for (int[] key : keys) {
			// Placing at tile 17, 6 before each key resets the start position, so one step is
			// measured per row.
			game.place(0, 17, 6, 0);
			game.keys(key[0]);
			// A row expecting 0 passes only if X stays exactly at 17 * 16 + 2 = 274.
			assertEquals(key[1], Integer.signum(game.at(MAP + "objectX", 0) - 17 * 16 - 2));
			assertEquals(key[2], Integer.signum(game.at(MAP + "objectY", 0) - 6 * 16 - 2));
		}
		game.place(0, 1, 1, 6);
		game.keys(Game.LEFT, Game.UP);
		// 18 is 1 * 16 + 2, the X and Y the player was placed at, so both blocked moves left it in
		// place.
		assertEquals(18, game.at(MAP + "objectX", 0));
		assertEquals(18, game.at(MAP + "objectY", 0));
		int camera = game.i(MAP + "cameraObject");
		int start = game.at(MAP + "objectX", camera);
		game.hold(Game.RIGHT, 800);
		// The camera object has to move more than 30 pixels while right is held.
		assertTrue(game.await(1000, () -> game.at(MAP + "objectX", camera) > start + 30));
		// paused, so that only this paint draws the panel
		Game.access().pauseApp();
		game.set(MAP + "redrawFlags", 15);
		int[] screen = game.render("GameCanvas.map");
		// Pixels are read as row * 208 + column from the rendered buffer, here row 192, column 6.
		assertEquals(0xC03020, screen[192 * 208 + 6] & 0xFFFFFF);
		assertEquals(0xFAEBC8, screen[174 * 208 + 118] & 0xFFFFFF);
	}

	@Test
	public void fireKillsMagazinesReloadWeaponsSwitchAndEnemiesShootBack() throws Exception {
		game = Game.play(1);
		game.place(0, 9, 2, 2);
		// Health dropping below 120 shows the nearby enemy has fired first.
		assertTrue(game.await(3000, () -> game.at(MAP + "health", 0) < 120));
		game.press(Game.FIRE);
		assertTrue(game.await(4000, () -> game.at(MAP + "health", 1) == -1));
		game.release(Game.FIRE);
		assertTrue(inventory(1, 0) < 30);
		// Sets inventory entry 0, 1, 0 to 1, so the next shot must reload.
		game.put(MAP + "inventory", new int[] { 0, 1, 0 }, 1);
		Thread.sleep(400);
		game.keys(Game.FIRE);
		// A reload refills the magazine to 30 and leaves 4 in entry 1, 1.
		assertTrue(game.await(3000, () -> inventory(1, 0) == 30 && inventory(1, 1) == 4));
		game.keys(48);
		assertTrue(game.await(1000, () -> inventory(4, 0) == 0));
		assertTrue(game.await(3000, () -> inventory(6, 1) == -1));
		game.keys(Game.SOFT1);
		// Each SOFT1 press changes the player's flags to a different exact value.
		assertEquals(0x2000000, game.at(MAP + "objectFlags", 0));
		game.keys(Game.SOFT1);
		assertEquals(0x21000, game.at(MAP + "objectFlags", 0));
	}

	@Test
	public void hashTakesAmmoHealsAComradeAndPlantsAndDefusesACharge() throws Exception {
		game = Game.play(4);
		game.set("GameMap.bulletsHarmless", true);
		game.put(MAP + "inventory", new int[] { 0, 1, 1 }, 2);
		game.place(0, 3, 7, 4);
		// The await result is not checked, so the assertions after the key press detect a wrong
		// target.
		game.await(500, () -> game.at(MAP + "targets", game.i(MAP + "useSlot")) == 7);
		game.keys(35);
		assertEquals(5, inventory(1, 1));
		assertEquals(0, game.at(MAP + "contents", 7, 0));
		game.place(0, 9, 2, 2);
		game.await(500, () -> game.at(MAP + "targets", game.i(MAP + "useSlot")) == 1);
		game.keys(35);
		assertEquals(7, game.at(MAP + "objectTypes", 1));
		assertEquals(5, inventory(7, 0));
		game.place(0, 10, 4, 4);
		game.await(500, () -> game.at(MAP + "targets", game.i(MAP + "useSlot")) == 3);
		game.keys(35);
		// Planting links the charge (object 4) to the depot (object 3) and marks it engaged.
		assertEquals(3, game.at(MAP + "targets", 4));
		assertEquals(1, game.at(MAP + "engaged", 4));
		game.await(500, () -> game.at(MAP + "targets", game.i(MAP + "useSlot")) == 4);
		game.keys(35);
		assertEquals(2, game.at(MAP + "objectFlags", 4) & 0x2);
		// Up to 5 seconds are allowed for the charge to finish and drop its target.
		assertTrue(game.await(5000, () -> game.at(MAP + "engaged", game.i(MAP + "useSlot")) == 0 && game.at(MAP + "targets", 4) == -1));
		game.keys(35);
		assertTrue(game.await(2000, () -> game.at(MAP + "health", 4) == -1));
		assertEquals(1, inventory(3, 0));
		assertEquals(100, game.at(MAP + "health", 3));
	}

	@Test
	public void minesAndTrapsCatchThePlayerAndKillOrAreDisarmed() throws Exception {
		game = Game.play(1);
		game.set("GameMap.bulletsHarmless", true);
		game.place(0, 8, 7, 2);
		game.press(Game.RIGHT);
		assertTrue(game.await(2000, () -> game.at(MAP + "targets", 0) == 5));
		game.release(Game.RIGHT);
		assertTrue(game.await(2000, () -> game.at(MAP + "health", 5) == 0 && game.at(MAP + "targets", 0) == -1));
		// After disarming, bit 0x80000 of the player's flags must be clear again.
		assertEquals(0, game.at(MAP + "objectFlags", 0) & 0x80000);
		assertTrue(game.at(MAP + "health", 0) > 0);
		game.place(0, 4, 6, 2);
		game.press(Game.RIGHT);
		assertTrue(game.await(2000, () -> game.at(MAP + "health", 0) == 0));
		game.release(Game.RIGHT);
		assertEquals(0, game.at(MAP + "health", 3));
	}

	@Test
	public void deathPlaysOutAndTheLevelRestarts() throws Exception {
		game = Game.play(1);
		// Player health is set to 5 so the enemy's fire kills quickly.
		game.put(MAP + "health", new int[] { 0 }, 5);
		game.place(0, 9, 2, 2);
		assertTrue(game.await(3000, () -> game.at(MAP + "health", 0) == 0));
		// Health returning to 120 shows the level restarted.
		assertTrue(game.await(3000, () -> game.at(MAP + "health", 0) == 120));
		assertEquals(2, game.i("GameCanvas.instance.screenId"));
		assertEquals(1, game.at("Mission.current.scores", 8));
	}

	@Test
	public void aWonLevelIsRecordedAndTheLastEndsTheCampaign() throws Exception {
		game = Game.play(1);
		killAll();
		assertTrue(game.menu(27));
		assertEquals(2, game.i("Mission.current.level"));
		assertEquals(120, game.at("Mission.current.scores", 1));
		game.keys(Game.FIRE);
		assertTrue(game.menu(17));
		game.keys(Game.SOFT2);
		assertTrue(game.menu(2));
		// A fresh start reads mission 0 from the profile menu, so the won level must have
		// persisted.
		game = Game.start();
		game.menu(43);
		assertEquals(2, Game.field(game.mission(0), "level"));
		game = Game.play(6);
		killAll();
		assertTrue(game.menu(23));
		// Winning the last level resets the mission to level 1 at difficulty 1.
		assertEquals(1, game.i("Mission.current.difficulty"));
		assertEquals(1, game.i("Mission.current.level"));
		game.keys(Game.FIRE);
		assertTrue(game.menu(44));
		game.keys(Game.FIRE);
		assertTrue(game.menu(1));
	}

	/**
	 * Sets health to -1, the value the fire test waits for as a kill, for each object of type 6 or
	 * 27 below the camera object's index, skipping the player.
	 */
	void killAll() throws Exception {
		for (int o = 0; o < game.i(MAP + "cameraObject"); ++o) {
			int type = game.at(MAP + "objectTypes", o);
			if (o != 0 && (type == 6 || type == 27)) {
				game.put(MAP + "health", new int[] { o }, -1);
			}
		}
	}

	@Test
	public void quitPromptResumesOrReturnsToTheProfileMenu() throws Exception {
		game = Game.play(1);
		game.keys(Game.SOFT2);
		assertTrue(game.screen(14));
		long start = ((Long) game.get(MAP + "startTime")).longValue();
		Thread.sleep(500);
		game.keys(Game.SOFT2);
		assertTrue(game.screen(2));
		// Time spent on the quit prompt is added to startTime, so the clock shifts by at least the
		// 500 ms sleep.
		assertTrue(((Long) game.get(MAP + "startTime")).longValue() >= start + 500);
		game.keys(Game.SOFT2, Game.SOFT1);
		assertTrue(game.menu(2));
	}

	@Test
	public void debugScreenSwitchesEachTakeEffect() throws Exception {
		game = Game.play(1);
		game.put(MAP + "targets", new int[] { game.i(MAP + "focusSlot") }, 3);
		game.keys(42);
		assertTrue(game.screen(13));
		// Toggles the debug switches in turn, then closes the screen.
		game.keys(49, 50, 51, 52, 53, 48, 42);
		assertTrue(game.screen(2));
		// One switch cleared the focus target that was set to 3 above.
		assertEquals(0, game.at(MAP + "targets", game.i(MAP + "focusSlot")));
		assertEquals(0, game.at("GameCanvas.instance.moveIntervals", 0));
		int camera = game.i(MAP + "cameraObject");
		// Another switch moves the camera to 104, 82.
		assertTrue(game.await(1000, () -> game.at(MAP + "objectX", camera) == 104 && game.at(MAP + "objectY", camera) == 82));
		game.place(0, 9, 2, 2);
		Thread.sleep(1500);
		// With the debug switches on, the enemy nearby no longer hurts the player.
		assertEquals(120, game.at(MAP + "health", 0));
		game.place(0, 4, 6, 2);
		game.hold(Game.RIGHT, 500);
		assertEquals(-1, game.at(MAP + "targets", 0));
		// The player walks past the mine tile without being caught.
		assertTrue(game.at(MAP + "objectX", 0) > 6 * 16 + 10);
		game.keys(Game.SOFT2);
		assertTrue(game.menu(27));
	}

	@Test
	public void pauseKeepsTheGameAndShiftsItsClock() throws Exception {
		game = Game.play(1);
		Thread.sleep(1000);
		long start = ((Long) game.get(MAP + "startTime")).longValue();
		Game.access().pauseApp();
		assertEquals(15, game.i("GameCanvas.instance.screenId"));
		Thread.sleep(1000);
		Game.access().startApp();
		assertEquals(2, game.i("GameCanvas.instance.screenId"));
		long shift = ((Long) game.get(MAP + "startTime")).longValue() - start;
		// The shift has to cover the 1 second pause, with up to 400 ms of slack.
		assertTrue("shift " + shift, shift >= 1000 && shift < 1400);
		// The map survives the pause instead of being rebuilt or cleared.
		assertNotEquals(null, game.get("GameCanvas.map"));
	}
}
