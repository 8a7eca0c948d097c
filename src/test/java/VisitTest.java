/*
 * Tests visits to a neighbour's farm against a local HTTP server serving stubs/farms.txt on a free
 * port. farm points Game.server at the server and connects before starting the farm, and stop
 * shuts the server after each test. visit goes through the guidepost's first popup code, VISIT +
 * 2, to farm 2 in mode 9.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VisitTest {
	HttpServer server;

	/** The home farm with the stand-in server running and the setting pointing at it. */
	@Before
	public void farm() throws Exception {
		server = FarmServer.start(0, "stubs/farms.txt");
		// Port 0 was requested, so the real port comes from the server's address.
		Game.server = "http://localhost:" + server.getAddress().getPort();
		Game.online = Game.connect();
		Farm.start();
		Farm.dismissHelper();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** Through the home guidepost to the neighbour's farm. */
	static void visit() {
		PlotTest.tap(Farm.object("guidepost"));
		assertEquals(13, Game.popupId);
		assertEquals(Game.VISIT + 2, Game.popupCodes[0]);
		Game.choose(Game.popupCodes[0]);
		assertEquals(2, Game.farmId);
		assertEquals(9, Game.gameMode);
	}

	@Test
	public void aVisitSpendsVisitsBooksTheRewardAndTheGuidepostLeadsHomeAsItWas() {
		GameObject barn = Farm.object("old_barn");
		int coins = Game.itemCount(0);
		// Records the home farm's store use, capacity and comfort, to compare after coming back.
		int[] store = {Game.used[3], Game.capacity[3], Game.stats[0]};
		visit();
		GameObject house = Farm.object("farmhouse");
		Game.scrollTo(house.posX - 400, house.posY - 240);
		int reward = house.costOf(20, 21);
		PlotTest.tap(house);
		Farm.idle();
		Farm.run(5000);
		// Tending the neighbour's farmhouse leaves 9 of item 7 and 1 of item 8.
		assertEquals(9, Game.itemCount(7));
		assertEquals(1, Game.itemCount(8));
		// the drops carry the reward, once
		assertEquals(coins + reward, Game.itemCount(0));
		PlotTest.tap(Farm.object("guidepost"));
		// The guidepost on the visited farm leads home to the same barn object and the same store
		// values, with item 7 still at 9.
		assertEquals(Game.homeId, Game.farmId);
		assertEquals(0, Game.gameMode);
		assertSame(barn, Farm.object("old_barn"));
		assertArrayEquals(store, new int[] {Game.used[3], Game.capacity[3], Game.stats[0]});
		assertEquals(9, Game.itemCount(7));
		// The server keeps the visited farmhouse's new state in its layout lines.
		String[] kept = Game.request("/farm?id=2", null);
		assertTrue(java.util.Arrays.asList(kept).contains("put 0 farmhouse 4 4 " + house.state));
	}

	@Test
	public void oneVisitCutsANeighboursBuildByHalfAnHour() {
		visit();
		GameObject cottage = Farm.object("cottage");
		assertEquals(13000, cottage.state);
		Game.scrollTo(cottage.posX - 400, cottage.posY - 240);
		long deadline = cottage.deadline;
		PlotTest.tap(cottage);
		assertEquals(7, Game.popupId);
		Game.choose(Game.FINISH_NOW);
		// Finish now moves the neighbour's deadline 1800000 ms, half an hour, earlier. Here that
		// is enough for the build to reach state 13001 within 500 ms.
		assertEquals(deadline - 1800000L, cottage.deadline);
		assertEquals(9, Game.itemCount(7));
		Farm.run(500);
		assertEquals(13001, cottage.state);
	}

	@Test
	public void aServerThatIsNotRunningLeavesTheGameOffline() {
		server.stop(0);
		// With the server stopped, connect fails, and offline the guidepost popup offers only
		// Close.
		assertFalse(Game.connect());
		Game.online = false;
		PlotTest.tap(Farm.object("guidepost"));
		assertEquals(13, Game.popupId);
		assertArrayEquals(new int[] {Game.CLOSE}, Game.popupCodes);
	}
}
