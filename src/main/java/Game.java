import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game itself: the loop, the screen and its input, the isometric map, the data read from
 * /farm.txt, and the rules the objects, people and animals call. There is one Game; its state is
 * static, as its callers read it.
 */
final class Game extends Canvas implements Runnable {

	// ---- start, loop and screen ----

	/** 0 running, 1 paused, -1 ended. */
	static int state;
	/** 0 playing on the map, 2 while a popup, menu, shop or dialog is open. */
	static int gameState;
	static Graphics graphics;
	static boolean smallScreen;
	/** True while a farm is being built; the HUD is refreshed when it is done. */
	static boolean busy;
	static Image[] images = new Image[128];
	/** The map's ground and its flat (mode 0) objects, for the current scroll. */
	static javax.microedition.lcdui.Image activeMap;
	static Graphics mapGraphics;
	/** Screen rectangle of activeMap to draw again: left, top, right, bottom. */
	static int[] dirty = new int[4];
	/** Graphics effects by id: {on, strength}. 12 greys a drawing, 13 lightens it. */
	static int[][] effects = new int[16][2];
	static boolean highlightMode;
	/** Rows a saved record holds, and the rows the shop lists on one page. */
	static int entryCount = 10;

	MIDlet midlet;
	Display display;
	Thread loop;

	/**
	 * MIDP gives a canvas the device's whole screen, so the size asked for (0, 0 from the MIDlet)
	 * is not used.
	 */
	Game(MIDlet midlet, int width, int height) {
		this(midlet, Display.getDisplay(midlet));
	}

	Game(MIDlet midlet, Display display) {
		this.midlet = midlet;
		this.display = display;
		setFullScreenMode(true);
	}

	final void start() {
		init();
		resume();
	}

	/**
	 * Reads the data and builds the home farm; this Game becomes the active one.
	 */
	final void init() {
		GloftOTT.activeGame = this;
		((GloftOTT) midlet).initInstance();
		state = 0;
		loadData();
		online = connect();
		homeId = setting("home", 0);
		tutorialMode = setting("tutorial", 0) == 1;
		loadFarm(1, homeId);
	}

	/** The host hides a screen that is set current while it shows, so a shown game is not set again. */
	final void resume() {
		state = 0;
		if (display.getCurrent() != this) {
			display.setCurrent(this);
		}
		if (loop == null || !loop.isAlive()) {
			loop = new Thread(this);
			loop.start();
		}
	}

	static void pause() {
		if (state == 0) {
			state = 1;
		}
	}

	/** Ends the loop; its thread finishes within a frame. */
	static void shutdown() {
		state = -1;
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (state != -1) {
			long now = System.currentTimeMillis();
			int dt = (int) (now - last);
			last = now;
			if (state == 0) {
				step(dt > 100 ? 100 : dt);
				repaint();
			}
			try {
				Thread.sleep(33);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * One frame of the game: commands reach their characters, then every object and actor
	 * updates.
	 */
	static void step(int dt) {
		synchronized (Game.class) {
			frames++;
			Object[] pending = new Object[commands.size()];
			commands.copyInto(pending);
			commands.removeAllElements();
			for (int i = 0; i < pending.length; i++) {
				int[] cmd = (int[]) pending[i];
				MapCharacter owner = ownerOf(cmd);
				if (owner != null) {
					int[] replaced = owner.currentAction;
					owner.onCommand(cmd);
					if (replaced != null && owner.currentAction != replaced) {
						dropCommand(replaced);
					}
				}
			}
			for (int i = arriving.size() - 1; i >= 0; i--) {
				MapCharacter c = (MapCharacter) arriving.elementAt(i);
				if (c.activeDialogue != null && (c.hasTarget() || c.isWaiting())) {
					continue;
				}
				arriving.removeElementAt(i);
				if (c.activeDialogue != null) {
					c.phase = 3;
				}
			}
			forgetBounds(objects);
			forgetBounds(actors);
			Actor.updateAll(objects, dt);
			Actor.updateAll(actors, dt);
			if (minigame != 0) {
				stepMinigame();
			}
		}
	}

	/** Bounds are kept by an actor until it resets; anything may have moved since the last step. */
	private static void forgetBounds(Actor[] list) {
		for (int i = 0; i < list.length; i++) {
			if (list[i] != null) {
				list[i].boundsValid = false;
			}
		}
	}

	protected void showNotify() {
		suspended = false;
		markDirty(0, 0, 800, 480);
	}

	protected void hideNotify() {
		suspended = true;
	}

	protected void paint(Graphics g) {
		synchronized (Game.class) {
			int w = getWidth();
			int h = getHeight();
			smallScreen = w < 400;
			if (activeMap == null || activeMap.getWidth() != w || activeMap.getHeight() != h) {
				activeMap = javax.microedition.lcdui.Image.createImage(w, h);
				mapGraphics = activeMap.getGraphics();
				markDirty(0, 0, w, h);
			}
			if (map == null) {
				return;
			}
			if (dirty[2] > dirty[0]) {
				drawMap(dirty[0], dirty[1], dirty[2] - dirty[0], dirty[3] - dirty[1]);
				dirty[0] = dirty[1] = dirty[2] = dirty[3] = 0;
			}
			graphics = g;
			g.setClip(0, 0, w, h);
			g.drawImage(activeMap, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawnCount = 0;
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] != null && !isStatic(objects[i])) {
					addDrawn(objects[i]);
				}
			}
			for (int i = 0; i < actors.length; i++) {
				if (actors[i] != null && !actors[i].hasFlag(1)) {
					addDrawn(actors[i]);
				}
			}
			sortByKey(drawn, drawnCount);
			for (int i = 0; i < drawnCount; i++) {
				drawn[i].updateLayout();
			}
			if (player != null) {
				player.renderProgress();
			}
			if (minigame != 0) {
				g.setColor(0xffffff);
				g.drawLine(cursorX - scrollX() - 6, cursorY - scrollY(), cursorX - scrollX() + 6, cursorY - scrollY());
				g.drawLine(cursorX - scrollX(), cursorY - scrollY() - 6, cursorX - scrollX(), cursorY - scrollY() + 6);
				Actor f = fishAtBait();
				if (f != null && f.params[1] == 3) {
					drawLine(g, f);
				}
			}
			drawHud(g);
			if (gameState != 0) {
				drawPopup(g);
			}
			graphics = null;
		}
	}

	private static void addDrawn(Actor a) {
		if (!a.updateVisibility(true)) {
			return;
		}
		a.computeSortKey();
		if (drawnCount == drawn.length) {
			Actor[] more = new Actor[drawn.length * 2];
			System.arraycopy(drawn, 0, more, 0, drawnCount);
			drawn = more;
		}
		drawn[drawnCount++] = a;
	}

	/** Objects in mode 0 are drawn into activeMap, except the one being placed. */
	private static boolean isStatic(Actor a) {
		return a.actorType == 0 && (a.getModeBit() & 1) != 0 && a != selected;
	}

	private static void sortByKey(Actor[] list, int count) {
		for (int i = 1; i < count; i++) {
			Actor a = list[i];
			int j = i - 1;
			while (j >= 0 && list[j].sortKey > a.sortKey) {
				list[j + 1] = list[j];
				j--;
			}
			list[j + 1] = a;
		}
	}

	/**
	 * Draws the ground and the flat objects of a screen rectangle into activeMap.
	 */
	private static void drawMap(int x, int y, int w, int h) {
		Graphics g = mapGraphics;
		g.setClip(x, y, w, h);
		g.setColor(0x203018);
		g.fillRect(x, y, w, h);
		for (int ty = 0; ty < mapTilesHigh; ty++) {
			for (int tx = 0; tx < mapTilesWide; tx++) {
				int cx = tileToPosX(tx, ty) - scrollX();
				int cy = tileToPosY(tx, ty) - scrollY();
				if (cx + 36 < x || cx - 36 > x + w || cy + 18 < y || cy - 18 > y + h) {
					continue;
				}
				g.setColor(isWalkable(terrain[ty * mapTilesWide + tx]) ? ((tx + ty & 1) == 0 ? 0x5a8a3a : 0x558436) : 0x3060a0);
				g.fillTriangle(cx - 36, cy, cx, cy - 18, cx + 36, cy);
				g.fillTriangle(cx - 36, cy, cx, cy + 18, cx + 36, cy);
			}
		}
		Actor[] flat = new Actor[objects.length];
		int count = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null && isStatic(objects[i])) {
				objects[i].computeSortKey();
				flat[count++] = objects[i];
			}
		}
		sortByKey(flat, count);
		Graphics keep = graphics;
		graphics = g;
		for (int i = 0; i < count; i++) {
			flat[i].render(true);
		}
		graphics = keep;
	}

	static void markDirty(int x, int y, int w, int h) {
		int r = x + w;
		int b = y + h;
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		if (r > 800) {
			r = 800;
		}
		if (b > 480) {
			b = 480;
		}
		if (r <= x || b <= y) {
			return;
		}
		if (dirty[2] <= dirty[0]) {
			dirty[0] = x;
			dirty[1] = y;
			dirty[2] = r;
			dirty[3] = b;
			return;
		}
		dirty[0] = Math.min(dirty[0], x);
		dirty[1] = Math.min(dirty[1], y);
		dirty[2] = Math.max(dirty[2], r);
		dirty[3] = Math.max(dirty[3], b);
	}

	/**
	 * A flat object's frame changed at a world position: that part of activeMap is drawn again.
	 */
	static void placeSprite(Image img, int frame, int px, int py) {
		int[] r = new int[4];
		img.getBounds(r, frame, Actor.toScreenX(px), Actor.toScreenY(py), 0);
		markDirty(r[0], r[1], r[2] - r[0], r[3] - r[1]);
	}

	/** Makes sure the sheet a drop uses is there before the drops are made. */
	static void preloadSprite(ResourceEntry data, int amount) {
		if (amount > 0 && images[8] == null) {
			images[8] = loadImage(8);
		}
	}

	static int scrollX() {
		return PathFollower.offsets[0][13];
	}

	static int scrollY() {
		return PathFollower.scrollY(0);
	}

	/** Scrolls the view, kept within the farm. */
	static void scrollTo(int x, int y) {
		int maxX = 2 * ORIGIN_X - 800;
		int maxY = ORIGIN_Y + (mapTilesWide + mapTilesHigh) * 18 + 40 - 480;
		x = x < 0 ? 0 : x > maxX ? maxX : x;
		y = y < -40 ? -40 : y > maxY ? maxY : y;
		if (x != scrollX() || y != scrollY()) {
			PathFollower.offsets[0][13] = x;
			PathFollower.offsets[0][12] = y;
			markDirty(0, 0, 800, 480);
		}
	}

	static void enableEffect(int id, boolean keep) {
		effects[id][0] = 1;
		if (!keep) {
			effects[id][1] = 0;
		}
	}

	static void disableEffect(int id, boolean keep) {
		effects[id][0] = 0;
		if (!keep) {
			effects[id][1] = 0;
		}
	}

	/** replace sets the clip; otherwise it narrows the one there. */
	static void setClip(Graphics g, int x, int y, int w, int h, boolean replace) {
		if (replace) {
			g.setClip(x, y, w, h);
		} else {
			g.clipRect(x, y, w, h);
		}
	}

	static void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	static int barWidth(int value, int max, int width, boolean roundUp) {
		if (max <= 0) {
			return 0;
		}
		return (value * width + (roundUp ? max - 1 : 0)) / max;
	}

	/** Closing animations and effects play except on small screens. */
	static boolean animationsEnabled() {
		return !smallScreen;
	}

	/**
	 * Fills each tile of a w by h footprint whose top tile is at (px, py), shrunk by gapX, gapY.
	 */
	static void drawFootprint(int px, int py, int w, int h, int gapX, int gapY, int colour) {
		graphics.setColor(colour);
		for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {
				int cx = Actor.toScreenX(px + (i - j) * 36);
				int cy = Actor.toScreenY(py + (i + j) * 18);
				graphics.fillTriangle(cx - 36 + gapX, cy, cx, cy - 18 + gapY, cx + 36 - gapX, cy);
				graphics.fillTriangle(cx - 36 + gapX, cy, cx, cy + 18 - gapY, cx + 36 - gapX, cy);
			}
		}
	}

	/**
	 * Outlines a w by h footprint whose top tile is at (px, py), moved by (dx, dy), with lines
	 * thickness pixels wide.
	 */
	static void drawOutline(int px, int py, int w, int h, int dx, int dy, int thickness, int colour) {
		int top = Actor.toScreenX(px) + dx;
		int topY = Actor.toScreenY(py) - 18 + dy;
		graphics.setColor(colour);
		for (int t = 0; t < thickness; t++) {
			int y = topY + t;
			graphics.drawLine(top, y, top + w * 36, y + w * 18);
			graphics.drawLine(top + w * 36, y + w * 18, top + (w - h) * 36, y + (w + h) * 18);
			graphics.drawLine(top + (w - h) * 36, y + (w + h) * 18, top - h * 36, y + h * 18);
			graphics.drawLine(top - h * 36, y + h * 18, top, y);
		}
	}

	// ---- time and maths ----

	/** Online, the game server's clock. */
	static long currentTime() {
		return System.currentTimeMillis() + clockOffset;
	}

	static long timeAfter(long offset) {
		return currentTime() + offset;
	}

	/** Crops grow from 6 in the morning until 10 at night, by the phone's clock. */
	static boolean isDaytime() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return hour >= 6 && hour < 22;
	}

	/** A quarter turn; a whole turn is 256. */
	static final int QUARTER_TURN = 64;

	/** Sine of a 256-per-turn angle, with 8 fraction bits. */
	static int sine(int a) {
		return (int) Math.floor(Math.sin(a * Math.PI / 128) * 256 + 0.5);
	}

	/** The 256-per-turn angle of (x, y), 0 along x and growing towards y. */
	static int atan2(int x, int y) {
		if (x == 0 && y == 0) {
			return 0;
		}
		double a = Math.atan((double) y / x);
		if (x < 0) {
			a += Math.PI;
		}
		return (int) Math.floor(a * 128 / Math.PI + 0.5) & 0xff;
	}

	/** Integer square root by Newton's method, in at most iterations steps. */
	static int sqrt(int value, int iterations) {
		if (value <= 0) {
			return 0;
		}
		long x = value;
		for (int i = 0; i < iterations; i++) {
			long next = (x + value / x) / 2;
			if (next >= x) {
				break;
			}
			x = next;
		}
		return (int) x;
	}

	/** What a speed per second covers in ms. */
	static int scale(int speed, int ms) {
		return (int) ((long) speed * ms / 1000);
	}

	/** Product of two values with 16 fraction bits between them. */
	static int fixedMul(int a, int b) {
		return (int) ((long) a * b >> 16);
	}

	/** Squared distance. */
	static int distanceBetween(int x1, int y1, int x2, int y2) {
		return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
	}

	static boolean pointInRect(int x, int y, int rx, int ry, int rw, int rh) {
		return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
	}

	static final Random random = new Random();

	/** A whole number from min up to, not including, max. */
	static int randomRange(int min, int max) {
		if (max <= min) {
			return min;
		}
		return min + (random.nextInt() & 0x7fffffff) % (max - min);
	}

	// ---- the game's own states ----

	static boolean suspended;

	static boolean isPaused() {
		return state == 1;
	}

	static boolean isHalted() {
		return state == -1;
	}

	/** Nothing on the farm moves unless the game runs. */
	static boolean isFrozen() {
		return state != 0;
	}

	/** The screen is hidden. */
	static boolean isSuspended() {
		return suspended;
	}

	/** The fishing game holds the farm. */
	static boolean isBlocked() {
		return minigame != 0;
	}

	/** Players may give orders when nothing covers the map. */
	static boolean canCommand(Actor a) {
		return gameState == 0 && a != null;
	}

	/** A marker shows while the player is not already at work on its target. */
	static boolean canUse(Actor a) {
		return player == null || !player.matchesTarget(a);
	}

	static boolean interactionEnabled() {
		return gameState == 0 && !isBlocked();
	}

	static int features;
	static int events;

	static boolean isFeatureOn(int i) {
		return (features >> i & 1) != 0;
	}

	static boolean isEventOn(int i) {
		return (events >> i & 1) != 0;
	}

	// ---- registries ----

	/** Every actor that is not a placed object: characters, animals, drops, markers, labels. */
	static Actor[] actors = new Actor[256];
	static MapCharacter[] characters = new MapCharacter[256];
	static Unit[] units = new Unit[256];
	static GameObject[] objects = new GameObject[256];
	static PathFollower[] followers = new PathFollower[8];
	static Actor[] drawn = new Actor[256];
	static int drawnCount;
	static MapCharacter player;

	/** Returns the actor's handle, the index it is kept under. */
	static int registerActor(Actor a) {
		int h = 0;
		while (h < actors.length && actors[h] != null && actors[h] != a) {
			h++;
		}
		if (h == actors.length) {
			actors = grow(actors);
			characters = (MapCharacter[]) copy(characters, new MapCharacter[actors.length]);
			units = (Unit[]) copy(units, new Unit[actors.length]);
		}
		actors[h] = a;
		if (a.actorType == 1) {
			characters[h] = (MapCharacter) a;
		} else if (a.actorType == 7) {
			units[h] = (Unit) a;
		}
		return h;
	}

	static void unregisterActor(int h) {
		if (h < 0 || h >= actors.length) {
			return;
		}
		actors[h] = null;
		characters[h] = null;
		units[h] = null;
	}

	/** A drop reached the HUD: one that flew to the store puts its item there. */
	static void finishDrop(int h) {
		Actor a = h < 0 || h >= actors.length ? null : actors[h];
		if (a != null && a.actorType == 3) {
			addItem(a.params[0], a.params[1]);
		}
		unregisterActor(h);
	}

	static int addObject(GameObject o) {
		int h = 0;
		while (h < objects.length && objects[h] != null) {
			h++;
		}
		if (h == objects.length) {
			objects = (GameObject[]) copy(objects, new GameObject[objects.length * 2]);
		}
		objects[h] = o;
		reachVersion++;
		return h;
	}

	static void removeObject(int h) {
		if (h >= 0 && h < objects.length) {
			objects[h] = null;
		}
	}

	static boolean isFollowerValid(int i) {
		return i >= 0 && i < followers.length && followers[i] != null;
	}

	private static Actor[] grow(Actor[] list) {
		return (Actor[]) copy(list, new Actor[list.length * 2]);
	}

	private static Object[] copy(Object[] from, Object[] to) {
		System.arraycopy(from, 0, to, 0, from.length);
		return to;
	}

	// ---- the map ----

	/** Screen position of tile (0, 0); each tile steps 36 right and 18 down along x. */
	static final int ORIGIN_X = 760;
	static final int ORIGIN_Y = 60;
	static int mapTilesWide;
	static int mapTilesHigh;
	/** Per tile: 1 a road, 2 an object, 4 water, 8 a person, 16 an animal, 32 a pine. */
	static byte[] map;
	/** Per tile: 0 grass, 1 water. */
	static byte[] terrain;
	static PathFinder finder = new PathFinder();
	static short[][] paths = new short[32][];

	static int tileToPosX(int tx, int ty) {
		return ORIGIN_X + (tx - ty) * 36;
	}

	static int tileToPosY(int tx, int ty) {
		return ORIGIN_Y + (tx + ty) * 18;
	}

	static int tileX(int px, int py) {
		return floorDiv(px - ORIGIN_X + 2 * (py - ORIGIN_Y) + 36, 72);
	}

	static int tileY(int px, int py) {
		return floorDiv(2 * (py - ORIGIN_Y) - (px - ORIGIN_X) + 36, 72);
	}

	private static int floorDiv(int a, int b) {
		return a >= 0 ? a / b : -((-a + b - 1) / b);
	}

	static boolean isInsideMap(int x, int y, int w, int h) {
		return x >= 0 && y >= 0 && x + w <= mapTilesWide && y + h <= mapTilesHigh;
	}

	/** A world point on the farm. */
	static boolean isInside(int px, int py) {
		return isInsideMap(tileX(px, py), tileY(px, py), 1, 1);
	}

	static int tileFlags(int x, int y) {
		return isInsideMap(x, y, 1, 1) ? map[y * mapTilesWide + x] : 0;
	}

	static void setTileFlags(int x, int y, int w, int h, int flags) {
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				if (isInsideMap(i, j, 1, 1)) {
					map[j * mapTilesWide + i] |= flags;
				}
			}
		}
		reachVersion++;
	}

	static void clearTileFlags(int x, int y, int w, int h, int flags) {
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				if (isInsideMap(i, j, 1, 1)) {
					map[j * mapTilesWide + i] &= ~flags;
				}
			}
		}
		reachVersion++;
	}

	/** True when a tile of the area carries one of the flags, or lies off the map. */
	static boolean hasTileFlags(int x, int y, int w, int h, int flags) {
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				if (!isInsideMap(i, j, 1, 1) || (map[j * mapTilesWide + i] & flags) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	static int tileIdAt(int px, int py) {
		int x = tileX(px, py);
		int y = tileY(px, py);
		return isInsideMap(x, y, 1, 1) ? terrain[y * mapTilesWide + x] : -1;
	}

	static boolean isWalkable(int tileId) {
		return tileId == 0;
	}

	/**
	 * Searches a path; objects (2) and water (4) always block, blockFlags adds more. x0 and y0
	 * of -1 search the whole map, otherwise the area from there. The path is kept for
	 * allocatePath.
	 */
	static boolean canReach(int sx, int sy, int gx, int gy, int x0, int y0, int dir, int blockFlags) {
		if (!isInsideMap(sx, sy, 1, 1) || !isInsideMap(gx, gy, 1, 1)) {
			finder.pathLength = -1;
			return false;
		}
		finder.blockMask = blockFlags | 6;
		if (x0 < 0) {
			finder.search(sx, sy, dir, gx, gy);
		} else {
			finder.runAStar(sx, sy, dir, gx, gy, x0, y0, mapTilesWide - x0, mapTilesHigh - y0);
		}
		return finder.getPathLength() > 0;
	}

	/** Keeps the last path found, from its start to its goal, under a new id. */
	static int allocatePath() {
		int n = finder.getPathLength();
		if (n <= 0) {
			return -1;
		}
		int id = 0;
		while (id < paths.length && paths[id] != null) {
			id++;
		}
		if (id == paths.length) {
			short[][] more = new short[paths.length * 2][];
			System.arraycopy(paths, 0, more, 0, paths.length);
			paths = more;
		}
		short[] path = new short[n * 2];
		for (int i = 0; i < n; i++) {
			path[2 * i] = (short) finder.getPathX(n - 1 - i);
			path[2 * i + 1] = (short) finder.getPathY(n - 1 - i);
		}
		paths[id] = path;
		return id;
	}

	static void freePath(int id) {
		if (id >= 0 && id < paths.length) {
			paths[id] = null;
		}
	}

	/** Tile x and y of a path's step, null past its end. */
	static short[] pathNode(int id, int step) {
		if (id < 0 || id >= paths.length || paths[id] == null || step < 0 || 2 * step >= paths[id].length) {
			return null;
		}
		return new short[] {paths[id][2 * step], paths[id][2 * step + 1]};
	}

	/** The player's path: its steps after the start tile, null past its end. */
	static short[] getPathNode(int id, int step) {
		return pathNode(id, step + 1);
	}

	static int reachVersion;
	static int reachBuilt = -1;
	static boolean[] reachable;

	/**
	 * The player can walk to a tile beside the object. The tiles the player reaches are counted
	 * again whenever the map's flags change.
	 */
	static boolean isReachable(GameObject o) {
		if (player == null) {
			return true;
		}
		if (reachBuilt != reachVersion) {
			reachBuilt = reachVersion;
			reachable = new boolean[mapTilesWide * mapTilesHigh];
			int[] queue = new int[reachable.length];
			int head = 0;
			int tail = 0;
			int start = tileY(player.posX, player.posY) * mapTilesWide + tileX(player.posX, player.posY);
			if (start >= 0 && start < reachable.length) {
				reachable[start] = true;
				queue[tail++] = start;
			}
			while (head < tail) {
				int t = queue[head++];
				for (int d = 0; d < 4; d++) {
					int x = t % mapTilesWide + (d == 0 ? 1 : d == 1 ? -1 : 0);
					int y = t / mapTilesWide + (d == 2 ? 1 : d == 3 ? -1 : 0);
					int n = y * mapTilesWide + x;
					if (isInsideMap(x, y, 1, 1) && !reachable[n] && (map[n] & 6) == 0) {
						reachable[n] = true;
						queue[tail++] = n;
					}
				}
			}
		}
		int ox = tileX(o.posX, o.posY);
		int oy = tileY(o.posX, o.posY);
		int w = o.data.getInt(13);
		int h = o.data.getInt(12);
		for (int y = oy - 1; y <= oy + h; y++) {
			for (int x = ox - 1; x <= ox + w; x++) {
				if (isInsideMap(x, y, 1, 1) && reachable[y * mapTilesWide + x]) {
					return true;
				}
			}
		}
		return false;
	}

	/** Commands made this frame; each reaches its character's onCommand on the next step. */
	static Vector commands = new Vector();

	/**
	 * A command for a character, laid out as MapCharacter.currentAction describes; [0] holds the
	 * character's handle. The caller fills it in before the next step hands it over.
	 */
	static int[] newCommand(MapCharacter c, int kind) {
		int[] cmd = new int[13];
		cmd[0] = c.handle;
		cmd[1] = kind;
		cmd[5] = -1;
		cmd[6] = -1;
		cmd[12] = -1;
		commands.addElement(cmd);
		return cmd;
	}

	/** A command replaced before it was done leaves its target free, with no marker. */
	private static void dropCommand(int[] cmd) {
		Actor t = MapCharacter.findTargetEntity(cmd);
		if (t != null && t.target == cmd) {
			Actor.clearSlot(t.slotIndex);
			t.slotIndex = -1;
			t.target = null;
		}
	}

	static MapCharacter ownerOf(int[] cmd) {
		if (cmd == null || cmd[0] < 0 || cmd[0] >= characters.length) {
			return null;
		}
		return characters[cmd[0]];
	}

	/** Command kind: duration in ms, and whether it is done beside its target. */
	static Hashtable actions = new Hashtable();

	static int actionDuration(int kind) {
		int[] a = (int[]) actions.get(new Integer(kind));
		return a != null ? a[0] : setting("actdefault", 0);
	}

	static boolean requiresApproach(int kind) {
		int[] a = (int[]) actions.get(new Integer(kind));
		return a == null || a[1] != 0;
	}

	/** 0: the player stands, and the walk's destination marker goes. */
	static void setPlayerState(int s) {
		if (s == 0) {
			MapCharacter.pathFollower.stop();
		}
	}

	/**
	 * Puts the objects overlapping an area whose subtype bit is in filter into buffer; returns
	 * how many.
	 */
	static int collectObjects(int x, int y, int w, int h, int filter, GameObject[] buffer) {
		int count = 0;
		for (int i = 0; i < objects.length && count < buffer.length; i++) {
			GameObject o = objects[i];
			if (o != null && (o.kindBit() & filter) != 0 && o.overlapsRect(x, y, w, h)) {
				buffer[count++] = o;
			}
		}
		return count;
	}

	/** The handle of an object on the actor's tile, or -1. */
	static int findObjectAt(Actor a) {
		GameObject[] found = new GameObject[1];
		if (collectObjects(tileX(a.posX, a.posY), tileY(a.posX, a.posY), 1, 1, -1, found) > 0) {
			return found[0].handle;
		}
		return -1;
	}

	// ---- data ----

	static Vector[] tables = new Vector[20];
	static Vector[] lists = new Vector[16];
	static Hashtable strings = new Hashtable();
	static Hashtable settings = new Hashtable();
	static Vector layout = new Vector();
	static String[] imageLines = new String[128];
	static ResourceEntry[] visitorTypes = new ResourceEntry[0];

	static int setting(String key, int index) {
		int[] v = (int[]) settings.get(key);
		return v == null || index >= v.length ? 0 : v[index];
	}

	/**
	 * Reads /farm.txt: sheets, rows of the tables by number, strings, settings, command kinds,
	 * lists and the farms' layouts.
	 */
	static void loadData() {
		String text;
		try {
			text = readAll(Game.class.getResourceAsStream("/farm.txt"));
		} catch (IOException e) {
			throw new RuntimeException("farm.txt: " + e);
		}
		for (int i = 0; i < tables.length; i++) {
			tables[i] = new Vector();
		}
		for (int i = 0; i < lists.length; i++) {
			lists[i] = new Vector();
		}
		strings.clear();
		settings.clear();
		actions.clear();
		layout.removeAllElements();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			String[] w = words(line);
			String key = w[0];
			if (key.equals("image")) {
				imageLines[Integer.parseInt(w[1])] = line;
			} else if (key.equals("row")) {
				addRow(line, w);
			} else if (key.equals("str")) {
				strings.put(new Integer(Integer.parseInt(w[1])), line.substring(line.indexOf(w[1], 4) + w[1].length()).trim());
			} else if (key.equals("set")) {
				settings.put(w[1], numbers(w, 2));
			} else if (key.equals("act")) {
				actions.put(new Integer(Integer.parseInt(w[1])), numbers(w, 2));
			} else if (key.equals("list")) {
				lists[Integer.parseInt(w[1])].addElement(entryNamed(Integer.parseInt(w[2]), w[3]));
			} else {
				layout.addElement(w);
			}
		}
		for (int i = 0; i < images.length; i++) {
			images[i] = loadImage(i);
		}
		Vector ill = new Vector();
		for (int i = 0; i < tables[14].size(); i++) {
			ResourceEntry e = (ResourceEntry) tables[14].elementAt(i);
			if (e.getInt(0) == 1) {
				ill.addElement(e);
			}
		}
		visitorTypes = rows(ill);
		features = setting("features", 0);
		events = setting("events", 0);
	}

	/**
	 * "row table name ints... | strings | ...": the row's number is its place in its table.
	 */
	private static void addRow(String line, String[] w) {
		int table = Integer.parseInt(w[1]);
		int bar = line.indexOf('|');
		String[] head = bar < 0 ? w : words(line.substring(0, bar));
		int[] ints = new int[head.length - 3 < 31 ? 31 : head.length - 3];
		for (int i = 3; i < head.length; i++) {
			ints[i - 3] = Integer.parseInt(head[i]);
		}
		String[] texts = new String[3];
		for (int i = 0; bar >= 0 && i < texts.length; i++) {
			int next = line.indexOf('|', bar + 1);
			texts[i] = line.substring(bar + 1, next < 0 ? line.length() : next).trim();
			texts[i] = texts[i].length() == 0 ? null : texts[i];
			bar = next;
		}
		tables[table].addElement(new ResourceEntry(table, w[2], ints, texts, tables[table].size()));
	}

	/** "image index frames width height offsetX offsetY anims framesPerAnim ms colour" */
	static Image loadImage(int index) {
		String line = imageLines[index];
		if (line == null) {
			return null;
		}
		String[] w = words(line);
		int[] v = numbers(w, 2);
		Image img = new Image(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], Integer.parseInt(w[10], 16));
		for (int i = 11; i + 6 <= w.length; i += 6) {
			img.setFrames(Integer.parseInt(w[i]), Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2]), Integer.parseInt(w[i + 3]), Integer.parseInt(w[i + 4]), Integer.parseInt(w[i + 5]));
		}
		return img;
	}

	private static String[] words(String line) {
		Vector v = new Vector();
		int i = 0;
		while (i < line.length()) {
			while (i < line.length() && line.charAt(i) == ' ') {
				i++;
			}
			int j = i;
			while (j < line.length() && line.charAt(j) != ' ') {
				j++;
			}
			if (j > i) {
				v.addElement(line.substring(i, j));
			}
			i = j;
		}
		return toStrings(v);
	}

	private static String[] toStrings(Vector v) {
		String[] w = new String[v.size()];
		v.copyInto(w);
		return w;
	}

	/** The numbers among words from a place on; other words are skipped. */
	private static int[] numbers(String[] w, int from) {
		int[] v = new int[w.length - from];
		int n = 0;
		for (int i = from; i < w.length; i++) {
			try {
				v[n] = Integer.parseInt(w[i]);
				n++;
			} catch (NumberFormatException e) {
				// hex colours and names are read by their callers
			}
		}
		int[] r = new int[n];
		System.arraycopy(v, 0, r, 0, n);
		return r;
	}

	static ResourceEntry getEntry(int table, int row) {
		if (table < 0 || table >= tables.length || row < 0 || row >= tables[table].size()) {
			return null;
		}
		return (ResourceEntry) tables[table].elementAt(row);
	}

	static ResourceEntry entryNamed(int table, String name) {
		for (int i = 0; table >= 0 && table < tables.length && i < tables[table].size(); i++) {
			ResourceEntry e = (ResourceEntry) tables[table].elementAt(i);
			if (e.matchesName(name)) {
				return e;
			}
		}
		return null;
	}

	static ResourceEntry[] entriesOfKind(int table) {
		return rows(tables[table]);
	}

	private static ResourceEntry[] rows(Vector v) {
		ResourceEntry[] all = new ResourceEntry[v.size()];
		v.copyInto(all);
		return all;
	}

	static ResourceEntry entryFromParams(int[] action) {
		return getEntry(action[10], action[11]);
	}

	static ResourceEntry pickEntry(ResourceEntry[] choices) {
		return choices.length == 0 ? null : choices[randomRange(0, choices.length)];
	}

	static ResourceEntry[] getEntries(int list) {
		return rows(lists[list]);
	}

	/** Moves an entry from whatever list holds it to the end of list. */
	static void addToList(int list, ResourceEntry entry, Actor source) {
		for (int i = 0; i < lists.length; i++) {
			lists[i].removeElement(entry);
		}
		lists[list].addElement(entry);
	}

	/** Logs the item a collected drop carried. */
	static void addToList(int list, Actor drop) {
		lists[list].addElement(getEntry(ITEMS, drop.params[0]));
	}

	/** Products collected for the first time, by item; each drop puts its product in the store. */
	static int[] firstCollected = new int[64];

	static void updateItem(ResourceEntry entry, int amount) {
		firstCollected[Actor.itemId(entry)] += amount;
	}

	/** A reward no drop carries: a helper's work on the player's farm; a visit's drops carry it. */
	static void collectReward(int id, int amount) {
		if (isOwnFarm()) {
			addItem(id, amount);
		}
	}

	/** The price of a type: item in column 8, amount in column 9. */
	static boolean isAvailable(ResourceEntry type) {
		return type != null && itemCount(type.getInt(8)) >= type.getInt(9);
	}

	/**
	 * Pays a type's price when the work bought with it is done: a crop planted on a plot (command
	 * 28), a removal (11). The tap only checks it can be paid (isAvailable).
	 */
	static void payResource(ResourceEntry type) {
		if (type != null) {
			addItem(type.getInt(8), -type.getInt(9));
		}
	}

	static String getStringById(int id) {
		String s = (String) strings.get(new Integer(id));
		return s == null ? "" : s;
	}

	/** Fills %0, %1 ... with args. */
	static String formatString(String text, String[] args) {
		for (int i = 0; text != null && i < args.length; i++) {
			String mark = "%" + i;
			int at;
			while ((at = text.indexOf(mark)) >= 0) {
				text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
			}
		}
		return text;
	}

	static String formatRatio(int a, int b) {
		return a + "/" + b;
	}

	/** Like "1d 2h 5m 7s", with the days, seconds and minutes only where asked for. */
	static String formatDuration(long ms, boolean days, boolean seconds, boolean minutes) {
		long s = ms / 1000;
		StringBuffer b = new StringBuffer();
		long h = s / 3600;
		if (days && h >= 24) {
			b.append(h / 24).append("d ");
			h %= 24;
		}
		b.append(h).append('h');
		if (minutes) {
			b.append(' ').append(s / 60 % 60).append('m');
		}
		if (seconds) {
			b.append(' ').append(s % 60).append('s');
		}
		return b.toString();
	}

	// ---- items, stats and the HUD ----

	static final int ITEMS = 6;
	static int[] items = new int[64];
	static int[] stats = new int[2];
	static boolean statsChanged;
	static int[] capacity = new int[4];
	static int[] used = new int[4];
	static int nextVisitorAt;
	static String[] hud = new String[0];
	/** The items the HUD shows, at their drops' targets; visits (7) stand in for energy (5) in mode 9. */
	static final int[] HUD_ITEMS = {0, 1, 3, 4, 5, 8, 2};

	static int itemCount(int id) {
		return id >= 0 && id < items.length ? items[id] : 0;
	}

	static void addItem(int id, int amount) {
		if (id < 0 || id >= items.length) {
			return;
		}
		items[id] += amount;
		ResourceEntry row = getEntry(ITEMS, id);
		if (row != null && row.getInt(0) >= 0) {
			used[row.getInt(0)] += amount;
		}
		refresh();
	}

	static void addItemNamed(String name, int amount) {
		ResourceEntry row = entryNamed(ITEMS, name);
		if (row != null) {
			addItem(row.kind, amount);
		}
	}

	/** Adds an item; shown, a label rises over the player. Returns the new count. */
	static int awardItem(int id, int amount, boolean show) {
		addItem(id, amount);
		if (show && player != null && getEntry(ITEMS, id) != null) {
			Actor.createLabel(player.posX, player.posY - 70, 14342, amount, 1, 2, 3, 0, -30, 3);
		}
		return itemCount(id);
	}

	static void addStat(int i, int amount) {
		stats[i] += amount;
		refresh();
	}

	/** True once stat 1 has reached the next newcomer's mark. */
	static boolean checkThreshold(int value) {
		return value >= nextVisitorAt;
	}

	/** Sets the next newcomer's mark past the stat. */
	static void refreshStats() {
		while (nextVisitorAt <= stats[1]) {
			nextVisitorAt += setting("newcomer", 0);
		}
		refresh();
	}

	static void addStock(int store, int amount) {
		capacity[store] += amount;
		refresh();
	}

	/** Builds the HUD's texts from the counts. */
	static void refresh() {
		if (busy) {
			return;
		}
		hud = new String[HUD_ITEMS.length * 2 + 6];
		for (int i = 0; i < HUD_ITEMS.length; i++) {
			int item = gameMode == 9 && HUD_ITEMS[i] == 5 ? 7 : HUD_ITEMS[i];
			hud[2 * i] = itemName(item);
			hud[2 * i + 1] = "" + items[item];
		}
		int n = HUD_ITEMS.length * 2;
		hud[n] = getStringById(150);
		hud[n + 1] = "" + stats[0];
		hud[n + 2] = getStringById(151);
		hud[n + 3] = "" + stats[1];
		hud[n + 4] = getStringById(152);
		hud[n + 5] = formatRatio(used[3], capacity[3]);
	}

	private static void drawHud(Graphics g) {
		Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setColor(0x302418);
		g.fillRect(0, 0, 800, 40);
		g.setFont(small);
		int[] statX = {120, 290};
		int shown = HUD_ITEMS.length;
		for (int i = 0; i < hud.length / 2; i++) {
			int x = i < shown ? Actor.dropTargetX[HUD_ITEMS[i]] : i - shown < 2 ? statX[i - shown] : 760;
			int y = i < shown + 2 ? 2 : 442;
			g.setColor(i < shown ? 0xffe9a0 : 0xa0e0ff);
			g.drawString(hud[2 * i], x, y, Graphics.TOP | Graphics.HCENTER);
			g.drawString(hud[2 * i + 1], x, y + 17, Graphics.TOP | Graphics.HCENTER);
		}
		for (int i = 0; i < buttons().length; i++) {
			int[] b = BUTTONS[buttons()[i]];
			drawButton(g, b[0], b[1], b[2], b[3], getStringById(b[4]));
		}
	}

	private static void drawButton(Graphics g, int x, int y, int w, int h, String label) {
		g.setColor(0x6a4a2a);
		g.fillRect(x, y, w, h);
		g.setColor(0xffe9a0);
		g.drawRect(x, y, w - 1, h - 1);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.drawString(label, x + w / 2, y + (h - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
	}

	/** Buttons along the bottom: x, y, width, height, label string. */
	static final int[][] BUTTONS = {
		{10, 440, 90, 34, 160},
		{300, 440, 90, 34, 161},
		{410, 440, 90, 34, 162},
		{355, 440, 90, 34, 163},
		{10, 440, 90, 34, 164},
		{110, 440, 90, 34, 165},
	};

	/**
	 * The buttons the mode shows: the shop and editing, placing (OK, Cancel), planting and
	 * editing (Done), fishing and the mine (Stop).
	 */
	private static int[] buttons() {
		if (gameState != 0) {
			return new int[0];
		}
		if (inScene()) {
			return new int[] {4};
		}
		if (gameMode == 9) {
			return new int[0];
		}
		if (gameMode == 1 || gameMode == 2) {
			return new int[] {1, 2};
		}
		if (gameMode == 4 || gameMode == 3) {
			return new int[] {3};
		}
		return new int[] {0, 5};
	}

	// ---- events ----

	static int[] eventCounts = new int[256];
	static int[] triggerCounts = new int[64];
	static boolean[] flags = new boolean[32];

	/** Counts what happened to a type, for the farm's record. */
	static void fireEvent(int event, ResourceEntry type, Actor source, int count) {
		if (event >= 0 && event < eventCounts.length) {
			eventCounts[event] += count;
		}
	}

	/** Event 10 ends a removal's work (command 11): the object leaves the farm. */
	static void postEvent(int event, Actor source) {
		fireEvent(event, null, source, 1);
		if (event == 10) {
			((GameObject) source).releaseResources(true, true);
		}
	}

	static void fireEventOnce(int event, ResourceEntry type, GameObject source) {
		if (event >= 0 && event < eventCounts.length && eventCounts[event] == 0) {
			eventCounts[event] = 1;
		}
	}

	/** Counts the tutorial's triggers. */
	static void trigger(int id, GameObject source) {
		if (id >= 0 && id < triggerCounts.length) {
			triggerCounts[id]++;
		}
	}

	static void setFlag(int id, boolean on) {
		flags[id] = on;
	}

	// ---- the farm, its modes and objects ----

	/**
	 * 0 the home farm, 1 moving an object, 2 placing a new one, 3 editing (a tap picks an object
	 * up), 4 planting, 9 visiting.
	 */
	static int gameMode;
	/** 1 on one's own farm. */
	static int gameType;
	static GameObject selected;
	static GameObject activeObject;
	static int lastX;
	static int lastY;
	static int moveFromX;
	static int moveFromY;
	static boolean online;
	static int homeId;
	static int farmId;
	static boolean tutorialMode;
	static int stage;
	static boolean mineShown;
	static long mineReadyTime;
	static GameObject[] roads = new GameObject[64];
	static GameObject[] rivers = new GameObject[64];
	static GameObject[] fences = new GameObject[64];

	/** The layout lines the farm was built from. */
	static Vector farmLayout;
	/** The home farm, kept while another is visited. */
	static Object[] home;

	static boolean isOwnFarm() {
		return farmId == homeId;
	}

	/**
	 * Builds a farm from its layout lines: the home farm from the data, or as it was left for a
	 * visit; another from the server. Online, the server keeps the farm left as it is.
	 */
	static void loadFarm(int kind, int id) {
		String[] other = null;
		if (id != homeId && (other = request("/farm?id=" + id, null)) == null) {
			return;
		}
		synchronized (Game.class) {
			if (online && map != null) {
				request("/farm?id=" + farmId, farmLines());
			}
			if (isOwnFarm() && id != homeId) {
				home = new Object[] {actors, characters, units, objects, roads, rivers, fences, map, terrain, spots, travelers, player, farmLayout,
					Actor.slots, Actor.leader, stats, lastHelper, capacity, new long[] {stage, mineReadyTime, nextVisitorAt, Actor.leaderY, scrollX(), scrollY()}};
			}
			busy = true;
			drawnCount = 0;
			farmId = id;
			gameType = kind;
			gameMode = id == homeId ? 0 : 9;
			Vector lines = layout;
			if (other != null) {
				lines = new Vector();
				for (int i = 0; i < other.length; i++) {
					lines.addElement(words(other[i]));
				}
			}
			if (id == homeId && home != null) {
				returnHome();
			} else {
				buildFarm(lines);
			}
			busy = false;
			refresh();
		}
	}

	private static void returnHome() {
		Object[] h = home;
		home = null;
		actors = (Actor[]) h[0];
		characters = (MapCharacter[]) h[1];
		units = (Unit[]) h[2];
		objects = (GameObject[]) h[3];
		roads = (GameObject[]) h[4];
		rivers = (GameObject[]) h[5];
		fences = (GameObject[]) h[6];
		map = (byte[]) h[7];
		terrain = (byte[]) h[8];
		spots = (Vector) h[9];
		travelers = (MapCharacter[]) h[10];
		player = (MapCharacter) h[11];
		farmLayout = (Vector) h[12];
		Actor.slots = (PathFollower[][]) h[13];
		Actor.leader = (Actor) h[14];
		stats = (int[]) h[15];
		lastHelper = (MapCharacter) h[16];
		capacity = (int[]) h[17];
		long[] v = (long[]) h[18];
		stage = (int) v[0];
		mineReadyTime = v[1];
		nextVisitorAt = (int) v[2];
		Actor.leaderY = (int) v[3];
		commands.removeAllElements();
		arriving.removeAllElements();
		minigame = 0;
		sceneKind = -1;
		finder.init(mapTilesWide, mapTilesHigh, map, 10, 14, 2, 8);
		reachVersion++;
		scrollTo((int) v[4], (int) v[5]);
		markDirty(0, 0, 800, 480);
	}

	/** The farm as layout lines: those it was built from, with its objects as they are now. */
	static String farmLines() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < farmLayout.size(); i++) {
			String[] w = (String[]) farmLayout.elementAt(i);
			for (int j = 0; j < w.length && !w[0].equals("put"); j++) {
				b.append(w[j]).append(j + 1 < w.length ? ' ' : '\n');
			}
		}
		for (int i = 0; i < objects.length; i++) {
			GameObject o = objects[i];
			if (o != null) {
				b.append("put ").append(o.data.index).append(' ').append(o.data.name).append(' ').append(tileX(o.posX, o.posY)).append(' ')
					.append(tileY(o.posX, o.posY)).append(' ').append(o.state).append('\n');
			}
		}
		return b.toString();
	}

	static void leaveVisit() {
		gameMode = 0;
		gameType = 1;
	}

	private static void buildFarm(Vector lines) {
		GameObject.resetCounts();
		GameObject.resetKindCounts();
		Actor.resetCounter();
		Actor.slots = null;
		Actor.leader = null;
		Actor.leaderY = 0;
		actors = new Actor[256];
		characters = new MapCharacter[256];
		units = new Unit[256];
		objects = new GameObject[256];
		roads = new GameObject[64];
		rivers = new GameObject[64];
		fences = new GameObject[64];
		commands.removeAllElements();
		arriving.removeAllElements();
		minigame = 0;
		sceneKind = -1;
		farmLayout = lines;
		travelers = new MapCharacter[4];
		player = null;
		mapTilesWide = setting("map", 0);
		mapTilesHigh = setting("map", 1);
		map = new byte[mapTilesWide * mapTilesHigh];
		terrain = new byte[map.length];
		finder.init(mapTilesWide, mapTilesHigh, map, 10, 14, 2, 8);
		stage = setting("stage", 0);
		mineReadyTime = timeAfter(setting("mine", 0) * 60000L);
		capacity = new int[] {0, 0, 0, setting("storage", 0)};
		nextVisitorAt = setting("newcomer", 0);
		if (lines == layout) {
			// The player's items start from the data with the home farm and are kept on visits.
			int[] start = (int[]) settings.get("items");
			for (int i = 0; i < items.length; i++) {
				items[i] = start != null && i < start.length ? start[i] : 0;
			}
			used = new int[4];
		}
		stats = new int[2];
		spots = new Vector();
		for (int i = 0; i < lines.size(); i++) {
			place((String[]) lines.elementAt(i));
		}
		GameObject.relinkRoads();
		GameObject.relinkRivers();
		GameObject.relinkFences();
		if (player != null) {
			scrollTo(player.posX - 400, player.posY - 240);
		}
		markDirty(0, 0, 800, 480);
	}

	/**
	 * One layout line: "water x y w h", "spot x y", "put table name x y [state]", "player x y",
	 * "person row x y [text]", "helper row x y", "animal row x y", "traveler slot scene x y
	 * toX toY".
	 */
	private static void place(String[] w) {
		String key = w[0];
		if (key.equals("water")) {
			int[] v = numbers(w, 1);
			for (int y = v[1]; y < v[1] + v[3]; y++) {
				for (int x = v[0]; x < v[0] + v[2]; x++) {
					terrain[y * mapTilesWide + x] = 1;
				}
			}
			setTileFlags(v[0], v[1], v[2], v[3], 4);
		} else if (key.equals("spot")) {
			spots.addElement(numbers(w, 1));
		} else if (key.equals("put")) {
			int[] v = numbers(w, 3);
			int table = Integer.parseInt(w[1]);
			GameObject.createNamed(homeId, tileToPosX(v[0], v[1]), tileToPosY(v[0], v[1]), table, w[2], v.length > 2 ? v[2] : -1, false, false);
		} else if (key.equals("player")) {
			int[] v = numbers(w, 1);
			player = new MapCharacter(Actor.nextId(), 0, v[0], v[1], new int[] {setting("player", 0), 0, setting("player", 1), 0, -1});
		} else if (key.equals("person") || key.equals("helper")) {
			int[] v = numbers(w, 1);
			MapCharacter c = newPerson(key.equals("person") ? 1 : 3, v[0], v[1], v[2]);
			if (v.length > 3) {
				c.pendingDialogue = getEntry(15, v[3]);
			}
		} else if (key.equals("animal")) {
			int[] v = numbers(w, 1);
			new Unit(Actor.nextId(), v[1], v[2], getEntry(10, v[0])).setState(2);
		} else if (key.equals("traveler") && stage == 1) {
			int[] v = numbers(w, 1);
			MapCharacter c = new MapCharacter(Actor.nextId(), 4, v[2], v[3], new int[] {v[1], 0, 0, 0, -1});
			travelers[v[0]] = c;
			c.setTarget(v[4], v[5]);
		}
	}

	private static MapCharacter newPerson(int kind, int row, int x, int y) {
		ResourceEntry e = getEntry(9, row);
		return new MapCharacter(Actor.nextId(), kind, x, y, new int[] {e.getInt(0), 0, e.getInt(2), e.getInt(3), row});
	}

	static int addRoad(GameObject o) {
		return addTo(roads = fit(roads), o);
	}

	static int addRiver(GameObject o) {
		return addTo(rivers = fit(rivers), o);
	}

	static int addFence(GameObject o) {
		return addTo(fences = fit(fences), o);
	}

	static void removeRoad(int i) {
		roads[i] = null;
	}

	static void removeRiver(int i) {
		rivers[i] = null;
	}

	static void removeFence(int i) {
		fences[i] = null;
	}

	private static GameObject[] fit(GameObject[] list) {
		return list[list.length - 1] == null ? list : (GameObject[]) copy(list, new GameObject[list.length * 2]);
	}

	private static int addTo(GameObject[] list, GameObject o) {
		int i = 0;
		while (list[i] != null) {
			i++;
		}
		list[i] = o;
		return i;
	}

	/** The footprint lies on the farm, on tiles nothing stands on. */
	static boolean canPlace(GameObject o) {
		int x = tileX(o.posX, o.posY);
		int y = tileY(o.posX, o.posY);
		return isInsideMap(x, y, o.data.getInt(13), o.data.getInt(12)) && !hasTileFlags(x, y, o.data.getInt(13), o.data.getInt(12), 0xff);
	}

	static void beginBuild(GameObject o, boolean placed) {
		o.setStateCode(13000);
	}

	static void beginUpgrade(GameObject o) {
		o.setStateCode(13002);
	}

	/** The build is done; the object waits in 13001 for the player to finish it. */
	static void finishBuild(GameObject o, boolean timed) {
		o.setStateCode(13001);
	}

	/** The upgrade reaches the next stage; the object waits in 13001 like a new build. */
	static void finishUpgrade(GameObject o, boolean timed) {
		o.addProgress(o.remainingFor());
		o.setStateCode(13001);
	}

	/** Online, a build's time runs while the server can be reached. */
	static boolean canAdvance(long remaining) {
		return remaining > 0 && serverReached;
	}

	// ---- the game's server ----

	/** The game server's address, the farm.server setting; without it the game plays offline. */
	static String server = System.getProperty("farm.server");
	/** The server's clock less this machine's. */
	static long clockOffset;
	/** The last request reached the server. */
	static boolean serverReached;

	/** Online when the server answers with its clock. */
	static boolean connect() {
		String[] time = request("/time", null);
		if (time != null) {
			clockOffset = Long.parseLong(time[0]) - System.currentTimeMillis();
		}
		return time != null;
	}

	/** A request to the game's server, a POST when there is a body: the lines it answers, or null. */
	static String[] request(String path, String body) {
		serverReached = false;
		if (server == null || server.length() == 0) {
			return null;
		}
		HttpConnection c = null;
		try {
			c = (HttpConnection) Connector.open(server + path);
			if (body != null) {
				c.setRequestMethod(HttpConnection.POST);
				OutputStream out = c.openOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				return null;
			}
			Vector v = new Vector();
			String text = readAll(c.openInputStream());
			for (int start = 0, end; start < text.length(); start = end + 1) {
				end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				v.addElement(text.substring(start, end));
			}
			serverReached = true;
			return toStrings(v);
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (c != null) {
					c.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private static String readAll(InputStream in) throws IOException {
		byte[] buffer = new byte[4096];
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), "UTF-8");
	}

	/**
	 * The farms the server serves besides this one, a button each to visit it; false when the
	 * server can't be reached.
	 */
	private static boolean showNeighbours() {
		String[] farms = request("/farms", null);
		if (farms == null) {
			return false;
		}
		Vector others = new Vector();
		for (int i = 0; i < farms.length; i++) {
			String[] w = words(farms[i]);
			if (w.length > 1 && Integer.parseInt(w[0]) != homeId) {
				others.addElement(farms[i]);
			}
		}
		int n = others.size();
		open(13, getStringById(114), lines(getStringById(314)), CLOSE_ONLY);
		popupCodes = new int[n + 1];
		popupLabels = new String[n + 1];
		for (int i = 0; i < n; i++) {
			String farm = (String) others.elementAt(i);
			popupCodes[i] = VISIT + Integer.parseInt(words(farm)[0]);
			popupLabels[i] = farm.substring(farm.indexOf(' ') + 1);
		}
		popupCodes[n] = CLOSE;
		popupLabels[n] = getStringById(170);
		return true;
	}

	// ---- menus, popups, the shop and the dialog ----

	static int popupId = -1;
	static String popupTitle;
	static String[] popupLines = new String[0];
	static int[] popupCodes = new int[0];
	static String[] popupLabels = new String[0];
	static int purchaseType;
	static int missingResource;
	static int[] shortfall = new int[2];
	static MapCharacter dialogueActor;

	static final int CLOSE = 0;
	static final int FINISH_NOW = 1;
	static final int UPGRADE = 2;
	static final int REMOVE = 4;
	static final int TREAT = 5;
	static final int START = 6;
	static final int BUY = 7;
	static final int NEXT_PAGE = 8;
	static final int ENTER = 9;
	static final int VISIT = 100;
	static final int RECIPE = 500;
	static final int SHOP_ITEM = 1000;

	static void setScreenState(int s) {
		gameState = s;
	}

	static void setMissingResource(int item) {
		missingResource = item;
	}

	static void setShortfall(int kind, int amount) {
		shortfall[0] = kind;
		shortfall[1] = amount;
	}

	private static String itemName(int id) {
		ResourceEntry row = getEntry(ITEMS, id);
		return row == null ? "" : getStringById(row.getInt(1));
	}

	private static String name(ResourceEntry type) {
		return type == null ? "" : getStringById(type.getInt(2));
	}

	/** Opens a box over the map with a title, lines and buttons (label string, code) pairs. */
	private static void open(int id, String title, String[] lines, int[] buttons) {
		popupId = id;
		popupTitle = title;
		popupLines = lines;
		popupCodes = new int[buttons.length / 2];
		popupLabels = new String[popupCodes.length];
		for (int i = 0; i < popupCodes.length; i++) {
			popupLabels[i] = getStringById(buttons[2 * i]);
			popupCodes[i] = buttons[2 * i + 1];
		}
		gameState = 2;
	}

	private static final int[] CLOSE_ONLY = {170, CLOSE};

	/** The popup of the string table's id 100 + id, with what it shows filled in. */
	static void showPopup(int id) {
		String[] args = new String[0];
		switch (id) {
		case 12:
			showRecipes();
			return;
		case 18:
			args = new String[] {itemName(missingResource)};
			break;
		case 19:
			args = new String[] {"" + shortfall[1], getStringById(shortfall[0] == 0 ? 152 : 151)};
			break;
		case 13:
			if (online && showNeighbours()) {
				return;
			}
			break;
		case 27: {
			long left = mineReadyTime - currentTime();
			args = new String[] {left <= 0 ? getStringById(153) : formatDuration(left, false, false, true)};
			if (left <= 0) {
				open(id, getStringById(127), lines(formatString(getStringById(327), args)), new int[] {179, ENTER, 170, CLOSE});
				return;
			}
			break;
		}
		case 30: {
			GameObject grave = selected;
			Calendar day = Calendar.getInstance();
			day.setTime(new Date(grave.getDurationMillis()));
			args = new String[] {getStringById(grave.getParamZero()), getStringById(grave.getParamTwo()),
				day.get(Calendar.DAY_OF_MONTH) + "." + (day.get(Calendar.MONTH) + 1) + "." + day.get(Calendar.YEAR), getStringById(grave.getParamThree())};
			break;
		}
		default:
			break;
		}
		open(id, getStringById(100 + id), lines(formatString(getStringById(300 + id), args)), CLOSE_ONLY);
	}

	static void showText(int row) {
		ResourceEntry text = getEntry(15, row);
		if (text != null) {
			open(-2, getStringById(140), lines(text.getString(0)), CLOSE_ONLY);
		}
	}

	static void showBlocked(int label) {
		open(-3, getStringById(label), lines(getStringById(141)), CLOSE_ONLY);
	}

	/** The mine's story the first time, its state after. */
	static void showMineIntro(boolean first) {
		if (!first) {
			showPopup(27);
			return;
		}
		open(-4, getStringById(127), lines(getStringById(328)), CLOSE_ONLY);
	}

	/** Menus 6 (an object's own, or a person's treatment), 7 (building) and 11 (needed items). */
	static void openMenu(int id) {
		GameObject o = selected;
		if (id == 6 && dialogueActor != null) {
			MapCharacter c = dialogueActor;
			open(id, getStringById(c.dialogue == null ? 140 : c.dialogue.getInt(1)),
				lines(formatString(getStringById(210), new String[] {getStringById(c.activeDialogue == null ? 0 : c.activeDialogue.getInt(5))})),
				new int[] {171, TREAT, 170, CLOSE});
			return;
		}
		if (o == null) {
			return;
		}
		long left = o.deadline - currentTime();
		String time = formatDuration(left > 0 ? left : 0, true, false, true);
		Vector b = new Vector();
		if (id == 7 && itemCount(isOwnFarm() ? 1 : 7) >= 1) {
			b.addElement(new int[] {isOwnFarm() ? 172 : 176, FINISH_NOW});
		} else if (id == 11) {
			b.addElement(new int[] {173, START});
		} else if (id == 6) {
			if (o.kind == 0 && !o.isFinalStage() && o.state < 10000) {
				b.addElement(new int[] {174, UPGRADE});
			}
			if (o.kind == 4 && o.getCategory() == 11) {
				b.addElement(new int[] {175, REMOVE});
			}
		}
		b.addElement(CLOSE_ONLY);
		int[] codes = new int[b.size() * 2];
		for (int i = 0; i < b.size(); i++) {
			System.arraycopy((int[]) b.elementAt(i), 0, codes, 2 * i, 2);
		}
		String text = getStringById(200 + id);
		if (id == 11) {
			text = o.data.getString(0) + " " + o.data.getString(1) + " " + o.data.getString(2);
		}
		open(id, name(o.data), lines(formatString(text, new String[] {time, "" + (o.stage + 1)})), codes);
	}

	private static void showRecipes() {
		Vector b = new Vector();
		for (int i = 0; i < tables[11].size(); i++) {
			ResourceEntry r = (ResourceEntry) tables[11].elementAt(i);
			if (r.getInt(0) == selected.data.kind) {
				b.addElement(r);
			}
		}
		popupId = 12;
		popupTitle = name(selected.data);
		popupLines = lines(getStringById(312));
		popupCodes = new int[b.size() + 1];
		popupLabels = new String[popupCodes.length];
		for (int i = 0; i < b.size(); i++) {
			ResourceEntry r = (ResourceEntry) b.elementAt(i);
			popupCodes[i] = RECIPE + r.kind;
			popupLabels[i] = itemName(r.getInt(4)) + " " + r.getInt(19) + "m " + r.getInt(9) + " " + itemName(r.getInt(8));
		}
		popupCodes[b.size()] = CLOSE;
		popupLabels[b.size()] = getStringById(170);
		gameState = 2;
	}

	/**
	 * The shop lists the object types of a category (column 0), entryCount to a page; planting
	 * lists the crops for the plot that was tapped.
	 */
	static boolean shopPlanting;
	static int shopCategory;
	static int shopPage;

	static void openShop(boolean planting, int category, int page) {
		shopPlanting = planting;
		shopCategory = category;
		shopPage = page;
		Vector rows = new Vector();
		for (int t = 0; t < 14; t++) {
			for (int i = 0; i < tables[t].size() && isObjectTable(t); i++) {
				ResourceEntry e = (ResourceEntry) tables[t].elementAt(i);
				if (e.getInt(0) == category) {
					rows.addElement(e);
				}
			}
		}
		int first = (page - 1) * entryCount;
		int shown = Math.min(entryCount, rows.size() - first);
		boolean more = first + shown < rows.size();
		popupId = -5;
		popupTitle = getStringById(planting ? 133 : 132);
		popupLines = new String[0];
		popupCodes = new int[shown + (more ? 2 : 1)];
		popupLabels = new String[popupCodes.length];
		for (int i = 0; i < shown; i++) {
			ResourceEntry e = (ResourceEntry) rows.elementAt(first + i);
			popupCodes[i] = SHOP_ITEM + e.index * 100 + e.kind;
			popupLabels[i] = name(e) + " " + e.getInt(9) + " " + itemName(e.getInt(8));
		}
		if (more) {
			popupCodes[shown] = NEXT_PAGE;
			popupLabels[shown] = getStringById(177);
		}
		popupCodes[popupCodes.length - 1] = CLOSE;
		popupLabels[popupCodes.length - 1] = getStringById(170);
		gameState = 2;
	}

	private static boolean isObjectTable(int t) {
		return t <= 5 || t == 8 || t == 13;
	}

	/** Dialog 17 offers what purchaseType names, for money through the billing service. */
	static void openDialog(int id, boolean bought) {
		open(id, getStringById(100 + id), lines(getStringById(bought ? 318 : 400 + purchaseType)), new int[] {178, BUY, 170, CLOSE});
	}

	/** Splits text into lines that fit the popup, at its spaces and at "/". */
	private static String[] lines(String text) {
		Vector v = new Vector();
		Font f = Image.font;
		int start = 0;
		while (start < text.length()) {
			int end = start;
			int lastSpace = -1;
			while (end < text.length() && text.charAt(end) != '/' && f.stringWidth(text.substring(start, end)) < 460) {
				if (text.charAt(end) == ' ') {
					lastSpace = end;
				}
				end++;
			}
			if (end < text.length() && text.charAt(end) != '/' && lastSpace > start) {
				end = lastSpace;
			}
			v.addElement(text.substring(start, end).trim());
			start = end + 1;
		}
		return toStrings(v);
	}

	private static final int BOX_X = 150;
	private static final int BOX_Y = 50;
	private static final int BOX_W = 500;
	private static final int BOX_H = 380;

	private static void drawPopup(Graphics g) {
		g.setColor(0xf0e0b0);
		g.fillRect(BOX_X, BOX_Y, BOX_W, BOX_H);
		g.setColor(0x6a4a2a);
		g.drawRect(BOX_X, BOX_Y, BOX_W - 1, BOX_H - 1);
		g.setFont(Image.font);
		g.setColor(0x402010);
		g.drawString(popupTitle, BOX_X + BOX_W / 2, BOX_Y + 10, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0x202020);
		for (int i = 0; i < popupLines.length; i++) {
			g.drawString(popupLines[i], BOX_X + 20, BOX_Y + 44 + i * 22, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = 0; i < popupCodes.length; i++) {
			int[] r = popupButton(i);
			drawButton(g, r[0], r[1], r[2], r[3], popupLabels[i]);
		}
	}

	/** Popup buttons go two to a row, up from the box's bottom. */
	private static int[] popupButton(int i) {
		int rows = (popupCodes.length + 1) / 2;
		int row = i / 2;
		return new int[] {BOX_X + 15 + i % 2 * 240, BOX_Y + BOX_H - 12 - (rows - row) * 40, 230, 34};
	}

	private static void closePopup() {
		gameState = 0;
		popupId = -1;
		dialogueActor = null;
	}

	/** What a popup's button does. */
	static void choose(int code) {
		GameObject o = selected;
		MapCharacter who = dialogueActor;
		closePopup();
		if (code >= VISIT && code < RECIPE) {
			loadFarm(2, code - VISIT);
			if (isOwnFarm()) {
				online = false;
				showPopup(13);
			}
		} else if (code >= SHOP_ITEM) {
			shopChoice(getEntry((code - SHOP_ITEM) / 100, (code - SHOP_ITEM) % 100));
		} else if (code >= RECIPE) {
			ResourceEntry r = getEntry(11, code - RECIPE);
			if (!affords(r)) {
				return;
			}
			payResource(r);
			o.setProductionState(1, r);
		} else if (code == NEXT_PAGE) {
			openShop(shopPlanting, shopCategory, shopPage + 1);
		} else if (code == FINISH_NOW) {
			o.checkDeadline(true);
		} else if (code == UPGRADE) {
			if (!affords(o.data)) {
				return;
			}
			payResource(o.data);
			beginUpgrade(o);
		} else if (code == REMOVE) {
			if (!affords(o.data)) {
				return;
			}
			player.assignPath(o);
		} else if (code == START) {
			player.assignPathWithFlag(o, 0);
		} else if (code == TREAT) {
			who.setDialogue(null, null);
		} else if (code == BUY) {
			buy();
		} else if (code == ENTER) {
			sceneKind = 2;
			player.setAction(101);
		}
		if (gameState == 0 && gameMode == 0) {
			selected = null;
		}
	}

	/** Whether the player has a type's price; if not, popup 18 names the missing item. */
	private static boolean affords(ResourceEntry type) {
		if (isAvailable(type)) {
			return true;
		}
		setMissingResource(type.getInt(8));
		showPopup(18);
		return false;
	}

	/** A purchase is granted only when billing says it was paid. */
	static void buy() {
		if (!Billing.purchase(purchaseType)) {
			openDialog(17, true);
			popupLines = lines(getStringById(317));
			popupCodes = new int[] {CLOSE};
			popupLabels = new String[] {getStringById(170)};
			return;
		}
		int[] offer = (int[]) settings.get("offer" + purchaseType);
		addItem(offer[0], offer[1]);
	}

	/**
	 * A crop chosen for planting is kept as activeObject, outside the farm's objects; a new
	 * object to place follows the taps.
	 */
	private static void shopChoice(ResourceEntry e) {
		if (shopPlanting) {
			activeObject = GameObject.createFromData(homeId, -1000, -1000, e, -1, false, true);
			removeObject(activeObject.handle);
			activeObject.handle = -1;
			gameMode = 4;
			selected = activeObject;
			return;
		}
		if (!affords(e)) {
			return;
		}
		int x = tileX(Actor.toWorldX(400), Actor.toWorldY(240));
		int y = tileY(Actor.toWorldX(400), Actor.toWorldY(240));
		selected = GameObject.createFromData(homeId, tileToPosX(x, y), tileToPosY(x, y), e, -1, false, true);
		gameMode = 2;
	}

	private static void startMove(GameObject o) {
		selected = o;
		moveFromX = lastX = o.posX;
		moveFromY = lastY = o.posY;
		o.flushSprite();
		o.unlinkFromNeighbors();
		markFootprint(o, false);
		o.addFlags(1);
		gameMode = 1;
	}

	/** OK in the placement modes: a free spot takes the object, otherwise nothing happens. */
	static void confirmPlacement() {
		GameObject o = selected;
		if (!canPlace(o)) {
			return;
		}
		if (gameMode == 2) {
			if (!affords(o.data)) {
				return;
			}
			payResource(o.data);
		}
		markFootprint(o, true);
		o.clearFlags(1);
		if (gameMode == 2) {
			lastX = o.posX;
			lastY = o.posY;
			if (o.kind != 3 && o.kind != 5) {
				beginBuild(o, true);
			}
		}
		endPlacement(o);
	}

	static void cancelPlacement() {
		GameObject o = selected;
		if (gameMode == 2) {
			o.releaseResources(true, false);
			selected = null;
			gameMode = 0;
			return;
		}
		o.setPosition(moveFromX, moveFromY);
		markFootprint(o, true);
		o.clearFlags(1);
		endPlacement(o);
	}

	/** Marks or frees the tiles under an object with its cost's flags. */
	private static void markFootprint(GameObject o, boolean on) {
		int x = tileX(o.posX, o.posY);
		int y = tileY(o.posX, o.posY);
		if (on) {
			setTileFlags(x, y, o.data.getInt(13), o.data.getInt(12), o.getCost());
		} else {
			clearTileFlags(x, y, o.data.getInt(13), o.data.getInt(12), o.getCost());
		}
	}

	private static void endPlacement(GameObject o) {
		selected = null;
		gameMode = 0;
		o.boundsValid = false;
		o.onPlaced();
		o.flushSprite();
	}

	// ---- input ----

	static int pressX;
	static int pressY;
	static boolean pointerDown;
	static boolean dragging;

	protected void pointerPressed(int x, int y) {
		synchronized (Game.class) {
			pressX = x;
			pressY = y;
			pointerDown = true;
			dragging = false;
			if (minigame != 0 && gameState == 0) {
				strike();
			}
		}
	}

	protected void pointerDragged(int x, int y) {
		synchronized (Game.class) {
			if (!dragging && Math.abs(x - pressX) + Math.abs(y - pressY) > 12) {
				dragging = true;
			}
			if (dragging && gameState == 0 && minigame == 0) {
				scrollTo(scrollX() - (x - pressX), scrollY() - (y - pressY));
				pressX = x;
				pressY = y;
			}
		}
	}

	protected void pointerReleased(int x, int y) {
		synchronized (Game.class) {
			pointerDown = false;
			if (!dragging) {
				tap(x, y);
			}
		}
	}

	protected void keyPressed(int key) {
		synchronized (Game.class) {
			int action = getGameAction(key);
			if (action == FIRE && minigame != 0 && gameState == 0) {
				pointerDown = true;
				strike();
			}
			int dx = action == LEFT ? -72 : action == RIGHT ? 72 : 0;
			int dy = action == UP ? -36 : action == DOWN ? 36 : 0;
			scrollTo(scrollX() + dx, scrollY() + dy);
		}
	}

	protected void keyRepeated(int key) {
		if (getGameAction(key) != FIRE) {
			keyPressed(key);
		}
	}

	protected void keyReleased(int key) {
		synchronized (Game.class) {
			if (getGameAction(key) == FIRE) {
				pointerDown = false;
			}
		}
	}

	/** A tap at a screen point. */
	static void tap(int x, int y) {
		if (gameState != 0) {
			for (int i = 0; i < popupCodes.length; i++) {
				int[] r = popupButton(i);
				if (pointInRect(x, y, r[0], r[1], r[2], r[3])) {
					choose(popupCodes[i]);
					return;
				}
			}
			return;
		}
		int[] shown = buttons();
		for (int i = 0; i < shown.length; i++) {
			int[] b = BUTTONS[shown[i]];
			if (pointInRect(x, y, b[0], b[1], b[2], b[3])) {
				pressButton(shown[i]);
				return;
			}
		}
		if (y >= 40 && minigame != 0) {
			moveBait(Actor.toWorldX(x), Actor.toWorldY(y));
		}
		if (y < 40 || inScene()) {
			return;
		}
		if (gameMode == 1 || gameMode == 2) {
			GameObject o = selected;
			o.flushSprite();
			o.setGridPosition(x, y);
			o.boundsValid = false;
			return;
		}
		for (int i = drawnCount - 1; i >= 0; i--) {
			Actor a = drawn[i];
			if (a.actorType != 0 && a.intersects(x, y, a.anchorX, a.anchorY) && a.isActionable()) {
				Actor target = a.actorType == 6 ? a.getTarget() : null;
				if (target != null && target.actorType == 0) {
					tapObject((GameObject) target);
				} else {
					a.onActivate();
					a.onDeactivate();
				}
				return;
			}
		}
		int wx = Actor.toWorldX(x);
		int wy = Actor.toWorldY(y);
		GameObject[] found = new GameObject[4];
		int n = collectObjects(tileX(wx, wy), tileY(wx, wy), 1, 1, -1, found);
		if (n > 0) {
			tapObject(found[n - 1]);
			return;
		}
		for (int i = drawnCount - 1; i >= 0; i--) {
			Actor a = drawn[i];
			if (a.actorType == 0 && a.intersects(x, y, a.anchorX, a.anchorY)) {
				tapObject((GameObject) a);
				return;
			}
		}
		if (player != null && (gameMode == 0 || gameMode == 9)) {
			player.moveToScreenPoint(x, y);
		}
	}

	/**
	 * A plot that holds a crop passes the tap on to the crop. In the edit mode the object is
	 * picked up to be moved.
	 */
	private static void tapObject(GameObject o) {
		if (o.data.matchesName("farm_plot") && o.farmer != null) {
			o = o.farmer;
		}
		if (gameMode == 3) {
			startMove(o);
			return;
		}
		o.tick();
	}

	private static void pressButton(int b) {
		switch (b) {
		case 0:
			openShop(false, 2, 1);
			break;
		case 1:
			confirmPlacement();
			break;
		case 2:
			cancelPlacement();
			break;
		case 3:
			if (gameMode == 4) {
				activeObject.releaseResources(false, false);
				activeObject = null;
				selected = null;
				markDirty(0, 0, 800, 480);
			}
			gameMode = 0;
			break;
		case 4:
			endGame();
			break;
		default:
			gameMode = 3;
			break;
		}
	}

	// ---- characters ----

	static MapCharacter[] travelers = new MapCharacter[4];
	static MapCharacter lastHelper;
	static int sceneKind = -1;
	/** The item, and how many, the scene's last animation adds. */
	static int sceneItem;
	static int sceneCount;
	static int frames;
	static int nextSchedule;

	static boolean inScene() {
		return sceneKind >= 0;
	}

	/** The player's catch animation is over: the fish's item goes to the store. */
	static void onSceneAnimationEnd(int item, int count) {
		addItem(item, count);
	}

	/** A visitor comes in at the farm's gate, as a person of the data who visits. */
	static MapCharacter spawnVisitor() {
		Vector who = new Vector();
		for (int i = 0; i < tables[9].size(); i++) {
			if (getEntry(9, i).getInt(4) == 1) {
				who.addElement(new Integer(i));
			}
		}
		if (who.size() == 0) {
			return null;
		}
		int row = ((Integer) who.elementAt(randomRange(0, who.size()))).intValue();
		return newPerson(2, row, setting("gate", 0), setting("gate", 1));
	}

	static MapCharacter findIdleVisitor() {
		for (int i = 0; i < characters.length; i++) {
			MapCharacter c = characters[i];
			if (c != null && c.kind == 2 && c.activeDialogue == null && c.building == null) {
				return c;
			}
		}
		return null;
	}

	/** Visitors walking to the building they came for. */
	static Vector arriving = new Vector();

	/**
	 * A visitor's dialogue started: one who came for a building walks to stand below it while
	 * the dialogue's time runs, and shows its dialogue again once there.
	 */
	static void startTimer(MapCharacter c) {
		GameObject o = c.building;
		if (o != null) {
			arriving.addElement(c);
			int x = tileX(o.posX, o.posY) + o.data.getInt(13) / 2;
			int y = tileY(o.posX, o.posY) + o.data.getInt(12);
			for (int d = 0; d < 4 && hasTileFlags(x, y, 1, 1, 0x1e); d++) {
				x += d % 2 == 0 ? d + 1 : -d - 1;
			}
			c.setTarget(x, y);
		}
	}

	/**
	 * A helper picks its next job: an object it can act on at once. Looked for every 15 frames.
	 */
	static void scheduleNpc(MapCharacter helper) {
		if (frames < nextSchedule) {
			return;
		}
		nextSchedule = frames + 15;
		for (int i = 0; i < objects.length; i++) {
			GameObject o = objects[i];
			if (o != null && o.target == null && (o.kind == 0 || o.kind == 1 || o.kind == 4) && o.getIconIndex() != 0
					&& o.isActionable() && o.getActionForNoValue() == -1) {
				helper.assignPathWithFlag(o, 0);
				if (o.target != null) {
					lastHelper = helper;
					return;
				}
			}
		}
	}

	static void updateHelper(MapCharacter helper, int actions) {
		helper.actionsLeft += actions;
	}

	// ---- animals ----

	static Vector spots = new Vector();
	static int spotTurn;
	static int[] lastSpot;

	/** A tap hits an animal that can be hit, for its column 29 of health. */
	static void onUnitActivated(Unit u) {
		if (u.isVulnerable()) {
			u.loseHealth(u.data.getInt(29));
		}
	}

	static void onUnitDestroyed() {
		refresh();
	}

	/** Animals prefer the farm's spots (a trough, a pasture) while the next one is free. */
	static boolean hasSpotFor(Unit u) {
		if (spots.size() == 0) {
			return false;
		}
		int[] s = (int[]) spots.elementAt(spotTurn % spots.size());
		return !hasTileFlags(s[0], s[1], 1, 1, 30) && (tileX(u.posX, u.posY) != s[0] || tileY(u.posX, u.posY) != s[1]);
	}

	static void reserveSpot(Unit u) {
		lastSpot = (int[]) spots.elementAt(spotTurn % spots.size());
		spotTurn++;
	}

	static int[] reservedSpot() {
		return lastSpot;
	}

	/** Animals eat from a ready tree or bush they walk onto. */
	static boolean canInteract(int id, Unit u) {
		GameObject o = objects[id];
		return o != null && o.kind == 4 && o.state == 0 && o.target == null;
	}

	static void interact(int id, Unit u) {
		objects[id].setStateCode(1);
	}

	// ---- the fishing game ----

	static int minigame;
	static boolean fastMode;
	static int cursorX;
	static int cursorY;

	static void splashAt(int x, int y) {
		cursorX = x;
		cursorY = y;
		Actor.createEffect(x, y, 27, 3, 0, 1, 3);
	}

	/** The river can be fished while no fishing game runs. */
	static int fishingAction() {
		return minigame == 0 ? -1 : -3;
	}

	/**
	 * The player fishes (scene 1) with the bait at the cursor: fish of table 16 come to it one at
	 * a time. A press while one nibbles scares it off; once it has taken the bait a press hooks
	 * it, and holding the pointer or the fire key reels it in. mode 1 waits for the strike
	 * without limit.
	 */
	static void startMinigame(int kind, int mode) {
		if (minigame != 0) {
			return;
		}
		minigame = kind;
		fastMode = mode != 0;
		sceneKind = 1;
		player.setAction(50);
		for (int i = 0; i < 3; i++) {
			Actor.createFromItem(getEntry(16, randomRange(0, tables[16].size())), cursorX + randomRange(-60, 60), cursorY + randomRange(-30, 30));
		}
	}

	static int findFreeIndex() {
		int n = 0;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && actors[i].actorType == 8) {
				n++;
			}
		}
		return n < 3 ? n : -1;
	}

	/** The fish at the bait (phases 1 to 3), if any. */
	private static Actor fishAtBait() {
		for (int i = 0; i < actors.length; i++) {
			Actor f = actors[i];
			if (f != null && f.actorType == 8 && f.params[1] >= 1 && f.params[1] <= 3) {
				return f;
			}
		}
		return null;
	}

	/** A press hooks a fish that has taken the bait, and scares off one still nibbling. */
	private static void strike() {
		Actor f = fishAtBait();
		if (f != null && f.params[1] == 2) {
			f.teleportTo(f.posX, f.posY);
			player.setAction(52);
		} else if (f != null && f.params[1] == 1 && f.distanceToPoint(cursorX, cursorY) <= 576) {
			f.launchToward(cursorX, cursorY);
			player.setAction(53);
		}
	}

	/** A tap on the water casts the bait there while no fish is hooked. */
	private static void moveBait(int x, int y) {
		Actor f = fishAtBait();
		if ((f != null && f.params[1] != 1) || (tileFlags(tileX(x, y), tileY(x, y)) & 4) == 0) {
			return;
		}
		splashAt(x, y);
		if (f != null) {
			f.aimAt(x, y);
		}
	}

	private static void stepMinigame() {
		boolean any = false;
		Actor atBait = fishAtBait();
		for (int i = 0; i < actors.length; i++) {
			Actor f = actors[i];
			if (f == null || f.actorType != 8) {
				continue;
			}
			any = true;
			if (f.params[1] == 1 && cursorX == -10000) {
				f.setPhase(2);
			} else if (f.isReady()) {
				f.launchAt(player.posX, player.posY);
				sceneItem = getEntry(16, f.params[0]).getInt(4);
				sceneCount = 1;
				player.setAction(51);
			} else if (f.params[1] == 3 && (player.phase == 50 || player.phase == 52) && player.phase != (isRunning() ? 52 : 50)) {
				player.setAction(isRunning() ? 52 : 50);
			} else if (atBait == null && f.params[1] == 0 && f.params[2] < 4744 && cursorX != -10000) {
				f.aimAt(cursorX, cursorY);
				atBait = f;
			}
		}
		if (!any) {
			endGame();
		}
	}

	/** The line: its tension from lost to caught, and how far the fish is reeled in. */
	private static void drawLine(Graphics g, Actor f) {
		int x = f.anchorX;
		int y = f.anchorY - 30;
		images[25].paint(g, f.findTargetIndex(14), x, y, 0, 0, 0);
		g.setColor(0x33ee00);
		fillRect(g, x - 25, y + 12, f.findIndex(51), 6);
	}

	static boolean isRunning() {
		return pointerDown;
	}

	/** The bait is gone. */
	static void clearSelection() {
		cursorX = -10000;
		cursorY = -10000;
	}

	/** The fishing game or the mine is over: fish still about swim off, and the farm returns. */
	static void endGame() {
		if (sceneKind == 2) {
			mineReadyTime = timeAfter(setting("mine", 0) * 60000L);
		}
		minigame = 0;
		fastMode = false;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && actors[i].actorType == 8 && actors[i].params[1] < 4) {
				actors[i].launchToward(cursorX, cursorY);
			}
		}
		if (player.phase == 51) {
			onSceneAnimationEnd(sceneItem, sceneCount);
		}
		sceneKind = -1;
		player.setAction(0);
	}
}
