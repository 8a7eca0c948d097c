/*
 * Tests tending farm objects, each test beginning with the farm started, the helper sent away and
 * one step taken. tend calls tick on an object, requires exactly one queued command, and idles
 * until the work is done. expire sets the deadline 1 ms in the past and steps once. assertDeadline
 * checks a deadline against the times read before and after an action. Costs, rewards and waits in
 * minutes come from table columns read through ResourceEntry.getInt and are converted with 60000.
 */
import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;

/** Tending the farm: a tap, the walk beside the object, the action, and what the object does. */
public class TendingTest {
	@Before
	public void setUp() throws Exception {
		Farm.start();
		Farm.dismissHelper();
		// the walks the farm starts with reach their characters
		Game.step(33);
	}

	/** Taps o, which must queue a command, and waits for the work to be done. */
	private static void tend(GameObject o) {
		// tick does what a tap on the object does. The command count check fails at once if tick
		// queued no command or more than one.
		o.tick();
		assertEquals(1, Game.commands.size());
		Farm.idle();
	}

	/** The timer runs out on the next step. */
	private static void expire(GameObject o) {
		o.deadline = Game.currentTime() - 1;
		Game.step(33);
	}

	private static void assertDeadline(long before, long after, long wait, GameObject o) {
		// Accepts a deadline between before plus wait and after plus wait: before 1000, after 1005
		// and wait 60000 allow 61000 to 61005.
		assertTrue(o.deadline >= before + wait && o.deadline <= after + wait);
	}

	/** A zone where the hour is now the given one. */
	private static TimeZone zoneAt(int hour) {
		// The offset is the wanted hour minus the current UTC hour, in milliseconds; at 15 UTC,
		// hour 2 gives -13 hours.
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		return new SimpleTimeZone((hour - utc) * 3600000, "h" + hour);
	}

	@Test
	public void readyBuildingLevelsUpTakesFoodAndPaysCoins() {
		GameObject o = Farm.object("farmhouse");
		ResourceEntry t = o.data;
		o.stage = 1;
		int level = o.getLevel();
		int food = Game.itemCount(3);
		int coins = Game.itemCount(0);
		long before = Game.currentTime();
		tend(o);
		assertEquals(level + 1, o.getLevel());
		// Food used is column 23 plus stage times column 24: with stage 1 and values 5 and 2, that
		// is 7. The coins, column 20 plus stage times column 21, arrive within 6000 ms.
		assertEquals(food - (t.getInt(23) + o.stage * t.getInt(24)), Game.itemCount(3));
		assertEquals(0, o.state);
		// The next wait is column 25, in minutes.
		assertDeadline(before, Game.currentTime(), t.getInt(25) * 60000L, o);
		Farm.run(6000);
		assertEquals(coins + t.getInt(20) + o.stage * t.getInt(21), Game.itemCount(0));
	}

	@Test
	public void fieldIsPlantedGrowsByDayAndIsHarvested() {
		GameObject o = Farm.object("wheat_field");
		ResourceEntry t = o.data;
		int seeds = Game.itemCount(t.getInt(23));
		long before = Game.currentTime();
		tend(o);
		// Seeds come from the item named in column 23 and cost column 24 plus stage times column
		// 25; growing takes column 22 minutes.
		assertEquals(seeds - (t.getInt(24) + o.stage * t.getInt(25)), Game.itemCount(t.getInt(23)));
		assertEquals(1, o.state);
		assertDeadline(before, Game.currentTime(), t.getInt(22) * 60000L, o);
		// planted ten minutes ago
		o.timer -= 600000L;
		o.deadline -= 600000L;
		// Swaps the default time zone to force night and then day; the finally block restores it
		// so later tests see the real zone.
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(zoneAt(2));
			assertFalse(Game.isDaytime());
			// At 2 o'clock the field stays in state 1 for 100 ms; at 12 o'clock one step brings it
			// to state 2.
			Farm.run(100);
			assertEquals(1, o.state);
			TimeZone.setDefault(zoneAt(12));
			assertTrue(Game.isDaytime());
			Game.step(33);
			assertEquals(2, o.state);
		} finally {
			TimeZone.setDefault(zone);
		}
		int food = Game.itemCount(3);
		// The reward is read before tending, and the food arrives within 6000 ms after.
		int reward = o.costWithRate(20, 21);
		tend(o);
		assertEquals(0, o.state);
		Farm.run(6000);
		assertEquals(food + reward, Game.itemCount(3));
	}

	/** The object of that name standing where o stood. */
	private static GameObject at(GameObject o, String name) {
		for (int i = 0; i < Game.objects.length; i++) {
			GameObject p = Game.objects[i];
			// Skips o itself, so only an object standing on the same position is found.
			if (p != null && p != o && p.data.matchesName(name) && p.posX == o.posX && p.posY == o.posY) {
				return p;
			}
		}
		return null;
	}

	private static boolean placed(GameObject o) {
		return Game.objects[o.handle] == o;
	}

	@Test
	public void pineShrinksToSmallPineThenLeavesStump() {
		GameObject pine = Farm.object("pine_tree");
		// Each tend lowers params[0] by one. At 3 the pine is replaced by a small pine with 3
		// left, which turns into a stump after three more tends.
		for (int left = pine.params[0]; left > 3; left--) {
			tend(pine);
			// When the count reaches 3 the pine is gone, so it is neither checked nor expired
			// again.
			if (left - 1 > 3) {
				assertEquals(left - 1, pine.params[0]);
				expire(pine);
			}
		}
		assertFalse(placed(pine));
		GameObject small = at(pine, "small_pine_tree");
		assertNotNull(small);
		assertEquals(3, small.params[0]);
		for (int left = 3; left > 0; left--) {
			expire(small);
			tend(small);
			assertEquals(left - 1, small.params[0]);
		}
		assertFalse(placed(small));
		assertNotNull(at(small, "stump"));
	}

	@Test
	public void siloAddsItsStockBonusOnce() {
		GameObject o = Farm.object("silo");
		int capacity = Game.capacity[3];
		tend(o);
		assertEquals(0, o.state);
		// Tending adds column 20 to the capacity of store 3 once; a later tick queues no command
		// and the capacity stays the same.
		assertEquals(capacity + o.data.getInt(20), Game.capacity[3]);
		Farm.run(1000);
		o.tick();
		assertEquals(0, Game.commands.size());
		Farm.run(1000);
		assertEquals(capacity + o.data.getInt(20), Game.capacity[3]);
	}

	@Test
	public void aRegrowingStumpShowsItsMenuAndRemoveWalksWorksPaysAndTakesIt() {
		GameObject stump = Farm.object("stump");
		stump.tick();
		assertEquals(6, Game.popupId);
		int energy = Game.itemCount(5);
		// Remove walks the player there, waiting. After idling, the stump is gone, energy item 5
		// has fallen by column 9, and tile 15, 9 has lost flag 2.
		Game.choose(Game.REMOVE);
		Game.step(33);
		assertTrue(Game.player.isWaiting());
		Farm.idle();
		assertNull(Game.objects[stump.handle]);
		assertEquals(energy - stump.data.getInt(9), Game.itemCount(5));
		assertFalse(Game.hasTileFlags(15, 9, 1, 1, 2));
	}

	@Test
	public void removeWithNoFreeTileBesideTheStumpOrWithTheStumpGoneEndsQuietly() {
		GameObject stump = Farm.object("stump");
		// Flag 2 on the 3 by 3 block from 14, 8 leaves no free tile around the stump, so Remove
		// sets no target and onAction must end quietly.
		Game.setTileFlags(14, 8, 3, 3, 2);
		stump.tick();
		Game.choose(Game.REMOVE);
		assertNull(stump.target);
		Game.player.onAction();
		Game.clearTileFlags(14, 8, 3, 3, 2);
		Game.setTileFlags(15, 9, 1, 1, 2);
		stump.tick();
		Game.choose(Game.REMOVE);
		Game.step(33);
		assertNotNull(Game.player.currentAction);
		// Releasing the stump while the player's action is queued makes the next onAction drop
		// that action.
		stump.releaseResources(true, true);
		Game.player.onAction();
		assertNull(Game.player.currentAction);
	}

	@Test
	public void busyBarnTakesThreeActionsToBeReady() {
		GameObject o = Farm.object("old_barn");
		// The old barn starts in the busy state 11000. Start begins the cycle, each tend adds one,
		// shown as 1/3, and the third tend gives state 1.
		assertEquals(11000, o.state);
		o.tick();
		assertEquals(11, Game.popupId);
		assertSame(o, Game.selected);
		Game.choose(Game.START);
		assertEquals(1, Game.commands.size());
		Farm.idle();
		assertEquals(11001, o.state);
		assertEquals("1/3", o.getText(6));
		tend(o);
		assertEquals(11002, o.state);
		tend(o);
		assertEquals(1, o.state);
	}

	@Test
	public void untendedBuildingLosesALevelEachHour() {
		GameObject o = Farm.object("farmhouse");
		assertEquals(1, o.state);
		// At level 3, an expired deadline costs one level, keeps state 1 and sets the next check
		// 3600000 ms, one hour, ahead; 1000 ms more costs nothing.
		o.params[0] = 3;
		long before = Game.currentTime();
		expire(o);
		assertEquals(2, o.getLevel());
		assertEquals(1, o.state);
		assertDeadline(before, Game.currentTime(), 3600000L, o);
		Farm.run(1000);
		assertEquals(2, o.getLevel());
	}

	@Test
	public void withoutEnergyATapShowsTheShortage() {
		GameObject o = Farm.object("farmhouse");
		// With energy item 5 at 0, a tap shows popup 18 naming resource 5 and queues nothing, so
		// the player gets no target.
		Game.items[5] = 0;
		o.tick();
		assertEquals(18, Game.popupId);
		assertEquals(5, Game.missingResource);
		assertEquals(0, Game.commands.size());
		assertNull(o.target);
		Game.step(33);
		assertFalse(Game.player.hasTarget());
	}
}
