/*
 * Runs the MIDlet lifecycle around Game: the first startApp builds and starts a Game, later starts
 * go through reloadApp, which creates activeGame on demand and resumes it, pauseApp forwards to
 * Game.pause, and destroyApp shuts Game down only once activeGame is set.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftOTT extends MIDlet {
	public static Game activeGame;
	public static GloftOTT instance;
	public static int launchCount = 0;

	public final void startApp() {
		// launchCount tells a cold start from a restart after a pause.
		if (launchCount == 0) {
			Game game = new Game(this, 0, 0);
			game.start();
			launchCount++;
		} else {
			reloadApp();
		}
	}

	public final void pauseApp() {
		Game.pause();
	}

	public final void destroyApp(boolean unconditional) {
		if (activeGame != null) {
			Game.shutdown();
			Game.state = -1;
		}
	}

	public void setInstance() {
		instance = this;
	}

	public void reloadApp() {
		if (activeGame == null) {
			activeGame = new Game(this, Display.getDisplay(this));
			activeGame.init();
		}
		activeGame.resume();
	}

	public void initInstance() {
		setInstance();
	}

	public void restartGame() {
		reloadApp();
	}
}
