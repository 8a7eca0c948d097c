import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once in MicroEmulator's headless host, as the program runs, then
 * holds the game's own loop so a test steps it itself.
 */
final class Farm {
	static GloftOTT midlet;

	/** A fresh home farm from the data; the game's loop thread is ended and the test steps it. */
	static void start() throws Exception {
		if (midlet == null) {
			Headless.main(new String[] {"--appclassloader", "system", "--device", "device/device.xml", "GloftOTT"});
			long end = System.currentTimeMillis() + 20000;
			while ((GloftOTT.instance == null || Game.player == null) && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			midlet = GloftOTT.instance;
		}
		Game.shutdown();
		GloftOTT.activeGame.loop.join();
		Game.state = 0;
		synchronized (Game.class) {
			Game.gameState = 0;
			Game.popupId = -1;
			Game.selected = null;
			Game.activeObject = null;
			Game.home = null;
			Game.loadFarm(1, Game.homeId);
		}
	}

	/** Sends the farm's helper (kind 3) away, so only the player works. */
	static void dismissHelper() {
		for (int i = 0; i < Game.characters.length; i++) {
			if (Game.characters[i] != null && Game.characters[i].kind == 3) {
				Game.unregisterActor(i);
			}
		}
	}

	/** Steps until the player has walked, acted and stands idle. */
	static void idle() {
		for (int t = 0; t < 60000; t += 33) {
			Game.step(33);
			if (!Game.player.hasTarget() && !Game.player.isWaiting() && Game.commands.size() == 0) {
				return;
			}
		}
		org.junit.Assert.fail("the player never finished");
	}

	/** Runs the game for ms, a frame of 33 ms at a time. */
	static void run(int ms) {
		for (int t = 0; t < ms; t += 33) {
			Game.step(33);
		}
	}

	static GameObject object(String name) {
		for (int i = 0; i < Game.objects.length; i++) {
			if (Game.objects[i] != null && Game.objects[i].data.matchesName(name)) {
				return Game.objects[i];
			}
		}
		return null;
	}

	static int tileX(Actor a) {
		return Game.tileX(a.posX, a.posY);
	}

	static int tileY(Actor a) {
		return Game.tileY(a.posX, a.posY);
	}
}
