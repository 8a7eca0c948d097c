/*
 * Tests for farm animals, item drops and floating labels, each on a home farm freshly reloaded by
 * Farm.start with the helper sent away. setUp finds the sheep and cow by the tiles they start on.
 * The tests never wait on real time: they drive the game in 33 ms steps through until or Farm.run,
 * then assert on unit phases, tile flags, item counts and the actor table.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

public class AnimalTest {
	Unit sheep;
	Unit cow;

	@Before
	public void setUp() throws Exception {
		// Each test reloads the farm; the two animals are then found by starting tile, (9, 13) and
		// (11, 16), and setUp fails if either is absent.
		Farm.start();
		Farm.dismissHelper();
		for (int i = 0; i < Game.units.length; i++) {
			Unit u = Game.units[i];
			if (u != null && Farm.tileX(u) == 9 && Farm.tileY(u) == 13) {
				sheep = u;
			} else if (u != null && Farm.tileX(u) == 11 && Farm.tileY(u) == 16) {
				cow = u;
			}
		}
		assertNotNull(sheep);
		assertNotNull(cow);
	}

	/** Steps the game until the condition holds; false when ms pass first. */
	static boolean until(BooleanSupplier c, int ms) {
		// The condition is checked before every step, so a call may overshoot by one step; with ms
		// 200 at most seven steps run, t going 0, 33 ... 198.
		for (int t = 0; t < ms && !c.getAsBoolean(); t += 33) {
			Game.step(33);
		}
		return c.getAsBoolean();
	}

	static GameObject objectAt(int x, int y) {
		GameObject[] found = new GameObject[1];
		// A 1 by 1 area with a result array of length one yields only the first object found on
		// that tile, or null.
		return Game.collectObjects(x, y, 1, 1, -1, found) > 0 ? found[0] : null;
	}

	@Test
	public void idleAnimalWalksToAFreeTileAndEatsAReadyBush() {
		Game.unregisterActor(cow.handle);
		GameObject bush = objectAt(9, 15);
		assertEquals(4, bush.kind);
		assertEquals(0, bush.state);
		// The spot list is cut to the bush tile alone and the turn reset, so the sheep's next walk
		// is expected to end on (9, 15).
		Game.spots.removeAllElements();
		Game.spots.addElement(new int[] {9, 15});
		Game.spotTurn = 0;
		assertTrue(until(() -> sheep.phase == 3, 5100));
		// Flag bit 16 on the start tile must be clear once the sheep is walking, and it is set
		// again on the goal after arrival.
		assertFalse(Game.hasTileFlags(9, 13, 1, 1, 16));
		assertTrue(until(() -> sheep.phase == 2, 10000));
		assertEquals(9, Farm.tileX(sheep));
		assertEquals(15, Farm.tileY(sheep));
		assertEquals(1, bush.state);

		Game.spots.removeAllElements();
		for (int n = 0; n < 5; n++) {
			int sx = Farm.tileX(sheep);
			int sy = Farm.tileY(sheep);
			// The wait is checked to lie in 2000..5000 ms; running wait - 100 leaves the sheep
			// idle, and the next 200 ms must start the walk. With wait 3000, Farm.run(2900) takes
			// 88 steps, 2904 ms.
			int wait = sheep.timer;
			assertTrue(wait >= 2000 && wait <= 5000);
			Farm.run(wait - 100);
			assertEquals(2, sheep.phase);
			assertTrue(until(() -> sheep.phase != 2, 200));
			assertEquals(3, sheep.phase);
			assertFalse(Game.hasTileFlags(sx, sy, 1, 1, 16));
			short[] path = Game.paths[sheep.pathId];
			// The last two entries of the path are the goal's x and y.
			int gx = path[path.length - 2];
			int gy = path[path.length - 1];
			int dx = Math.abs(gx - sx);
			int dy = Math.abs(gy - sy);
			// Each goal lies 2 to 6 tiles from the start on both axes, and none of flag bits 2, 4,
			// 8 or 16 may be set on it.
			assertTrue("goal " + gx + "," + gy, dx >= 2 && dx <= 6 && dy >= 2 && dy <= 6);
			assertFalse(Game.hasTileFlags(gx, gy, 1, 1, 30));
			assertTrue(until(() -> sheep.phase == 2, 15000));
			assertEquals(gx, Farm.tileX(sheep));
			assertEquals(gy, Farm.tileY(sheep));
			assertTrue(Game.hasTileFlags(gx, gy, 1, 1, 16));
		}
	}

	@Test
	public void tapsHitAnAnimalUntilItDiesAndDropsItsBurst() {
		// eaten bushes: a fleeing animal that eats one would lose health of its own
		for (int i = 0; i < Game.objects.length; i++) {
			if (Game.objects[i] != null && Game.objects[i].data.matchesName("bush")) {
				Game.objects[i].setStateCode(1);
			}
		}
		int xp = Game.itemCount(2);
		int food = Game.itemCount(3);
		Actor bar = sheep.healthBar;
		assertEquals(9, bar.actorType);
		// The first tap sets phase 7 and health 20; a second tap at once changes nothing, since
		// hits land only while isVulnerable holds.
		Game.onUnitActivated(sheep);
		assertEquals(7, sheep.phase);
		assertEquals(20, sheep.health);
		Game.onUnitActivated(sheep);
		assertEquals(20, sheep.health);
		Farm.run(33);
		assertEquals(20, bar.params[0]);
		assertEquals(30, bar.params[1]);
		assertTrue(until(() -> sheep.isVulnerable(), 8000));
		Game.onUnitActivated(sheep);
		// Each hit that lands takes 10 health: 20, then 10, then 0, which sets phase 8.
		assertEquals(10, sheep.health);
		assertTrue(until(() -> sheep.isVulnerable(), 8000));
		int h = sheep.handle;
		int tx = Farm.tileX(sheep);
		int ty = Farm.tileY(sheep);
		// The copy of the table lets new drops be told apart by slot: an actor is new when its
		// slot is past the old length or holds another object.
		Actor[] before = (Actor[]) Game.actors.clone();
		Game.onUnitActivated(sheep);
		assertEquals(0, sheep.health);
		assertEquals(8, sheep.phase);
		int burst = 0;
		for (int i = 0; i < Game.actors.length; i++) {
			Actor a = Game.actors[i];
			if (a != null && a.actorType == 2 && (i >= before.length || before[i] != a)) {
				assertEquals(5, a.phase);
				assertTrue(a.params[0] == 2 && a.params[1] == 1 || a.params[0] == 3 && a.params[1] == 3);
				// Each new drop sets the bit of its item id; 1 << 2 | 1 << 3 is 12, so both drops,
				// amount 1 of item 2 and 3 of item 3, appear and nothing else.
				burst |= 1 << a.params[0];
			}
		}
		assertEquals(12, burst);
		assertTrue(until(() -> sheep.phase == 9, 2000));
		assertNull(Game.units[h]);
		assertNull(Game.actors[bar.handle]);
		assertFalse(Game.hasTileFlags(tx, ty, 1, 1, 16));
		assertTrue(until(() -> {
			for (int i = 0; i < Game.actors.length; i++) {
				if (Game.actors[i] != null && Game.actors[i].actorType == 2) {
					return false;
				}
			}
			return true;
		}, 8000));
		assertEquals(xp + 1, Game.itemCount(2));
		// Food rises by the burst's 3 plus 2 more.
		assertEquals(food + 2 + 3, Game.itemCount(3));
	}

	@Test
	public void dropRisesFallsWaitsAndFliesToTheHud() {
		int coins = Game.itemCount(0);
		// Spawns one drop of item 0, amount 5; it rises above its start, then lands 50 below it in
		// phase 2 without paying yet.
		Actor d = Actor.spawnGroup(Game.player, new int[][] {{0, 5}}, true)[0];
		int y0 = d.posY;
		int[] top = {y0};
		assertTrue(until(() -> {
			top[0] = Math.min(top[0], d.posY);
			return d.phase != 3;
		}, 3000));
		assertTrue(top[0] < y0);
		assertEquals(2, d.phase);
		assertEquals(y0 + 50, d.posY);
		assertEquals(coins, Game.itemCount(0));
		// After 2300 ms the drop still waits; within 400 more it enters phase 5, flies to a screen
		// y under 32 and only then pays its 5 coins.
		Farm.run(2300);
		assertEquals(2, d.phase);
		assertTrue(until(() -> d.phase == 5, 400));
		assertTrue(until(() -> Game.actors[d.handle] != d, 2000));
		assertTrue(Actor.toScreenY(d.posY) < 32);
		assertEquals(coins + 5, Game.itemCount(0));

		Actor e = Actor.spawnGroup(Game.player, new int[][] {{0, 7}}, true)[0];
		assertTrue(until(() -> e.phase == 2, 3000));
		// Deactivating early pays the 7 at once, total 12, and the drop pays nothing more as it
		// leaves.
		e.onDeactivate();
		assertEquals(coins + 12, Game.itemCount(0));
		assertFalse(e.isActionable());
		assertTrue(until(() -> Game.actors[e.handle] != e, 2000));
		assertEquals(coins + 12, Game.itemCount(0));
	}

	static Actor label() {
		return Actor.createLabel(400, 300, 14336, 5, 1, 0, 3, 0, -30, 3);
	}

	@Test
	public void labelsStackUntilTheNewestFinishes() {
		// a label left over from a farm loaded earlier stays the leader until a newer one finishes
		Actor old = label();
		assertTrue(until(() -> Game.actors[old.handle] != old, 2000));
		Actor a = label();
		assertEquals(300, a.posY);
		Farm.run(330);
		Actor b = label();
		// A label made while another is live sits 25 below the leader and becomes the leader.
		assertEquals(a.posY + 25, b.posY);
		assertSame(b, Actor.leader);
		assertEquals(b.posY, Actor.leaderY);
		Actor c = label();
		assertEquals(b.posY + 25, c.posY);
		assertTrue(until(() -> Game.actors[a.handle] != a, 2000));
		assertSame(c, Actor.leader);
		assertEquals(c.posY, Actor.leaderY);
		assertTrue(until(() -> Game.actors[c.handle] != c, 2000));
		// When the newest label finishes, leader becomes null and leaderY 0, so the next label is
		// back at 300.
		assertNull(Actor.leader);
		assertEquals(0, Actor.leaderY);
		assertEquals(300, label().posY);
	}
}
