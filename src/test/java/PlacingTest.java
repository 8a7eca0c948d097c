/*
 * Covers building placement and the build timer. Helpers find objects by name and tile, tap a
 * tile's screen point and press a button at the centre of its BUTTONS rectangle. buy picks a shop
 * row, which leaves gameMode 2 with the new object selected. After each move the tests check the
 * road link bits in params[1], the tile flags, the coins and the build states 13000 and 13001.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class PlacingTest {
	@Before
	public void setUp() throws Exception {
		Farm.start();
		Farm.dismissHelper();
	}

	/**
	 * Returns the first object with that name on tile x, y, or null.
	 */
	static GameObject at(String name, int x, int y) {
		for (int i = 0; i < Game.objects.length; i++) {
			GameObject o = Game.objects[i];
			if (o != null && o.data.matchesName(name) && Farm.tileX(o) == x && Farm.tileY(o) == y) {
				return o;
			}
		}
		return null;
	}

	static void tapTile(int x, int y) {
		Game.tap(Actor.toScreenX(Game.tileToPosX(x, y)), Actor.toScreenY(Game.tileToPosY(x, y)));
	}

	static void press(int button) {
		int[] b = Game.BUTTONS[button];
		// Each BUTTONS row holds x, y, width and height, and the tap hits the centre: a row of 10,
		// 20, 40, 30 gives 30, 35.
		Game.tap(b[0] + b[2] / 2, b[1] + b[3] / 2);
	}

	/** Opens the shop and picks the row whose label starts with label; returns the new object. */
	static GameObject buy(String label) {
		// Button 0 opens the shop as popup -5.
		press(0);
		assertEquals(-5, Game.popupId);
		for (int i = 0; i < Game.popupLabels.length; i++) {
			if (Game.popupLabels[i].startsWith(label)) {
				Game.choose(Game.popupCodes[i]);
				assertEquals(2, Game.gameMode);
				return Game.selected;
			}
		}
		fail("no " + label + " in the shop");
		return null;
	}

	/**
	 * Compares by identity, so an object that was bought but never placed is not found.
	 */
	static boolean placed(GameObject o) {
		for (int i = 0; i < Game.objects.length; i++) {
			if (Game.objects[i] == o) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void roadsLinkWhenPlacedAndUnlinkWhenMovedAway() {
		GameObject west = at("dirt_road", 7, 7);
		GameObject south = at("dirt_road", 8, 8);
		// params[1] holds a road's link bits. As the checks below show, placing a road at 8, 7
		// gives it 4 | 8, adds bit 2 to the road at 7, 7 and bit 1 to the one at 8, 8, and moving
		// the new road away removes those bits again.
		assertEquals(5, west.params[1]);
		assertEquals(3, at("dirt_road", 7, 8).params[1]);
		assertEquals(8, south.params[1]);
		assertEquals(36, at("river_bed", 14, 6).params[1]);
		assertEquals(10, at("picket_fence", 3, 2).params[1]);
		GameObject road = buy("Dirt road");
		tapTile(8, 7);
		press(1);
		assertEquals(0, Game.gameMode);
		// 4 | 8 is 12, meaning the new road links to both neighbours.
		assertEquals(4 | 8, road.params[1]);
		assertEquals(5 | 2, west.params[1]);
		assertEquals(8 | 1, south.params[1]);
		// Button 5 enters mode 3. Tapping the road then selects it and switches to mode 1.
		// Confirming at 10, 6 clears its links and moves tile flag 1 from 8, 7 to 10, 6.
		press(5);
		assertEquals(3, Game.gameMode);
		tapTile(8, 7);
		assertSame(road, Game.selected);
		assertEquals(1, Game.gameMode);
		tapTile(10, 6);
		press(1);
		assertEquals(0, Game.gameMode);
		assertEquals(0, road.params[1]);
		assertEquals(5, west.params[1]);
		assertEquals(8, south.params[1]);
		assertEquals(0, Game.tileFlags(8, 7));
		assertEquals(1, Game.tileFlags(10, 6));
	}

	@Test
	public void placingOnTheFarmhouseIsRefusedAndOnlyAPlacementIsCharged() {
		int coins = Game.itemCount(0);
		GameObject cottage = buy("Cottage");
		tapTile(3, 5);
		// Clones the map before confirming, so the refused placement can be shown to change no
		// byte.
		byte[] map = (byte[]) Game.map.clone();
		press(1);
		// Confirming on the farmhouse at 3, 5 is refused: the mode stays 2, the cottage stays
		// selected and no coins are spent.
		assertEquals(2, Game.gameMode);
		assertSame(cottage, Game.selected);
		assertArrayEquals(map, Game.map);
		assertEquals(coins, Game.itemCount(0));
		// Button 2 cancels: mode 0, nothing selected, the cottage is never placed and the coins
		// are unchanged.
		press(2);
		assertEquals(0, Game.gameMode);
		assertNull(Game.selected);
		assertFalse(placed(cottage));
		assertEquals(coins, Game.itemCount(0));
		cottage = build();
		assertEquals(0, Game.gameMode);
		assertTrue(placed(cottage));
		// Only the successful placement at 8, 5 costs 100 coins, and it marks tile 9, 6 with flag
		// 2.
		assertEquals(coins - 100, Game.itemCount(0));
		assertEquals(2, Game.tileFlags(9, 6));
	}

	static GameObject build() {
		GameObject cottage = buy("Cottage");
		tapTile(8, 5);
		press(1);
		return cottage;
	}

	@Test
	public void aBuildFinishesAtItsDeadlineAndThePlayerCompletesIt() {
		long before = Game.currentTime();
		GameObject cottage = build();
		long after = Game.currentTime();
		// A fresh build is in state 13000. Its deadline is 1800000 ms, 30 minutes, after the
		// placement, bounded by the times read before and after it.
		assertEquals(13000, cottage.state);
		assertTrue(cottage.deadline >= before + 1800000 && cottage.deadline <= after + 1800000);
		Farm.run(33);
		assertEquals(13000, cottage.state);
		// Moving the deadline 1 ms into the past lets the next step move the build to state 13001.
		cottage.deadline = Game.currentTime() - 1;
		Farm.run(33);
		assertEquals(13001, cottage.state);
		// its marker counts nothing, unlike the busy cycle's
		assertEquals(6, cottage.overlay.spriteIndex);
		assertNull(cottage.getText(6));
		// Tapping the building's tile 8, 6 gives it a target. Running in 500 ms steps for up to
		// 30000 ms, the player's work then ends the build.
		tapTile(8, 6);
		assertNotNull(cottage.target);
		for (int t = 0; t < 30000 && cottage.state == 13001; t += 500) {
			Farm.run(500);
		}
		// a cottage at rest (kind 0's startIdle) is in state 1
		assertEquals(1, cottage.state);
		assertNull(cottage.target);
	}

	@Test
	public void aBuildWhoseTimeRunsOutWhileThePlayerWorksOnItIsFinishedByThatWorkAlone() {
		Farm.dismissHelper();
		GameObject cottage = build();
		// Sends the player to the cottage and steps until slot 7 of its current action is
		// non-zero, so the work is under way when the deadline passes.
		Game.player.assignPathWithFlag(cottage, 0);
		while (Game.player.currentAction == null || Game.player.currentAction[7] == 0) {
			Game.step(33);
		}
		int comfort = Game.stats[0];
		cottage.deadline = Game.currentTime() - 1;
		Farm.run(330);
		// While the work is in progress, the expired deadline leaves the state at 13000 and
		// comfort unchanged; only the finished work, after idling, brings state 1.
		assertEquals(13000, cottage.state);
		assertEquals(comfort, Game.stats[0]);
		Farm.idle();
		assertEquals(1, cottage.state);
	}

	@Test
	public void finishNowCostsOneCashAndTheNextStepFinishesTheBuild() {
		GameObject cottage = build();
		int cash = Game.itemCount(1);
		tapTile(8, 6);
		// Tapping a build opens popup 7. Finish now spends one cash, item 1, and the state moves
		// to 13001 only on the next step.
		assertEquals(7, Game.popupId);
		assertSame(cottage, Game.selected);
		Game.choose(Game.FINISH_NOW);
		assertEquals(cash - 1, Game.itemCount(1));
		assertEquals(13000, cottage.state);
		Farm.run(33);
		assertEquals(13001, cottage.state);
	}
}
