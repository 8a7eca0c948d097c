/*
 * Drives the fishing and mine scenes through the shared static Game state, advancing time in fixed
 * steps of 33 ms. Each test restarts the farm and sends the helper away first. fishIn is the
 * common entry: it taps the river bed to open the fishing minigame, then steps until an actor of
 * type 8 has the requested value in params[1], which the tests treat as the fish's phase. press
 * and release act on the same screen point, and the tests then check params[1], item counts,
 * minigame and sceneKind.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class FishingTest {
	@Before
	public void farm() throws Exception {
		Farm.start();
		Farm.dismissHelper();
	}

	/** Fishes from the river until a fish is at the bait in the phase asked for. */
	static Actor fishIn(int phase) {
		// Tapping the river bed and idling must leave minigame 1 in scene kind 1; the asserts stop
		// the test here if the minigame did not open.
		PlotTest.tap(Farm.object("river_bed"));
		Farm.idle();
		assertEquals(1, Game.minigame);
		assertEquals(1, Game.sceneKind);
		// Allows at most 30000 ms of game time, about 909 steps, and checks every actor slot after
		// each step.
		for (int t = 0; t < 30000; t += 33) {
			Game.step(33);
			for (int i = 0; i < Game.actors.length; i++) {
				Actor f = Game.actors[i];
				if (f != null && f.actorType == 8 && f.params[1] == phase) {
					return f;
				}
			}
		}
		fail("no fish came to the bait");
		return null;
	}

	static void press() {
		// press and release use the same point, 400, 300, so calling one after the other is a tap
		// on that point.
		GloftOTT.activeGame.pointerPressed(400, 300);
	}

	static void release() {
		GloftOTT.activeGame.pointerReleased(400, 300);
	}

	@Test
	public void aBitingFishIsHookedReeledInAndItsItemStored() {
		Actor fish = fishIn(2);
		// Table 16's row for this fish, params[0], holds in column 4 the item that a catch adds
		// one of.
		int item = Game.getEntry(16, fish.params[0]).getInt(4);
		int before = Game.itemCount(item);
		press();
		assertTrue(fish.isPhaseThree());
		Farm.run(3000);
		release();
		// After holding for 3000 ms and releasing, the fish must be in phase 5. A further 3000 ms
		// lands the catch, which adds one item and empties the fish's actor slot.
		assertEquals(5, fish.params[1]);
		Farm.run(3000);
		assertEquals(before + 1, Game.itemCount(item));
		assertNull(Game.actors[fish.handle]);
	}

	@Test
	public void aFishSwimsToBaitCastElsewhereOnTheWaterAndBites() {
		Actor fish = fishIn(1);
		int x = Game.tileToPosX(15, 3);
		int y = Game.tileToPosY(15, 3);
		// Scrolls the view so the tile sits 400, 240 from its corner, then taps the tile so the
		// cast lands exactly there, as the cursorX check confirms.
		Game.scrollTo(x - 400, y - 240);
		Game.tap(Actor.toScreenX(x), Actor.toScreenY(y));
		assertEquals(x, Game.cursorX);
		// Waits up to 20000 ms for the fish to leave phase 1. It must then be in phase 2, within
		// 576 of the new bait point.
		for (int t = 0; t < 20000 && fish.params[1] == 1; t += 33) {
			Game.step(33);
		}
		assertEquals(2, fish.params[1]);
		assertTrue(fish.distanceToPoint(x, y) <= 576);
	}

	@Test
	public void aFishLetGoOnTheLineIsLostAndTheGameEnds() {
		Actor fish = fishIn(2);
		int item = Game.getEntry(16, fish.params[0]).getInt(4);
		press();
		// Releasing straight after the press lets the fish go: after 2000 ms the minigame is 0,
		// sceneKind is -1 and no item was added.
		release();
		Farm.run(2000);
		assertEquals(0, Game.minigame);
		assertEquals(-1, Game.sceneKind);
		assertEquals(0, Game.itemCount(item));
	}

	@Test
	public void aBiteNotStruckEndsTheGameWhenItsTimeRunsOut() {
		fishIn(2);
		// 3900 ms does not yet end the bite; 300 ms more, 4200 ms in all, does.
		Farm.run(3900);
		assertEquals(1, Game.minigame);
		Farm.run(300);
		assertEquals(0, Game.minigame);
	}

	@Test
	public void aPressWhileAFishNibblesScaresItOffAndStartingAgainChangesNothing() {
		Actor fish = fishIn(1);
		// Steps until the fish is within 576 of the cursor, the same range the bite test accepts,
		// while params[1] is still 1.
		while (fish.distanceToPoint(Game.cursorX, Game.cursorY) > 576) {
			Game.step(33);
		}
		// Starting the minigame again while it runs must leave the fish in phase 1; the press then
		// moves it to 4.
		Game.startMinigame(1, 0);
		assertEquals(1, fish.params[1]);
		press();
		assertEquals(4, fish.params[1]);
		release();
	}

	@Test
	public void aPausedGameStillDrawsWhileFishing() {
		fishIn(0);
		GloftOTT.instance.pauseApp();
		int marked = 0;
		for (int i = 0; i < Game.actors.length; i++) {
			// Counts the type 6 actors that are value markers; at least one must exist while
			// paused.
			marked += Game.actors[i] != null && Game.actors[i].actorType == 6 && Game.actors[i].isValueMarker() ? 1 : 0;
		}
		assertTrue(marked > 0);
		// Painting into an 800 by 480 off-screen image while paused must not throw.
		GloftOTT.activeGame.paint(javax.microedition.lcdui.Image.createImage(800, 480).getGraphics());
	}

	@Test
	public void theMineIsEnteredOnceAvailableAndLeftWithStop() {
		PlotTest.tap(Farm.object("mine_entrance"));
		Farm.idle();
		// Before mineReadyTime is reached the entrance popup has a single code, which this test
		// closes; setting the time to now makes Enter available.
		assertEquals(1, Game.popupCodes.length);
		Game.choose(Game.CLOSE);
		Game.mineReadyTime = Game.currentTime();
		PlotTest.tap(Farm.object("mine_entrance"));
		Farm.idle();
		Game.choose(Game.ENTER);
		assertEquals(2, Game.sceneKind);
		Farm.run(2000);
		// After 2000 ms in scene 2 the player is in phase 100. The tap at 20, 450 leaves the mine
		// and pushes mineReadyTime past the current time.
		assertEquals(100, Game.player.phase);
		Game.tap(20, 450);
		assertEquals(-1, Game.sceneKind);
		assertTrue(Game.mineReadyTime > Game.currentTime());
	}
}
