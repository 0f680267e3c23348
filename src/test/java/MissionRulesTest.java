/*
 * Tests Mission's profile storage and rules directly through reflection, without key presses. One
 * MIDlet, started once by fresh, serves every test, and tests overwrite Mission's static missions,
 * missionCount and headerValues as they need. serialized places the given profiles in the static
 * array and returns Mission.serialize's records. rejection feeds records to deserialize and
 * reports the reason for a refusal. Rank and bonus are checked on profiles built with the (String,
 * int) constructor, whose second argument is the difficulty.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mission's rules: the profile record format and its checks, a new profile's start, rank and
 * bonus points.
 */
public class MissionRulesTest {
	/**
	 * Shared by all tests, so values left in Mission's statics by one test can still be there in
	 * the next.
	 */
	static Game game;

	@BeforeClass
	public static void start() throws Exception {
		game = Game.fresh();
	}

	Object mission(String name, int difficulty) throws Exception {
		return game.type("Mission").getConstructor(String.class, int.class).newInstance(name, difficulty);
	}

	static int[] ints(Object mission, String field) throws Exception {
		return (int[]) Game.field(mission, field);
	}

	static int[][] rows(Object mission) throws Exception {
		return (int[][]) Game.field(mission, "objects");
	}

	/**
	 * Only the first missions.length slots are overwritten and the count is set to match, so
	 * serialize writes exactly these profiles. Record 0 is the header and record 1 the first
	 * profile.
	 */
	byte[][] serialized(Object... missions) throws Exception {
		Object[] all = (Object[]) game.get("Mission.missions");
		for (int i = 0; i < missions.length; ++i) {
			all[i] = missions[i];
		}
		game.set("Mission.missionCount", missions.length);
		return (byte[][]) game.call("Mission", "serialize");
	}

	/**
	 * Returns the message of the exception deserialize throws, unwrapped from reflection's
	 * InvocationTargetException, or null if the records are accepted.
	 */
	String rejection(byte[][] data) throws Exception {
		try {
			game.call("Mission", "deserialize", (Object) data);
		} catch (InvocationTargetException e) {
			return e.getCause().getMessage();
		}
		return null;
	}

	@Test
	public void profilesReadBackWhatWasWritten() throws Exception {
		Object first = mission("\u0410\u0431", 2);
		ints(first, "scores")[3] = 77;
		((short[][]) Game.field(first, "map"))[2][3] = -5;
		first.getClass().getField("level").setInt(first, 4);
		first.getClass().getField("health").setInt(first, 33);
		game.put("Mission.headerValues", new int[] { 2 }, 1);
		byte[][] data = serialized(first, mission("\u0412", 0));
		// An empty 5-slot array means every profile checked below comes from the bytes, not from
		// objects left from before.
		game.set("Mission.missions", Array.newInstance(game.type("Mission"), 5));
		game.call("Mission", "deserialize", (Object) data);
		assertEquals(2, game.i("Mission.missionCount"));
		assertEquals(1, game.at("Mission.headerValues", 2));
		Object read = game.mission(0);
		assertEquals("\u0410\u0431", Game.field(read, "name"));
		assertEquals(77, ints(read, "scores")[3]);
		assertEquals(-5, ((short[][]) Game.field(read, "map"))[2][3]);
		assertEquals(4, Game.field(read, "level"));
		assertEquals(33, Game.field(read, "health"));
		assertEquals(2, Game.field(read, "difficulty"));
		assertArrayEquals(ints(first, "stats"), ints(read, "stats"));
		assertEquals("\u0412", Game.field(game.mission(1), "name"));
	}

	@Test
	public void damagedProfilesAreRejected() throws Exception {
		byte[][] data = serialized(mission("\u0410", 1));
		// A 12-byte header of zeros is refused before any profile is read.
		assertEquals("wrong profile : parameters", rejection(new byte[][] { new byte[12], data[1] }));
		byte[] record = data[1].clone();
		// Changing one byte without fixing the check word fails the crc or version test.
		record[9]++;
		assertEquals("wrong profile : crc or version", rejection(new byte[][] { data[0], record }));
		// a name length that does not fit the record, with a matching check word
		record = data[1].clone();
		record[3]++;
		// The check word is 2 plus each signed byte times its index, over all but the last 4
		// bytes, keeping the low 16 bits. Rewriting it lets the changed name length get past that
		// test and fail on length.
		int sum = 2;
		for (int i = 0; i < record.length - 4; ++i) {
			sum += record[i] * i;
		}
		game.call("GameMap", "writeInt", record, record.length - 4, sum & 0xffff);
		assertEquals("wrong profile : length", rejection(new byte[][] { data[0], record }));
	}

	@Test
	public void aNewProfileStartsFromItsDifficulty() throws Exception {
		Object hard = mission("\u0410", 2);
		int[][] table = (int[][]) game.get("GameMap.statTable");
		assertArrayEquals(table[2], ints(hard, "stats"));
		// Health starts at 20 times the table's first stat for the chosen difficulty.
		assertEquals(table[2][0] * 20, Game.field(hard, "health"));
		assertArrayEquals(new int[] { 30, table[2][1] / 2 - 1 }, rows(hard)[1]);
		assertArrayEquals(new int[] { 0, -1 }, rows(hard)[4]);
		assertArrayEquals(new int[] { table[2][1] / 2, 150 }, rows(hard)[7]);
		assertEquals(0x1000, Game.field(hard, "flags"));
		// Difficulty 2 starts with 500 progress at rank 1, and difficulty 0 with 2000 at rank 4.
		assertArrayEquals(new int[] { 500, 1 }, ints(hard, "progress"));
		Object easy = mission("\u0410", 0);
		assertEquals(0x21000, Game.field(easy, "flags"));
		assertArrayEquals(new int[] { 1, table[0][1] / 2 - 3 }, rows(easy)[4]);
		assertArrayEquals(new int[] { 2000, 4 }, ints(easy, "progress"));
	}

	@Test
	public void oneGainRaisesEveryRankReached() throws Exception {
		Object m = mission("\u0410", 2);
		// ranks 0..5 cost 500 each and 6..11 cost 1000: 4000 reaches rank 7
		ints(m, "progress")[0] = 4000;
		assertTrue((Boolean) m.getClass().getMethod("tryLevelUp").invoke(m));
		assertEquals(7, ints(m, "progress")[1]);
		// 4999 is one point short of the 5000 needed for rank 8, so tryLevelUp reports no rise.
		ints(m, "progress")[0] = 4999;
		assertFalse((Boolean) m.getClass().getMethod("tryLevelUp").invoke(m));
	}

	@Test
	public void bonusPointsAreRankLessGainsInEachPool() throws Exception {
		Object m = mission("\u0410", 2);
		// At rank 4, stats 0, 2 and 5 are raised above the difficulty-2 start by 1, 2 and 3. The
		// expected points left are 5 in pool 0 and 17 in pool 1.
		ints(m, "progress")[1] = 4;
		int[] stats = ints(m, "stats");
		stats[0] += 1;
		stats[2] += 2;
		stats[5] += 3;
		assertEquals(5, m.getClass().getMethod("computeBonus", int.class).invoke(m, 0));
		assertEquals(17, m.getClass().getMethod("computeBonus", int.class).invoke(m, 1));
	}
}
