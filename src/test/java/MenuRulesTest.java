import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of the name entry and of the stats screen.
 */
public class MenuRulesTest {

	@Test
	public void nameEntryWrapsTakesSixCharactersAndRefusesAnEmptyName() throws Exception {
		Game game = Game.fresh();
		game.keys(Game.FIRE);
		game.menu(9);
		// From the first column and row, LEFT wraps to column 10 and UP to row 3.
		game.keys(Game.LEFT, Game.UP);
		assertEquals(10, game.at("MenuScreen.instance.selectedColumn", 9));
		assertEquals(3, game.at("MenuScreen.instance.selectedIndex", 9));
		game.keys(Game.RIGHT, Game.DOWN);
		// Seven presses enter only six letters: the seventh is refused.
		for (int i = 0; i < 7; ++i) {
			game.keys(Game.FIRE);
		}
		assertEquals("\u0410\u0410\u0410\u0410\u0410\u0410", game.get("MenuScreen.instance.enteredText"));
		for (int i = 0; i < 6; ++i) {
			game.keys(Game.SOFT1);
		}
		assertEquals("", game.get("MenuScreen.instance.enteredText"));
		// SOFT2 with an empty name stays on name entry, while SOFT1 backs out to the main menu.
		game.keys(Game.SOFT2);
		assertTrue(game.menu(9));
		game.keys(Game.SOFT1);
		assertTrue(game.menu(1));
	}

	@Test
	public void statsStayWithinTheirPointsSavedValuesAndCap() throws Exception {
		Game game = Game.fresh();
		game.newProfile(0);
		// the second pool: rank 4 gives 20 points, stat 3 at 19 has used 15 of them
		game.put("Mission.current.stats", new int[] { 3 }, 19);
		for (int stat = 4; stat < 9; ++stat) {
			game.put("Mission.current.stats", new int[] { stat }, 4);
		}
		game.keys(Game.SOFT1, Game.DOWN, Game.FIRE);
		game.menu(17);
		// two points in the first pool: 6 goes to 8, and back no lower than 6
		game.keys(Game.RIGHT, Game.RIGHT, Game.RIGHT);
		assertEquals(8, game.at("Mission.current.stats", 0));
		game.keys(Game.LEFT, Game.LEFT, Game.LEFT);
		assertEquals(6, game.at("Mission.current.stats", 0));
		game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.RIGHT, Game.RIGHT);
		assertEquals(20, game.at("Mission.current.stats", 3));
		assertEquals(4, game.call("Mission.current", "computeBonus", 1));
	}
}
