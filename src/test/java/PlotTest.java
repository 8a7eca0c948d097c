/*
 * Exercises plots, the bakery and the special places through taps on objects' screen points. tap
 * converts an actor's map position with Actor.toScreenX and toScreenY. redrawn checks the dirty
 * rectangle in Game.dirty. chooseLabel picks the first popup row whose label starts with a prefix.
 * The tests clear dirty, tap, run time, then compare items, states and the dirty area.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class PlotTest {
	@Before
	public void farm() throws Exception {
		Farm.start();
		Farm.dismissHelper();
	}

	static void tap(Actor a) {
		Game.tap(Actor.toScreenX(a.posX), Actor.toScreenY(a.posY));
	}

	/** The cached map is drawn again over the whole tile the object stands on. */
	static boolean redrawn(Actor a) {
		int x = Actor.toScreenX(a.posX);
		int y = Actor.toScreenY(a.posY);
		// dirty holds left, top, right and bottom, and must reach 36 to each side of the point and
		// 18 above and below it. For example, a point at x 100 needs dirty[0] ≤ 64 and dirty[2] ≥
		// 136.
		return Game.dirty[0] <= x - 36 && x + 36 <= Game.dirty[2] && Game.dirty[1] <= y - 18 && y + 18 <= Game.dirty[3];
	}

	static void chooseLabel(String start) {
		for (int i = 0; i < Game.popupLabels.length; i++) {
			if (Game.popupLabels[i].startsWith(start)) {
				Game.choose(Game.popupCodes[i]);
				return;
			}
		}
		fail("no button " + start);
	}

	@Test
	public void aCropIsPlantedOnAPlotGrowsAndIsHarvested() {
		GameObject plot = Farm.object("farm_plot");
		tap(plot);
		assertEquals(2, Game.gameState);
		// Choosing Carrots enters planting mode 4. The next tap on the plot plants the crop and
		// charges the crop's column 9 in coins.
		chooseLabel("Carrots");
		assertEquals(4, Game.gameMode);
		int coins = Game.itemCount(0);
		tap(plot);
		Farm.idle();
		GameObject crop = plot.farmer;
		assertNotNull(crop);
		// farmer links the plot and the crop in both directions.
		assertSame(plot, crop.farmer);
		assertTrue(crop.data.matchesName("carrot"));
		assertEquals(coins - crop.data.getInt(9), Game.itemCount(0));
		// Zeroing dirty first means redrawn can only pass if the button tap marked the plot.
		java.util.Arrays.fill(Game.dirty, 0);
		Game.tap(Game.BUTTONS[3][0] + 5, Game.BUTTONS[3][1] + 5);
		assertEquals(0, Game.gameMode);
		assertTrue(redrawn(plot));
		assertSame(crop, Game.objects[crop.handle]);
		// Expiring the crop's deadline brings it to state 1 in one step. A tap then harvests it
		// within 7000 ms, freeing its slot and paying the crop's column 20.
		crop.deadline = Game.currentTime() - 1;
		Game.step(33);
		assertEquals(1, crop.state);
		coins = Game.itemCount(0);
		java.util.Arrays.fill(Game.dirty, 0);
		tap(plot);
		Farm.idle();
		Farm.run(7000);
		assertNull(Game.objects[crop.handle]);
		assertEquals(0, plot.state);
		assertTrue(redrawn(plot));
		assertNull(plot.farmer);
		assertEquals(coins + crop.data.getInt(20), Game.itemCount(0));
	}

	@Test
	public void aBakeryMakesItsRecipeAndTheProductIsCollected() {
		GameObject bakery = Farm.object("bakery");
		tap(bakery);
		Farm.idle();
		assertEquals(12, Game.popupId);
		int food = Game.itemCount(3);
		chooseLabel("Bread");
		// Bread puts the bakery in state 1 and uses 2 of item 3. An expired deadline gives state
		// 2, and collecting returns it to state 0 with at least one of item 15.
		assertEquals(1, bakery.state);
		assertEquals(food - 2, Game.itemCount(3));
		bakery.deadline = Game.currentTime() - 1;
		Game.step(33);
		assertEquals(2, bakery.state);
		tap(bakery);
		Farm.idle();
		Farm.run(8000);
		assertEquals(0, bakery.state);
		assertTrue(Game.itemCount(15) >= 1);
	}

	@Test
	public void theSpecialPlacesOpenTheirPopups() {
		String[] names = {"message_board", "visitor_booth", "mine_entrance", "guidepost"};
		int[] popups = {25, 25, 27, 13};
		for (int i = 0; i < names.length; i++) {
			// Resets gameState before each tap so every place starts from the same state; the name
			// serves as the failure message.
			Game.gameState = 0;
			tap(Farm.object(names[i]));
			Farm.idle();
			assertEquals(names[i], popups[i], Game.popupId);
		}
	}

	@Test
	public void aFullStoreStopsTheHarvestWithItsShortfall() {
		// Fills store 3 to capacity, then plants a carrot selected from an object created off the
		// map. Harvesting it shows popup 19 with the carrot's column 20 yield as shortfall[1].
		Game.used[3] = Game.capacity[3];
		GameObject plot = Farm.object("farm_plot");
		Game.activeObject = Game.selected = GameObject.createNamed(0, -1000, -1000, 2, "carrot", -1, true, false);
		Game.gameMode = 4;
		tap(plot);
		Farm.idle();
		Game.gameMode = 0;
		tap(plot.farmer);
		assertEquals(19, Game.popupId);
		assertEquals(Game.entryNamed(2, "carrot").getInt(20), Game.shortfall[1]);
	}

	@Test
	public void aPurchaseTheBillingServiceRefusesGrantsNothing() {
		int[] before = (int[]) Game.items.clone();
		// Choice 7 opens popup 17. Buy goes to the billing service, which refuses, so string 317
		// is shown and the items are unchanged.
		GameObject.applyChoice(7);
		assertEquals(17, Game.popupId);
		chooseLabel("Buy");
		assertEquals(Game.getStringById(317), Game.popupLines[0]);
		assertArrayEquals(before, Game.items);
	}
}
