/*
 * Checks the farm's people by scanning Game.characters and stepping time. person finds a character
 * by dialogue name. illVisitor forces cottage level losses until a visitor is sent, then waits for
 * it to arrive. The tests then check what happens when a visitor is left untreated or treated,
 * when named characters have pending texts, and when a hired helper runs out of actions.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class PeopleTest {
	@Before
	public void farm() throws Exception {
		Farm.start();
	}

	/**
	 * Returns the first character whose dialogue matches the name, or null when none does; callers
	 * use the result without a null check.
	 */
	static MapCharacter person(String name) {
		for (int i = 0; i < Game.characters.length; i++) {
			MapCharacter c = Game.characters[i];
			if (c != null && c.dialogue != null && c.dialogue.matchesName(name)) {
				return c;
			}
		}
		return null;
	}

	/** A level lost at level 1 or below sends, sooner or later, an ill visitor to the cottage. */
	static MapCharacter illVisitor(GameObject cottage) {
		Farm.dismissHelper();
		// Resets params[0] to 1 before each addLevel(-1) so that every loss happens at level 1,
		// and tries up to 500 times.
		for (int i = 0; i < 500 && cottage.visitor == null; i++) {
			cottage.params[0] = 1;
			cottage.addLevel(-1);
		}
		MapCharacter v = cottage.visitor;
		// 20000 ms lets the visitor walk in. It must then be in phase 3, bound to the cottage and
		// standing at the cottage's tile y plus 2.
		Farm.run(20000);
		assertEquals(3, v.phase);
		assertSame(cottage, v.building);
		assertEquals(Farm.tileY(cottage) + 2, Farm.tileY(v));
		return v;
	}

	@Test
	public void anUntreatedVisitorBecomesAGravestoneAndTheBuildingLosesItsBonus() {
		GameObject cottage = Farm.object("cottage");
		MapCharacter v = illVisitor(cottage);
		int comfort = Game.stats[0];
		// Setting nextTick to 0 makes the visitor's next update happen on this step, where the
		// untreated visitor turns into a gravestone at its own tile x.
		v.nextTick = 0;
		Game.step(33);
		GameObject grave = Farm.object("gravestone");
		assertNotNull(grave);
		assertEquals(Farm.tileX(v), Farm.tileX(grave));
		assertEquals(v.dialogue.getInt(1), grave.getParamZero());
		assertNull(Game.characters[v.handle]);
		assertNull(cottage.visitor);
		// Comfort, stats[0], falls by the cottage's costOf(26, 27), and the cottage gains flag
		// 256.
		assertEquals(comfort - cottage.costOf(26, 27), Game.stats[0]);
		assertTrue(cottage.hasFlags(256));
	}

	@Test
	public void aTreatedVisitorLeavesNoGravestone() {
		GameObject cottage = Farm.object("cottage");
		MapCharacter v = illVisitor(cottage);
		// onDeactivate opens popup 6. Its Treat choice clears the dialogue and the cottage's
		// visitor and puts the cottage in state 1, while the character keeps its slot.
		v.onDeactivate();
		Farm.idle();
		assertEquals(6, Game.popupId);
		Game.choose(Game.TREAT);
		assertNull(v.activeDialogue);
		assertNull(cottage.visitor);
		assertEquals(1, cottage.state);
		Farm.run(3000);
		assertNull(Farm.object("gravestone"));
		assertSame(v, Game.characters[v.handle]);
	}

	@Test
	public void talkingToAPersonWithAPendingTextShowsAndClearsIt() {
		MapCharacter martha = person("martha");
		Game.step(33);
		// One step sets Martha's companion sprite to 8. Talking to her shows the string in table
		// 15, row 0, compared on its first 10 characters, and clears pendingDialogue.
		assertEquals(8, martha.companion.spriteIndex);
		martha.onDeactivate();
		Farm.idle();
		assertEquals(Game.getEntry(15, 0).getString(0).substring(0, 10), Game.popupLines[0].substring(0, 10));
		assertNull(martha.pendingDialogue);
	}

	@Test
	public void theTutorialBlacksmithNeverTurnsIntoAGravestone() {
		MapCharacter smith = person("blacksmith");
		// The blacksmith runs the tutorial dialogue. Even when forced to tick at once, it leaves
		// no gravestone within 1000 ms, and its companion shows sprite 16.
		assertTrue(smith.activeDialogue.matchesName("dysentery_tutorial"));
		smith.nextTick = 0;
		Farm.run(1000);
		assertNull(Farm.object("gravestone"));
		assertEquals(16, smith.companion.spriteIndex);
	}

	@Test
	public void theNewcomersWalkInAndBecomeAWagonAndAnOx() {
		Farm.run(20000);
		// Within 20000 ms the newcomers arrive: slots 2 and 3 of travelers are empty, and a wagon
		// and an ox stand on the map.
		assertNull(Game.travelers[2]);
		assertNull(Game.travelers[3]);
		assertNotNull(Farm.object("wagon"));
		assertNotNull(Farm.object("ox"));
	}

	@Test
	public void aHelperWorksPaidFromItsActionsAndLeavesWhenNoneAreLeft() {
		MapCharacter hand = null;
		for (int i = 0; i < Game.characters.length; i++) {
			// Keeps the last character of kind 3 in the array; the test assumes one exists.
			if (Game.characters[i] != null && Game.characters[i].kind == 3) {
				hand = Game.characters[i];
			}
		}
		int actions = hand.actionsLeft;
		GameObject house = Farm.object("farmhouse");
		// The expected coins are the current count plus the farmhouse's costOf(20, 21), paid at
		// once when the first action is spent.
		int coins = Game.itemCount(0) + house.costOf(20, 21);
		// Steps up to 3000 times, about 99 s of game time, until one action is spent.
		for (int i = 0; i < 3000 && hand.actionsLeft == actions; i++) {
			Game.step(33);
		}
		assertEquals(actions - 1, hand.actionsLeft);
		// no drops: the work pays the player at once
		assertEquals(coins, Game.itemCount(0));
		assertSame(hand, Game.lastHelper);
		assertEquals(0, house.state);
		// Steps up to 30000 times until the helper's slot no longer holds it. It must then have 0
		// actions left, and flag 8 must be gone from the tile where it stood.
		for (int i = 0; i < 30000 && Game.characters[hand.handle] == hand; i++) {
			Game.step(33);
		}
		assertEquals(0, hand.actionsLeft);
		assertNull(Game.characters[hand.handle]);
		assertFalse(Game.hasTileFlags(Farm.tileX(hand), Farm.tileY(hand), 1, 1, 8));
	}
}
