/**
 * Stand-in for the game's server, which can't be had here. It is a plain stand-in: it never
 * connects, so the game plays offline on the home farm and no other farm can be fetched.
 */
final class FarmServer {
	static boolean connect() {
		return false;
	}

	/** The layout lines of another player's farm; none without a server. */
	static String[] fetchFarm(int id) {
		return null;
	}
}
