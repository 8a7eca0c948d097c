/*
 * Checks that every name, string id and image sheet the code looks up resolves in the loaded data,
 * that lookups of unknown kinds or names give null, and that a stored drop raises its item count
 * and store use once per drop.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DataTest {
	@Test
	public void everyNameStringAndSheetTheCodeAsksForResolves() throws Exception {
		Farm.start();
		String[] kind5 = {"dirt_road", "river_bed", "farm_plot", "guidepost", "visitor_booth", "mine_entrance"};
		for (int i = 0; i < kind5.length; i++) {
			assertNotNull(kind5[i], Game.entryNamed(5, kind5[i]));
		}
		for (int i = 0; i < GameObject.FENCE_NAMES.length; i++) {
			assertNotNull(GameObject.FENCE_NAMES[i], Game.entryNamed(5, GameObject.FENCE_NAMES[i]));
		}
		String[] kind3 = {"message_board", "gravestone", "wagon"};
		for (int i = 0; i < kind3.length; i++) {
			assertNotNull(kind3[i], Game.entryNamed(3, kind3[i]));
		}
		String[] kind4 = {"pine_tree", "small_pine_tree", "stump", "ox"};
		for (int i = 0; i < kind4.length; i++) {
			assertNotNull(kind4[i], Game.entryNamed(4, kind4[i]));
		}
		assertNotNull(Game.entryNamed(9, "blacksmith"));
		assertNotNull(Game.entryNamed(14, "dysentery_tutorial"));
		assertNotNull(Game.entryNamed(Game.ITEMS, "worm"));
		assertTrue(Game.visitorTypes.length > 0);
		// Every listed string id must give a non-empty string.
		int[] ids = {14336, 14337, 14338, 14339, 14340, 14341, 14342, 14343, 14344, 14345, 14346, 14347, 14348, 14350, 14351,
			14352, 14353, 113, 313, 115, 315, 117, 317, 118, 318, 119, 319, 125, 325, 127, 327, 328, 130, 330, 206, 207, 210, 312};
		for (int i = 0; i < ids.length; i++) {
			assertTrue("string " + ids[i], Game.getStringById(ids[i]).length() > 0);
		}
		// Ids 2152 to 2160, nine strings in all, must each be non-empty.
		for (int id = 2152; id < 2161; id++) {
			assertTrue("epitaph " + id, Game.getStringById(id).length() > 0);
		}
		int[] sheets = {1, 8, 15, 25, 26, 27, 29, 30, 65, 70, 77, 78, 87, 100, 104, 120};
		for (int i = 0; i < sheets.length; i++) {
			assertNotNull("sheet " + sheets[i], Game.images[sheets[i]]);
		}
		// the last group of an image line gives its frames their own size
		assertEquals(144, Game.images[58].frameWidth(2));
		assertEquals(12, Game.images[87].frameHeight(180));
		// Unknown kinds, names and entries resolve to null, and an empty entry matches no name at
		// all.
		assertNull(GameObject.create(0, 0, 0, 0, 99, -1, false, false));
		assertNull(GameObject.createNamed(0, 0, 0, 5, "no_such_thing", -1, false, false));
		assertNull(Game.getEntry(40, 0));
		assertFalse(new ResourceEntry().matchesName("stump"));
		assertFalse(new ResourceEntry().matchesAnyName(GameObject.FENCE_NAMES));
	}

	@Test
	public void aStoredDropFillsTheStoreAndItsListOnce() throws Exception {
		Farm.start();
		GameObject bakery = Farm.object("bakery");
		// The baseline of used[3] is taken before any drop, so each stored drop must add exactly
		// one.
		int used = Game.used[3];
		assertEquals(Game.entryNamed(Game.ITEMS, "bread"), Game.getEntries(12)[0]);
		Actor.spawnAlong(bakery, new int[] {15}, true);
		Farm.run(8000);
		assertEquals(1, Game.itemCount(15));
		assertEquals(used + 1, Game.used[3]);
		// After the first drop list 12, which began with bread, is empty; the second drop raises
		// the count and used[3] again.
		assertEquals(0, Game.getEntries(12).length);
		Actor.spawnAlong(bakery, new int[] {15}, true);
		Farm.run(8000);
		assertEquals(2, Game.itemCount(15));
		assertEquals(used + 2, Game.used[3]);
	}
}
