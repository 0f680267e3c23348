/*
 * Checks GameMap's rules for walking, shooting, weapons, pickups, healing, death, charges and
 * level end by driving a live level through Game's reflection helpers. Most tests start with
 * paused, which freezes the MIDlet, so a rule runs only when the test calls a GameMap method
 * through map. The crate and healing tests leave the MIDlet running and press key 35, so the live
 * game loop handles the use. Objects are positioned with Game.place, which turns tile (tx, ty)
 * into pixel (tx * 16 + 2, ty * 16 + 2), and results are read back from GameMap's arrays by index.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * GameMap's rules, on a level whose MIDlet is paused so that only the test moves it. Level 1's
 * objects: 0 player, 1 enemy, 2 crate, 3 mine, 4 wounded comrade; level 3's: 1 small charge,
 * 6 big charge.
 */
public class LevelRulesTest {
	/**
	 * Prefix for every GameMap array path that the tests below read or write.
	 */
	static final String MAP = Game.MAP;

	/**
	 * Replaced by each test, because Game.play restarts the MIDlet on an emptied record store.
	 */
	Game game;

	void paused(int level) throws Exception {
		game = Game.play(level);
		// Pausing only after play returns means the level's markers are already filled in when the
		// map stops moving.
		Game.access().pauseApp();
	}

	Object map(String method, Object... args) throws Exception {
		// Game.call runs the first public method with this name and argument count; the boxed
		// Integer and Boolean arguments are unboxed by reflection.
		return game.call("GameCanvas.map", method, args);
	}

	int x() throws Exception {
		return game.at(MAP + "objectX", 0);
	}

	int y() throws Exception {
		return game.at(MAP + "objectY", 0);
	}

	/**
	 * Walks all 40 shot slots, so shotOwner must have at least 40 entries or at throws.
	 */
	int shots(int owner) throws Exception {
		int n = 0;
		for (int s = 0; s < 40; ++s) {
			n += game.at(MAP + "shotOwner", s) == owner ? 1 : 0;
		}
		return n;
	}

	void flyShots() throws Exception {
		// Forty shotMove steps give every shot in flight room to travel until it hits something or
		// stops.
		for (int i = 0; i < 40; ++i) {
			map("shotMove", -1);
		}
	}

	@Test
	public void wallsAndTheMapEdgeStopWalkingAndDiagonalsSlide() throws Exception {
		// On level 2, tile (0, 1) puts the player at pixel (2, 18); action 8 returns true but
		// leaves x at 2, and a second call returns false.
		paused(2);
		game.place(0, 0, 1, 4);
		assertTrue((Boolean) map("action", 8));
		assertEquals(2, x());
		assertFalse((Boolean) map("action", 8));
		paused(1);
		// Tile (1, 2) is pixel (18, 34); after action 1, x stays at 18 while y gains 6, so the
		// blocked axis holds and the other slides.
		game.place(0, 1, 2, 4);
		map("action", 1);
		assertEquals(18, x());
		assertEquals(34 + 6, y());
	}

	@Test
	public void shotsHurtTheOtherSideStopAtWallsAndSpareTheProtected() throws Exception {
		paused(1);
		game.place(0, 9, 2, 2);
		game.set(MAP + "lastKeys", 256);
		// With the player facing 2 at tile (9, 2), one shot takes 16 of the enemy's 60 health.
		map("shoot", 0, -1, -1);
		flyShots();
		assertEquals(60 - 16, game.at(MAP + "health", 1));
		// Turned to face 6 at tile (8, 2), the shot is gone after two steps, and no slot still
		// belongs to owner 0.
		game.place(0, 8, 2, 6);
		map("shoot", 0, -1, -1);
		map("shotMove", -1);
		map("shotMove", -1);
		assertEquals(0, shots(0));
		game.place(1, 11, 2, 6);
		game.set("GameMap.bulletsHarmless", true);
		// The enemy aims at the player's centre, 6 px in from its corner; with bulletsHarmless
		// set, the player's health stays at 120.
		map("shoot", 1, game.at(MAP + "objectX", 0) + 6, game.at(MAP + "objectY", 0) + 6);
		flyShots();
		assertEquals(120, game.at(MAP + "health", 0));
	}

	@Test
	public void anEnemyWithinReachMakesFireStrikeWithTheKnife() throws Exception {
		paused(1);
		game.place(0, 9, 2, 2);
		// The enemy stands on the next tile, close enough that aiMove sets the 0x800 flag on the
		// player.
		game.place(1, 10, 2, 6);
		map("aiMove");
		assertEquals(0x800, game.at(MAP + "objectFlags", 0) & 0x800);
		int rounds = game.at(MAP + "inventory", 0, 1, 0);
		game.put(MAP + "attacking", new int[] { 0 }, true);
		map("useWeapon", 5000);
		flyShots();
		// A knife strike takes 44 health, leaving 16 of 60, and the rifle's round count is
		// unchanged.
		assertEquals(60 - 44, game.at(MAP + "health", 1));
		assertEquals(rounds, game.at(MAP + "inventory", 0, 1, 0));
	}

	@Test
	public void reloadTakesTimeByDexterityAndEquipment() throws Exception {
		paused(1);
		// Inventory row 1 is the rifle: 0 rounds loaded and 2 spare magazines, so the next use
		// must reload.
		game.put(MAP + "inventory", new int[] { 0, 1, 0 }, 0);
		game.put(MAP + "inventory", new int[] { 0, 1, 1 }, 2);
		// The argument is the clock in ms, and row 6's second cell records that a reload has
		// begun.
		map("useWeapon", 1000);
		assertEquals(0, game.at(MAP + "inventory", 0, 6, 1));
		// 2000 - 50 * dexterity 6 - 150 for equipment 12
		map("useWeapon", 1000 + 1549);
		assertEquals(0, game.at(MAP + "inventory", 0, 1, 0));
		map("useWeapon", 1000 + 1550);
		// At 1550 ms, 30 rounds are loaded, one magazine is used up, and the reload marker is back
		// to -1.
		assertEquals(30, game.at(MAP + "inventory", 0, 1, 0));
		assertEquals(1, game.at(MAP + "inventory", 0, 1, 1));
		assertEquals(-1, game.at(MAP + "inventory", 0, 6, 1));
	}

	@Test
	public void cratesGiveNoMoreThanCanBeCarried() throws Exception {
		game = Game.play(1);
		// bulletsHarmless keeps the player alive while the live loop runs and the test waits for
		// the crate to become the use target.
		game.set("GameMap.bulletsHarmless", true);
		game.put(MAP + "inventory", new int[] { 0, 1, 1 }, 3);
		game.place(0, 3, 2, 4);
		game.await(500, () -> game.at(MAP + "targets", game.i(MAP + "useSlot")) == 2);
		game.keys(35);
		// equipment 12 carries 12 / 2 - 1 rifle magazines
		assertEquals(5, game.at(MAP + "inventory", 0, 1, 1));
		assertEquals(1, game.at(MAP + "contents", 2, 0));
		assertEquals(1, game.at(MAP + "engaged", game.i(MAP + "useSlot")));
		// a grenade crate gives an empty grenade slot one, and keeps the rest
		game.put(MAP + "objectSubtypes", new int[] { 2 }, 13);
		game.put(MAP + "contents", new int[] { 2, 0 }, 3);
		game.put(MAP + "inventory", new int[] { 0, 3, 0 }, 0);
		game.put(MAP + "inventory", new int[] { 0, 3, 1 }, 0);
		game.keys(35);
		assertEquals(1, game.at(MAP + "inventory", 0, 3, 1));
		assertEquals(2, game.at(MAP + "contents", 2, 0));
	}

	@Test
	public void healingAddsByMedicineUpToFullHealth() throws Exception {
		game = Game.play(1);
		game.set("GameMap.bulletsHarmless", true);
		// Tile (12, 6) puts the player beside the wounded comrade, object 4.
		game.place(0, 12, 6, 2);
		game.await(500, () -> game.at(MAP + "targets", game.i(MAP + "useSlot")) == 4);
		game.keys(35);
		// 16 of 80, and (20 + 4 * medicine 6)% of 80 = 35 more
		assertEquals(51, game.at(MAP + "health", 4));
		game.await(500, () -> game.at(MAP + "targets", game.i(MAP + "useSlot")) == 4);
		game.keys(35);
		// A second use would give 51 + 35 = 86, but health stops at the full 80.
		assertEquals(80, game.at(MAP + "health", 4));
		assertEquals(4, game.at(MAP + "inventory", 0, 7, 0));
	}

	@Test
	public void theDeadPlayOutThenLeaveTheMap() throws Exception {
		paused(1);
		// now is the map's clock, so the death times below are set 500 ms and 900 ms in the past.
		int now = (Integer) map("now");
		game.put(MAP + "health", new int[] { 1 }, 0);
		game.put(MAP + "unitStates", new int[] { 1 }, now - 500);
		game.put(MAP + "health", new int[] { 6 }, 0);
		game.put(MAP + "unitStates", new int[] { 6 }, now - 900);
		map("aiMove");
		assertEquals(0, game.at(MAP + "health", 1));
		// Object 1, dead for 500 ms, still reads 0; object 6, dead for 900 ms, reads -1 and has
		// left the map.
		assertEquals(-1, game.at(MAP + "health", 6));
		game.place(6, 1, 2, 0);
		map("reMap");
		// markers ends at -1, so the loop stops there, and object 6 must not appear before it.
		for (int k = 0; game.at(MAP + "markers", k) != -1; ++k) {
			assertTrue(game.at(MAP + "markers", k) != 6);
		}
	}

	@Test
	public void chargesBlowUpIntoFragmentsAndHurtAroundUnlessDefused() throws Exception {
		paused(3);
		game.place(0, 18, 7, 2);
		// On level 3, the big charge (object 6) sends out 8 fragments and drops to 0 health, and
		// the player at tile (18, 7) dies too.
		map("updateObject", 6);
		assertEquals(8, shots(6));
		assertEquals(0, game.at(MAP + "health", 6));
		assertEquals(0, game.at(MAP + "health", 0));
		// With flag 2, updating the small charge leaves its health at 20; with flags cleared, it
		// throws 4 fragments.
		game.put(MAP + "objectFlags", new int[] { 1 }, 2);
		map("updateObject", 1);
		assertEquals(20, game.at(MAP + "health", 1));
		game.put(MAP + "objectFlags", new int[] { 1 }, 0);
		map("updateObject", 1);
		assertEquals(4, shots(1));
	}

	@Test
	public void finishLevelKeepsTheBestScoreAndCarriesThePlayerOn() throws Exception {
		paused(1);
		// The stored best of 500 in score slot 1 is higher than this run's, so it must survive
		// finishLevel.
		game.put("Mission.current.scores", new int[] { 1 }, 500);
		game.put("Mission.current.progress", new int[] { 0 }, 2400);
		game.set(MAP + "kills", 2);
		game.set(MAP + "rescued", 1);
		game.put(MAP + "health", new int[] { 0 }, 90);
		game.put(MAP + "inventory", new int[] { 0, 2, 0 }, 5);
		game.put(MAP + "inventory", new int[] { 0, 2, 1 }, 1);
		game.put(MAP + "objectFlags", new int[] { 0 }, 0x80800 | 0x2000);
		map("finishLevel");
		assertEquals(500, game.at("Mission.current.scores", 1));
		assertEquals(340, game.at("Mission.current.scores", 0));
		assertEquals(2, game.at("Mission.current.scores", 7));
		assertEquals(1, game.at("Mission.current.scores", 9));
		// This run's score of 340 is added to 2400 for 2740. At 500 points a rank below rank 6,
		// that is rank 5: 2500 <= 2740 < 3000.
		assertEquals(2740, game.at("Mission.current.progress", 0));
		assertEquals(5, game.at("Mission.current.progress", 1));
		assertEquals(90, game.i("Mission.current.health"));
		assertEquals(5, game.at("Mission.current.objects", 2, 0));
		// Of 0x80800 | 0x2000, only the 0x2000 bit is carried into the profile.
		assertEquals(0x2000, game.i("Mission.current.flags"));
		assertEquals(1, game.i("Mission.current.level"));
	}
}
