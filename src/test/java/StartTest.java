/*
 * Runs the app's life cycle once: start, pause and resume must keep the same Game instance in
 * state 0, and destroy sets state -1 and ends the loop thread within 2000 ms.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startPauseResumeAndDestroyKeepOneGame() throws Exception {
		Farm.start();
		Game game = GloftOTT.activeGame;
		assertNotNull(game);
		assertNotNull(Game.player);
		// the host shows the game's screen a moment after the start
		Thread.sleep(500);
		GloftOTT.instance.pauseApp();
		assertTrue(Game.isPaused());
		GloftOTT.instance.startApp();
		assertSame(game, GloftOTT.activeGame);
		assertEquals(0, Game.state);
		Thread.sleep(500);
		assertFalse(Game.isSuspended());
		GloftOTT.instance.destroyApp(true);
		assertEquals(-1, Game.state);
		game.loop.join(2000);
		assertFalse(game.loop.isAlive());
	}
}
