/*
 * Tests walking on the live map and the PathFinder on small grids. walk steps the game until the
 * player has no target, isn't waiting and has no commands left, for at most 900 steps. It reports
 * whether one tile was ever stood on. The PathFinder tests build a 5 by 5 grid of byte cells,
 * marking blocked cells with 2, and check path lengths and cells.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class WalkTest {
	@Before
	public void farm() throws Exception {
		Farm.start();
	}

	/** Steps until the player stands still; returns whether a tile was stepped on. */
	static boolean walk(int avoidX, int avoidY) {
		boolean stepped = false;
		for (int i = 0; i < 900 && (Game.player.hasTarget() || Game.player.isWaiting() || Game.commands.size() > 0); i++) {
			Game.step(33);
			// Checks the tile after every step, so passing through it counts even if the walk ends
			// elsewhere.
			stepped |= Farm.tileX(Game.player) == avoidX && Farm.tileY(Game.player) == avoidY;
		}
		return stepped;
	}

	@Test
	public void aTapWalksThePlayerAroundABlockerWithItsMarker() {
		// A scarecrow at 10, 9 blocks the straight way to 11, 9, so the walk must go round it. The
		// marker shows animation 88 during the walk and -1 on arrival.
		GameObject.createNamed(0, Game.tileToPosX(10, 9), Game.tileToPosY(10, 9), 3, "scarecrow", -1, false, false);
		Game.player.moveToScreenPoint(Actor.toScreenX(Game.tileToPosX(11, 9)), Actor.toScreenY(Game.tileToPosY(11, 9)));
		Game.step(33);
		assertEquals(88, MapCharacter.pathFollower.animIndex);
		assertFalse(walk(10, 9));
		assertEquals(11, Farm.tileX(Game.player));
		assertEquals(9, Farm.tileY(Game.player));
		assertEquals(-1, MapCharacter.pathFollower.animIndex);
		// Flag 8 marks the player's tile: it is set on 11, 9 and is no longer on 9, 9.
		assertTrue(Game.hasTileFlags(11, 9, 1, 1, 8));
		assertFalse(Game.hasTileFlags(9, 9, 1, 1, 8));
	}

	@Test
	public void aWalkReplacedMidStepHeadsOnToTheLastTapAndFreesTheFirstTarget() {
		Farm.dismissHelper();
		GameObject pine = Farm.object("pine_tree");
		pine.tick();
		// 429 ms puts the player part way to the pine before the new target replaces the walk.
		Farm.run(429);
		Game.player.setTarget(12, 9);
		walk(-1, -1);
		assertEquals(Game.tileToPosX(12, 9), Game.player.posX);
		assertEquals(Game.tileToPosY(12, 9), Game.player.posY);
		int left = pine.params[0];
		pine.tick();
		Farm.idle();
		// Tending the pine again after the replaced walk lowers params[0] by one.
		assertEquals(left - 1, pine.params[0]);
	}

	@Test
	public void tapsOnABlockedTileTheOwnTileOrOffTheMapLeaveThePlayer() {
		int x = Game.player.posX;
		int y = Game.player.posY;
		// 4, 4 is blocked, the player's own tile needs no move and -3, 40 lies off the map, so
		// none of these moves the player.
		Game.player.setTarget(4, 4);
		walk(-1, -1);
		Game.player.setTarget(Farm.tileX(Game.player), Farm.tileY(Game.player));
		walk(-1, -1);
		Game.player.setTarget(-3, 40);
		walk(-1, -1);
		assertEquals(x, Game.player.posX);
		assertEquals(y, Game.player.posY);
	}

	static PathFinder finder(byte[] map) {
		PathFinder f = new PathFinder();
		f.init(5, 5, map, 10, 14, 2, 8);
		return f;
	}

	@Test
	public void pathsGoRoundAWallAndNoneLeadsIntoAClosedRoom() {
		byte[] map = new byte[25];
		for (int y = 0; y < 4; y++) {
			// Cells of 2 in column 2 on rows 0 to 3 leave only row 4 open, so the path's middle
			// cell lies on row 4. Closing cell 2, 4 as well leaves no path, with length 0.
			map[y * 5 + 2] = 2;
		}
		PathFinder f = finder(map);
		f.search(0, 0, 3, 4, 0);
		assertTrue(f.getPathLength() > 0);
		for (int i = 0; i < f.getPathLength(); i++) {
			assertEquals(0, map[f.getPathY(i) * 5 + f.getPathX(i)]);
		}
		assertEquals(4, f.getPathY(f.getPathLength() / 2));
		map[4 * 5 + 2] = 2;
		f.search(0, 0, 3, 4, 0);
		assertEquals(0, f.getPathLength());
	}

	@Test
	public void aPathHeadingUpGoesStraightOnAndTurnsOnce() {
		PathFinder f = new PathFinder();
		f.init(5, 5, new byte[25], 10, 14, 50, 4);
		f.search(0, 4, 0, 3, 0);
		// From 0, 4 to 0, 3 with the values 50 and 4, the path has 8 cells, and its fourth cell is
		// 0, 0.
		assertEquals(8, f.getPathLength());
		assertEquals(0, f.getPathX(3));
		assertEquals(0, f.getPathY(3));
	}

	@Test
	public void diagonalStepsNeverCutABlockedCorner() {
		byte[] map = new byte[25];
		map[1 * 5 + 2] = 2;
		PathFinder f = finder(map);
		// With 2, 1 blocked, the diagonal step from 1, 1 can't cut that corner, so reaching 3, 2
		// takes 3 cells; once the cell is freed it takes 2.
		f.search(1, 1, 3, 2, 2);
		assertEquals(3, f.getPathLength());
		map[1 * 5 + 2] = 0;
		f.search(1, 1, 3, 2, 2);
		assertEquals(2, f.getPathLength());
	}
}
