/**
 * Runs one placed map object whose behaviour is picked by kind, the index of its ResourceEntry,
 * and whose numbers come from that entry's columns. The constructor registers the object with Game
 * and raises the per-kind and per-subtype counters. It then runs init, which goes through
 * changeState into a kind-specific start method; releaseResources undoes all of this. update,
 * given elapsed time, moves build timers or the kind's own tick, while tick, chooseAction and
 * onInit turn a tap into a menu, a purchase prompt or a queued action that is carried out and
 * charged. State codes of 10000 and above are shared by every kind (repair steps 11000 to 11002,
 * 12000, build 13000, upgrade 13002), and smaller codes belong to each kind. The inherited params
 * array is reused per kind: a level, chop counts, a registry slot plus neighbour bits, or
 * gravestone values.
 */
final class GameObject extends Actor {

	/**
	 * Column row read through getInt everywhere below; columns 12 and 13 are passed as height and
	 * width of the footprint in tiles.
	 */
	ResourceEntry data;
	/**
	 * Copy of data.index; every per-kind switch branches on it, with branches for 0, 1, 2, 3, 4,
	 * 5, 8 and 13.
	 */
	int kind;
	/**
	 * Column 1 of the entry; indexes counts and drives cost, category, icon, roadability and
	 * trigger choice.
	 */
	int subtype;
	/**
	 * A kind-local code below 10000, or a shared code at or above it; setStateCode shows how each
	 * is entered.
	 */
	int state;
	/**
	 * Last clock reading taken through timeAfter; kind ticks compare it with deadline.
	 */
	long timer;
	/**
	 * Clock value at which the current timed state ends; setters start it at now and add whole
	 * minutes of an entry column times 60000.
	 */
	long deadline;
	/**
	 * Upgrade step from 0; costOf scales by it and stage 3 is final, where thresholdFor returns
	 * Integer.MAX_VALUE.
	 */
	int stage;
	/**
	 * Points toward thresholdFor; the excess carries over when a stage is gained.
	 */
	int progress;
	/**
	 * Percent bonus applied in costWithRate; crops set it from countNearbyItems.
	 */
	int multiplier;
	/**
	 * Index into Game.followers, or -1 for none.
	 */
	int followerIndex;
	/**
	 * Marker drawn over the object; created on first use by setOverlay and kept for reuse after it
	 * is hidden.
	 */
	Actor overlay;
	/**
	 * Two-way link between a farm_plot and the kind 2 object planted on it; assignFarmer sets both
	 * sides and setPlotStage(0) clears the plot's side.
	 */
	public GameObject farmer;
	/**
	 * Recipe being produced by a kind 8 object; its column 19 gives the minutes and it is spawned
	 * when collected.
	 */
	ResourceEntry product;
	/**
	 * Character that visits a kind 0 object after its level drops; cleared by onVisitorLeft.
	 */
	MapCharacter visitor;
	/**
	 * Bits: 1 layout placement, 2 and 4 placement allowed or refused, 8 one-off bonus applied, 16
	 * blocks actions, 32 already worked, 256 bonus withdrawn when a visitor left.
	 */
	int objectFlags;

	/**
	 * Live objects per subtype in 23 slots; resetCounts must allocate it before the first object
	 * is built, since adjustCount indexes it directly.
	 */
	static int[] counts;
	/**
	 * Percent limits for the visitor roll in addLevel, indexed by level 0 or 1.
	 */
	public static final int[] THRESHOLDS = {15, 7};

	/**
	 * Returns null, with nothing registered, when Game has no entry for type and category.
	 */
	public static GameObject create(int owner, int x, int y, int type, int category, int state, boolean layout, boolean force) {
		ResourceEntry entry;
		if((entry = Game.getEntry(type, category)) == null) {
			return null;
		} else {
			return createFromData(owner, x, y, entry, state, force, layout);
		}
	}

	/**
	 * Same as create, but the entry is looked up by name.
	 */
	public static GameObject createNamed(int owner, int x, int y, int type, String name, int state, boolean layout, boolean force) {
		ResourceEntry entry;
		if((entry = Game.entryNamed(type, name)) == null) {
			return null;
		} else {
			return createFromData(owner, x, y, entry, state, force, layout);
		}
	}

	/**
	 * The flags come in the order force, layout, unlike create's layout, force; both callers pass
	 * them in matching positions.
	 */
	public static GameObject createFromData(int owner, int x, int y, ResourceEntry entry, int state, boolean force, boolean layout) {
		return new GameObject(owner, x, y, entry, state, layout);
	}

	/**
	 * Counters are raised before Game.addObject, and init runs before initGraphics, so a kind 5
	 * road, river or fence gets its params from initKindFive after its start code. Its params[0]
	 * then holds the registry slot.
	 */
	private GameObject(int owner, int x, int y, ResourceEntry reg, int state, boolean layout) {
		actorType = 0;
		this.owner = owner;
		data = reg;
		kind = reg.index;
		subtype = reg.getInt(1);
		updateCount(kind, 1);
		adjustCount(subtype, 1);
		handle = Game.addObject(this);
		init(x, y, state, layout);
		initGraphics();
	}

	/**
	 * With layout set, flag 1 is raised and changeState runs in load mode, which skips tile
	 * marking and hides the overlay. A negative state asks for the kind default 10000. progress,
	 * stage and multiplier are zeroed after changeState, so any multiplier a crop computed while
	 * starting is cleared until onPlaced sets it again.
	 */
	public final void init(int x, int y, int state, boolean layout) {
		farmer = null;
		product = null;
		visitor = null;
		followerIndex = -1;
		layer = 1;
		applyPlacement(false);
		setMode(startStateFor());
		setPosition(x, y);
		addFlags(layout ? 1 : 0);
		if(state < 0) {
			state = 10000;
		}
		changeState(state, layout);
		syncPosition();
		updateVisibility(true);
		target = null;
		progress = 0;
		stage = 0;
		multiplier = 0;
	}

	static ResourceEntry[] entriesOfKind(int kind) {
		return Game.entriesOfKind(kind);
	}

	public final void addFlags(int bitmask) {
		objectFlags |= bitmask;
	}

	public final void clearFlags(int bitmask) {
		objectFlags &= ~bitmask;
	}

	public final boolean hasFlags(int bitmask) {
		return (objectFlags & bitmask) != 0;
	}

	/**
	 * Mode 2 while a sprite is active or the object is targeted; otherwise column 14 gives the
	 * resting mode, which update and onPlaced restore.
	 */
	public final int startStateFor() {
		int n = 0;
		if(sprite != null && spriteIndex > -1 || isTargeted()) {
			n = 2;
			return n;
		} else {
			n = data.getInt(14);
			return n;
		}
	}

	/**
	 * Unselected gives no bits; selected gives 2 if Game.canPlace accepts the spot, else 4.
	 */
	private int stateBitsFor(boolean selected) {
		if(selected) {
			if(Game.canPlace(this)) {
				return 2;
			} else {
				return 4;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Builds {0, column 3 scene, column 4 still frame, column 5 animation} for place; a null entry
	 * gives null, so applyPlacement does nothing.
	 */
	static int[] dataOffsets(ResourceEntry def) {
		 return def != null ? new int[]{0, def.getInt(3), def.getInt(4), def.getInt(5)} : null ;
	}

	/**
	 * Only these eight kinds have counters; updateCount ignores every other kind.
	 */
	static void resetKindCounts() {
		countKind0 = 0;
		countKind1 = 0;
		countKind2 = 0;
		countKind4 = 0;
		countKind8 = 0;
		countKind3 = 0;
		countKind5 = 0;
		countKind13 = 0;
	}

	private static void updateCount(int kind, int amount) {
		switch(kind) {
		case 0:
			countKind0 += amount;
			return;
		case 1:
			countKind1 += amount;
			return;
		case 2:
			countKind2 += amount;
			return;
		case 3:
			countKind3 += amount;
			return;
		case 4:
			countKind4 += amount;
			return;
		case 5:
			countKind5 += amount;
			break;
		case 8:
			countKind8 += amount;
			return;
		case 13:
			countKind13 += amount;
			return;
		default:
			break;
		}
	}

	/**
	 * Replaces the array, so every subtype count starts again at zero.
	 */
	static void resetCounts() {
		counts = new int[23];
		for(int i = 0; i < counts.length; i++) {
			counts[i] = 0;
		}

	}

	/**
	 * A negative subtype is not counted; any subtype of 23 or more would fall outside the array.
	 */
	private static void adjustCount(int index, int amount) {
		if(index > -1) {
			counts[index] += amount;
		}
	}

	/**
	 * Goes back to the kind default with load false, so the footprint tiles are marked again.
	 */
	private void restart() {
		changeState(10000, false);
	}

	/**
	 * activity is the requested state code, and load is true only when called from init for a
	 * layout placement.
	 */
	private void changeState(int activity, boolean load) {
		if(!load) {
			int i;
			// Marks the footprint with getCost's value at the tile under posX, posY; a cost of 0
			// marks nothing.
			if((i = getCost()) != 0) {
				int h = data.getInt(12);
				int w = data.getInt(13);
				Game.setTileFlags(Game.tileX(posX, posY), Game.tileY(posX, posY), w, h, i);
			}
		}
		// Any requested repair step, 11001 or 11002 included, restarts at 11000.
		if(isBusyState(activity)) {
			state = 11000;
			playEffect();
			refreshVisual(true);
		} else if(activity == 13000) {
			Game.beginBuild(this, false);
		} else if(activity == 13002) {
			Game.beginUpgrade(this);
		} else {
			// Code 10000 picks each kind's default start; any other code is passed to the kind's
			// start method as its state.
			switch(kind) {
			case 0:
				if(activity == 10000) {
					startIdle();
				} else {
					startKind0(activity);
				}
				break;
			case 1:
				if(activity == 10000) {
					startKind1Default();
				} else {
					startKind1(activity);
				}
				break;
			case 2:
				if(activity == 10000) {
					startKind2Default();
				} else {
					startKind2(activity);
				}
				break;
			case 3:
				if(activity == 10000) {
					startKind3Default();
				} else {
					startKind3(activity);
				}
				break;
			case 4:
				if(activity == 10000) {
					startKind4Default();
				} else {
					startKind4(activity);
				}
				break;
			case 5:
				if(activity == 10000) {
					startKind5Default();
				} else {
					startKind5(activity);
				}
				break;
			case 8:
				if(activity == 10000) {
					startKind8Default();
				} else {
					startKind8(activity);
				}
				break;
			case 13:
				if(activity == 10000) {
					startKind13Default();
				} else {
					startKind13(activity);
				}
				break;
			default:
				break;
			}
			flushSprite();
		}
		// A load leaves no marker showing, even if a start method just set one.
		if(load) {
			setOverlay(-1);
		}
	}

	/**
	 * Roads, rivers and fences are named in the entry, not by kind, so they are tested by name;
	 * the slot Game returns goes in params[0] so releaseResources can remove it.
	 */
	private void initGraphics() {
		switch(kind) {
		case 5:
			initKindFive();
			break;
		default:
			break;
		}
		if(data.matchesName("dirt_road")) {
			params[0] = Game.addRoad(this);
		} else if(data.matchesName("river_bed")) {
			params[0] = Game.addRiver(this);
		} else if(data.matchesAnyName(FENCE_NAMES)) {
			params[0] = Game.addFence(this);
		}
	}

	final boolean isVulnerable() {
		return isBusyState(state);
	}

	/**
	 * 11000, 11001 and 11002 count as busy; 11003 is the value advanceCounter treats as finished.
	 */
	private static boolean isBusyState(int code) {
		return code >= 11000 && code < 11003;
	}

	public final int getCost() {
		return costFor(data, subtype);
	}

	/**
	 * With feature 0 and event 0 both off, a dirt_road or subtype 14 or 15 gives 1 and anything
	 * else 2; otherwise costForSpecial decides.
	 */
	private static int costFor(ResourceEntry type, int subtype) {
		if(!Game.isFeatureOn(0) && !Game.isEventOn(0)) {
			if(type.matchesName("dirt_road") || subtype == 14 || subtype == 15) {
				return 1;
			} else {
				return 2;
			}
		}
		return costForSpecial(type, subtype);
	}

	/**
	 * Subtypes 14 to 16 give 0, dirt_road then overrides to 1, and subtype 13 adds bit 0x20, so a
	 * subtype 13 non-road gives 2 | 0x20 = 34.
	 */
	private static int costForSpecial(ResourceEntry type, int subtype) {
		int operation = 2;
		if(subtype == 14 || subtype == 15 || subtype == 16) {
			operation = 0;
		}
		if(type.matchesName("dirt_road")) {
			operation = 1;
		}
		if(subtype == 13) {
			operation |= 0x20;
		}
		return operation;
	}

	/**
	 * Checks run from map-wide to kind-specific: reachability, blocked tile, flag 16, state, then
	 * the kind's own rule; an unknown kind is never actionable.
	 */
	public final boolean isActionable() {
		if(!Game.isReachable(this)) {
			return false;
		}
		if(isBlockedTile()) {
			return false;
		}
		if(hasFlags(16)) {
			return false;
		}
		// State 12000 refuses every action; a build or upgrade refuses only while Game.gameMode is
		// 2.
		switch(state) {
		case 12000:
			return false;
		case 13000:
		case 13002:
			if(Game.gameMode == 2) {
				return false;
			}
			break;
		default:
			break;
		}
		boolean flag;
		switch(kind) {
		case 0:
			flag = canActKind0();
			break;
		case 1:
			flag = canActKind1();
			break;
		case 2:
			flag = canActKind2();
			break;
		case 3:
			flag = canActKind3();
			break;
		case 4:
			flag = canActKind4();
			break;
		case 5:
			flag = canInteractKindFive();
			break;
		case 8:
			flag = canActKind8();
			break;
		case 13:
			flag = canActKind13();
			break;
		default:
			flag = false;
			break;
		}
		return flag;
	}

	/**
	 * Asks with no action, so it returns -4 whenever some action is already aimed at the object.
	 */
	final int getActionForNoValue() {
		if(Game.isFrozen()) {
			return 0;
		} else {
			return chooseAction(null);
		}
	}

	/**
	 * Codes: -1 go ahead, -2 open the object menu, -3 nothing to do, -4 target held by another
	 * action; 0 or more are prompts or missing item ids handled by applyChoice. The first rule
	 * that matches wins.
	 */
	final int chooseAction(int action[]) {
		int operation;
		if(Game.gameMode == 9 && hasFlags(32)) {
			operation = 12;
		} else if(target != action) {
			operation = -4;
		} else if(isBuildingInProgress()) {
			operation = -1;
		} else if(state == 13001) {
			operation = -1;
		} else if(isVulnerable()) {
			// A kind 1 object under repair asks for 10 when stats[1] cannot cover column 26; for
			// example stats[1] 3 and column 26 at 5 give -2, so 10.
			if(kind == 1 && Game.stats[1] - data.getInt(26) < 0) {
				operation = 10;
			} else {
				operation = resourceAction();
			}
		} else {
			switch(kind) {
			case 0:
				operation = actionKindZero();
				break;
			case 1:
				operation = actionKind1();
				break;
			case 2:
				operation = actionKind2();
				break;
			case 3:
				operation = actionKind3();
				break;
			case 4:
				operation = actionKind4();
				break;
			case 5:
				operation = actionKind5(action);
				break;
			case 8:
				operation = actionKind8();
				break;
			case 13:
				operation = actionKind13();
				break;
			default:
				operation = -3;
				break;
			}
		}
		return operation;
	}

	/**
	 * A command about to start asks the object again; a removal (11), paid from the object's menu,
	 * has nothing for it to choose.
	 */
	final int findTargetFor(int action[]) {
		return action[1] == 11 ? -1 : chooseAction(action);
	}

	/**
	 * Mode 9 pays in item 7 and other modes in item 5. With one item 5 and a cost of 1 the result
	 * is -1; with none it is 5, the missing item. A cost of 0 passes whenever the count is not
	 * negative.
	 */
	private int resourceAction() {
		int operation;
		if(Game.gameMode == 9) {
			if(Game.itemCount(7) >= costMultiplier()) {
				operation = -1;
			} else {
				operation = 7;
			}
		} else if(Game.itemCount(5) >= costMultiplier()) {
			operation = -1;
		} else {
			operation = 5;
		}
		return operation;
	}

	/**
	 * Carries out the action that chooseAction approved; it must be set as target first, since the
	 * charge goes to target's owner.
	 */
	public final void onInit(int action[]) {
		updateBehavior(action);
	}

	/**
	 * Does the work for the current state, marks the object worked, then charges costMultiplier
	 * and clears target so later checks with no action succeed again.
	 */
	private void updateBehavior(int action[]) {
		if(isBuildingInProgress()) {
			switch(state) {
			case 13000:
				Game.finishBuild(this, false);
				break;
			case 13002:
				Game.finishUpgrade(this, false);
				break;
			default:
				break;
			}
			// Bit 1 of action[9] pays to finish the build early; otherwise the last helper, if
			// any, is updated.
			if((action[9] & 1) != 0) {
				Game.awardItem(1, -1, false);
			} else if(Game.lastHelper != null) {
				Game.updateHelper(Game.lastHelper, -2);
			}
			// After the build or upgrade ends, the kind's own resting state is set through
			// recover.
			recover();
		} else if(state == 13001) {
			restart();
		} else if(isVulnerable()) {
			// One repair step per action, plus the usual one-item pop-up; the third step reaches
			// 11003 and ends the repair.
			advanceCounter();
			int amount[][] = new int[1][2];
			if(Game.gameMode == 9) {
				amount[0][0] = 8;
			} else {
				amount[0][0] = 2;
			}
			amount[0][1] = 1;
			Actor.spawnGroup(this, amount, true);
		} else {
			switch(kind) {
			case 0:
				actKind0();
				break;
			case 1:
				actKind1();
				break;
			case 2:
				actKind2();
				break;
			case 3:
				handleKind3();
				break;
			case 4:
				actKind4();
				break;
			case 5:
				handleAction(action);
				break;
			case 8:
				actKind8();
				break;
			case 13:
				actKind13();
				break;
			default:
				break;
			}
		}
		markWorked();
		MapCharacter player;
		// The owner of the target pays: the player loses items 7 (mode 9) or 5, and any other
		// character loses actionsLeft.
		if((player = Game.ownerOf(target)) == Game.player) {
			if(Game.gameMode == 9) {
				Game.addItem(7, -costMultiplier());
			} else {
				Game.addItem(5, -costMultiplier());
			}
		} else {
			player.actionsLeft -= costMultiplier();
		}
		target = null;
	}

	private void markWorked() {
		// Worked objects get flag 32, which makes chooseAction return 12 in mode 9; subtypes 13
		// and 18, kind 3 and visitor_booth are not marked.
		if((Game.gameMode == 9 || Game.gameType != 1) && subtype != 13 && subtype != 18 && kind != 3 && !data.matchesName("visitor_booth")) {
			addFlags(32);
		}
	}

	/**
	 * Only kind 4 reacts, regrowing its frame and returning to state 0.
	 */
	public final void tickAnimation() {
		switch(kind) {
		case 0:
			return;
		case 1:
			return;
		case 2:
			return;
		case 4:
			harvestTree();
			break;
		default:
			break;
		}
	}

	/**
	 * Cost of a kind 0 or 1 action from costOf; for kind 1 at stage 2 with column 24 at 3 and
	 * column 25 at 1 it is 3 + 2 × 1 = 5, and other kinds give 0.
	 */
	private int costForKindBase() {
		int operation;
		switch(kind) {
		case 0:
			operation = costOf(23, 24);
			break;
		case 1:
			operation = costOf(24, 25);
			break;
		default:
			operation = 0;
			break;
		}
		return operation;
	}

	/**
	 * Column 19 for kinds 0, 1, 2 and 4; -1 for every other kind.
	 */
	public final int ticksRequired() {
		int operation;
		switch(kind) {
		case 0:
			operation = data.getInt(19);
			break;
		case 1:
			operation = data.getInt(19);
			break;
		case 2:
			operation = data.getInt(19);
			break;
		case 4:
			operation = data.getInt(19);
			break;
		default:
			operation = -1;
			break;
		}
		return operation;
	}

	/**
	 * amount is an item id and speed its quantity. When the player owns the target, drops appear
	 * as sprites. The reward is collected directly when someone else owns the target or the farm
	 * is not the player's own; a player visiting another farm gets both.
	 */
	private void deliver(int amount, int speed) {
		if(Game.ownerOf(target) == Game.player) {
			int drops[][] = new int[2][2];
			if(Game.gameMode == 9) {
				drops[0][0] = 8;
			} else {
				drops[0][0] = 2;
			}
			drops[0][1] = 1;
			// With no quantity the second drop row stays {0, 0}.
			if(speed > 0) {
				drops[1][0] = amount;
				drops[1][1] = speed;
			}
			Actor.spawnGroup(this, drops, true);
		}
		if(Game.ownerOf(target) != Game.player || !Game.isOwnFarm()) {
			Game.collectReward(amount, speed);
		}
	}

	public final void onEvent(int event) {
		sendEvent(event, 1);
	}

	/**
	 * Event 7 is dropped while a repair is under way; all other events pass to Game.fireEvent with
	 * the count.
	 */
	private void sendEvent(int event, int count) {
		switch(event) {
		case 7:
			if(isVulnerable()) {
				return;
			}
			break;
		default:
			break;
		}
		Game.fireEvent(event, data, this, count);
	}

	public final void sendSingleEvent(int event) {
		Game.fireEventOnce(event, data, this);
	}

	/**
	 * True during 13001 or in the state each kind waits in for collection; kinds 2, 3 and 5 only
	 * count 13001.
	 */
	public final boolean isWaiting() {
		if(state == 13001) {
			return true;
		}
		switch(kind) {
		case 0:
			if(state == 2) {
				return true;
			}
			return false;
		case 1:
			if(state == 3) {
				return true;
			}
			return false;
		case 4:
			if(state == 2) {
				return true;
			}
			return false;
		case 8:
			if(state == 3) {
				return true;
			}
			return false;
		case 13:
			if(state == 1) {
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	/**
	 * Returns true when the step finishes the repair: from 11002 the state becomes 11003, the kind
	 * announces it, and restart returns the object to its default state. Earlier steps fire
	 * trigger 12 and replay the effect.
	 */
	private boolean advanceCounter() {
		state++;
		refreshVisual(false);
		if(state >= 11003) {
			finishStage();
			flushSprite();
			restart();
			Game.trigger(14, this);
			return true;
		} else {
			Game.trigger(12, this);
			playEffect();
			return false;
		}
	}

	/**
	 * Waiting objects have items when column 18 is positive; at repair step 11000 any of string
	 * columns 0 to 2 counts.
	 */
	private boolean hasPendingItems() {
		if(isWaiting()) {
			if(data.getInt(18) > 0) {
				return true;
			} else {
				return false;
			}
		}
		if(state == 11000) {
			for(int i = 0; i < 3; i++) {
				if(data.getString(0 + i) != null) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Kinds 0, 1 and 8 show a label for the finished repair; others do nothing.
	 */
	private void finishStage() {
		switch(kind) {
		case 0:
			announceKind0Repair();
			return;
		case 1:
			announceKind1Repair();
			return;
		case 8:
			announceKind8Repair();
			break;
		default:
			break;
		}
	}

	/**
	 * Placement feedback runs first in modes 1 and 2; the rest happens only in play modes, and
	 * then not for a layout placement.
	 */
	final void update(int elapsed) {
		if((Game.gameMode == 2 || Game.gameMode == 1) && Game.selected == this) {
			int focus;
			// Adding bit 2 clears a stale 4 and adding 4 clears a stale 2, so only one placement
			// verdict stays set.
			addFlags(focus = stateBitsFor(true));
			if((focus & 2) != 0 && hasFlags(4)) {
				clearFlags(4);
			} else if((focus & 4) != 0 && hasFlags(2)) {
				clearFlags(2);
			}
		}
		if(hasOverlayPlacement()) {
			if(hasFlags(1)) {
				// A layout placement is frozen in play modes: no follower, timer, sprite or mode
				// update.
				return;
			}
			PathFollower follower;
			if(followerIndex > -1 && Game.followers[followerIndex] != null && (follower = Game.followers[followerIndex]).animIndex > -1) {
				Game.followers[followerIndex].advance(elapsed);
			}
			if(isBuildingInProgress()) {
				// While building, the timer moves only when offline or when Game.canAdvance
				// accepts the remaining time, so an online build can stall. When time is up, the
				// build or upgrade is finished here, with the expiry hook, unless the player's task
				// slot 6 already holds this handle: that work finishes it.
				long next = timeAfter(timer, elapsed);
				if(!Game.online || Game.canAdvance(deadline - timer)) {
					timer = next;
				}
				if(timer >= deadline) {
					if(Game.player.currentAction == null || Game.player.currentAction[6] != handle) {
						switch(state) {
						case 13000:
							Game.finishBuild(this, true);
							break;
						case 13002:
							Game.finishUpgrade(this, true);
							break;
						default:
							break;
						}
						onBuildTimerExpired();
					}
				}
				if(isTargeted()) {
					for(int s = 0; s < Actor.slots[slotIndex].length; s++) {
						if(Actor.slots[slotIndex] != null) {
							Actor.slots[slotIndex][s].advance(elapsed);
						}
					}

				}
				return;
			}
			// Kind timers run only on the player's own farm and never in state 12000.
			if(state != 12000 && Game.isOwnFarm()) {
				switch(kind) {
				case 0:
					tickKind0(elapsed);
					break;
				case 1:
					tickKind1(elapsed);
					break;
				case 2:
					tickKind2(elapsed);
					break;
				case 4:
					tickKind4(elapsed);
					break;
				case 5:
					updatePlot();
					break;
				case 8:
					tickKind8(elapsed);
					break;
				case 13:
					tickKind13();
					break;
				default:
					break;
				}
			}
			// Overlay flag 1 is cleared in play modes and set in the editing modes.
			if(overlay != null) {
				overlay.removeFlag(1);
			}
		} else
		if(overlay != null) {
			overlay.addFlag(1);
		}
		if(sprite != null) {
			sprite.advance(elapsed);
		}
		// A targeted object is forced into mode 2; once targeting ends, mode goes back to
		// startStateFor, except for kind 4, whose shake timer handles its own mode.
		if(isTargeted()) {
			for (int s = 0; s < Actor.slots[slotIndex].length; s++) {
				if(Actor.slots[slotIndex] != null) {
					Actor.slots[slotIndex][s].advance(elapsed);
				}
			}

			if(mode != 2) {
				setMode(2);
				return;
			}
		} else
		if(mode == 2 && kind != 4) {
			setMode(startStateFor());
		}
	}

	/**
	 * Adds multiplier percent to costOf, rounding half up; a cost of 10 with multiplier 15 gives
	 * 150, whose remainder 50 rounds up to 250, so 10 + 2 = 12.
	 */
	final int costWithRate(int base, int rateIndex) {
		if(Game.isHalted()) {
			return 0;
		} else {
			int value;
			int fraction;
			if((fraction = (value = costOf(base, rateIndex)) * multiplier) % 100 >= 50) {
				fraction += 100;
			}
			return value + fraction / 100;
		}
	}

	/**
	 * Base column plus stage times the rate column; base 4, rate 3 at stage 2 gives 10.
	 */
	final int costOf(int base, int rateIndex) {
		return data.getInt(base) + stage * data.getInt(rateIndex);
	}

	/**
	 * Same formula one stage ahead, for showing the next upgrade's value.
	 */
	final int costOfNext(int base, int rateIndex) {
		return data.getInt(base) + (stage + 1) * data.getInt(rateIndex);
	}

	/**
	 * Kind 0 reads columns 28 to 30 and kind 1 columns 27 to 29 by stage; kind 1 at stage 2 reads
	 * column 29. Stage 3 and all other kinds return Integer.MAX_VALUE, so they never advance.
	 */
	final int thresholdFor() {
		int index = -1;
		switch(kind) {
		case 0:
			index = 28;
			break;

		case 1:
			index = 27;
			break;

		default:
			break;
		}
		if(index >= 0 && stage != 3) {
			return data.getInt(index + stage);
		}
		return 0x7fffffff;
	}

	final int remainingFor() {
		return thresholdFor() - progress;
	}

	/**
	 * A frozen game never advances a stage.
	 */
	private boolean reachedThreshold() {
		if(Game.isFrozen()) {
			return false;
		} else {
			return progress >= thresholdFor();
		}
	}

	/**
	 * Advances at most one stage per call; with threshold 10, progress 8 plus 5 gives stage +1 and
	 * progress 3, and any larger surplus waits for the next call.
	 */
	final void addProgress(int amount) {
		progress += amount;
		if(reachedThreshold()) {
			advanceLevel();
		}
	}

	/**
	 * The threshold is read before stage++, so the surplus is taken from the stage just finished.
	 */
	private void advanceLevel() {
		progress -= thresholdFor();
		stage++;
		switch(kind) {
		case 0:
			onKind0LevelUp();
			break;
		default:
			break;
		}
		onEvent(30);
	}

	final boolean isFinalStage() {
		return stage == 3;
	}

	/**
	 * Only acts while deadline is still ahead. On the own farm it ends the wait now and spends one
	 * item 1. On a visited farm it cuts 1800000 ms from the deadline for one item 7 and shows one
	 * item-8 pop-up. Both fire event 2 and return true.
	 */
	public final boolean checkDeadline(boolean showReward) {
		if(deadline > currentTime()) {
			markWorked();
			if(Game.isOwnFarm()) {
				// Setting deadline to timer makes the kind's next tick see its time as reached.
				deadline = timer;
				Game.awardItem(1, -1, false);
				if(showReward) {
					Actor.createLabel(Game.player.posX + 25, Game.player.posY - 60, 14344, 1, 1, 0, 6, 0, -30, 3);
				}
			} else {
				deadline -= 1800000L;
				Game.addItem(7, -1);
				Actor.spawnGroup(this, new int[][] {{8, 1}}, true);
				onEvent(64);
			}
			onEvent(2);
			return true;
		}
		return false;
	}

	/**
	 * The frame is a base of 0, 3 or 6, chosen by column 13 (2, 3 or anything else), plus the busy
	 * step 0..2. Width 3 at state 11001 gives frame 4.
	 */
	private void playEffect() {
		if(Game.isHalted()) {
			return;
		}
		int width;
		int frame;
		if((width = data.getInt(13)) == 2) {
			frame = 0;
		} else
		if(width == 3) {
			frame = 3;
		} else {
			frame = 6;
		}
		place(7, frame + (state - 11000), -1, 0, true);
		flushSprite();
	}

	/**
	 * Frame 0, 1 or 2 by column 13 width 2, 3 or other, drawn from scene 100; width 3 gives frame
	 * 1.
	 */
	private void setDefaultFrame() {
		int width;
		int frameIndex;
		if((width = data.getInt(13)) == 2) {
			frameIndex = 0;
		} else
		if(width == 3) {
			frameIndex = 1;
		} else {
			frameIndex = 2;
		}
		sceneIndex = 100;
		setFrame(frameIndex);
	}

	/**
	 * Puts the entry's default scene, still frame or animation on the object; forScene also
	 * re-syncs the position.
	 */
	private void applyPlacement(boolean forScene) {
		int offsets[];
		if((offsets = dataOffsets(data)) != null) {
			place(offsets[1], offsets[2], offsets[3], 0, forScene);
		}
	}

	/**
	 * An animation takes priority over a still frame; with neither, frame and animation are both
	 * cleared.
	 */
	private void place(int scene, int still, int animation, int layer, boolean forScene) {
		sceneIndex = scene;
		if(animation > -1) {
			startAnimation(scene, animation, -1, true);
		} else
		if(still > -1) {
			setFrame(still);
		} else {
			setFrame(-1);
			setAnimation(-1, -1);
		}
		variant = layer;
		if(forScene) {
			syncPosition();
		}
	}

	/**
	 * Shared codes are stored directly with their side effects, while codes below 10000 go to the
	 * kind's state setter.
	 */
	public final void setStateCode(int code) {
		if(code >= 10000) {
			switch(code) {
			case 13000:
			case 13002:
				timer = currentTime();
				if(Game.online) {
					// A build runs 600000 ms online and 1800000 ms offline, counted from now.
					deadline = timeFromNow(600000L);
				} else {
					deadline = timeFromNow(1800000L);
				}
				break;
			case 13001:
			case 13003:
				setDefaultFrame();
				break;
			default:
				break;
			}
			state = code;
			refreshVisual(false);
			return;
		}
		// Kinds 3 and 5 have no setter here, so kind-local codes are ignored for them.
		switch(kind) {
		case 0:
			setTimerState(code);
			break;
		case 1:
			setKind1State(code);
			break;
		case 2:
			setKindTwoState(code);
			break;
		case 4:
			setKindFourState(code);
			break;
		case 8:
			setStateEight(code);
			break;
		case 13:
			setKind13State(code);
			break;
		default:
			break;
		}
	}

	/**
	 * Puts each timed kind back into its usual resting state after a build or upgrade; kind 0 and
	 * 4 use state 1, the others 0.
	 */
	public final void recover() {
		switch(kind) {
		case 0:
			setTimerState(1);
			break;
		case 1:
			setKind1State(0);
			break;
		case 2:
			setKindTwoState(0);
			break;
		case 4:
			setKindFourState(1);
			break;
		case 8:
			setStateEight(0);
			break;
		case 13:
			setKind13State(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Repair steps and finished builds show overlay frame 6, running builds hide it, and any other
	 * state lets the kind choose; force shows it even for a layout placement.
	 */
	private void refreshVisual(boolean force) {
		if(Game.isHalted()) {
			return;
		}
		switch(state) {
		default:
			if(isVulnerable()) {
				showOverlayDefault();
				break;
			}
			switch(kind) {
			case 0:
				scheduleKind0(force);
				break;
			case 1:
				scheduleKind1(force);
				break;
			case 2:
				scheduleKind2(force);
				break;
			case 4:
				scheduleKind4(force);
				break;
			case 8:
				scheduleKind8(force);
				break;
			case 13:
				scheduleKind13(force);
				break;
			default:
				break;
			}
			break;
		case 13000:
		case 13002:
			hideOverlayDefault();
			break;
		case 13001:
		case 13003:
			showOverlayDefault();
			break;
		}
	}

	// A negative frame removes the overlay animation.
	private void setOverlay(int frame) {
		// The marker is created only when something must be shown; hiding a marker that was never
		// made does nothing.
		if(overlay == null && frame > -1) {
			overlay = Actor.createMarker(65, 0, 0, this);
		}
		if(frame > -1) {
			if(overlay.handle < 0) {
				overlay.acquireHandle();
			}
			overlay.retargetBehind();
			overlay.setAnimation(frame, -1);
			// Text and value markers have no sprite to rewind.
			if(!overlay.isTextMarker() && !overlay.isValueMarker()) {
				overlay.sprite.rewind();
			}
		} else
		if(overlay == null) {
			return;
		} else {
			if(overlay.handle >= 0) {
				overlay.releaseHandle();
			}
			overlay.setAnimation(-1, -1);
		}
	}

	private void hideOverlayDefault() {
		setOverlay(-1);
	}

	private void showOverlayDefault() {
		setOverlay(6);
	}

	/**
	 * coord true draws to the tile grid and skips highlights, effect 12 and sprite placement.
	 */
	public final void applyEffects(boolean coord) {
		boolean greyscale;
		if(!coord && (Game.gameMode == 2 || Game.gameMode == 1) && Game.selected == this) {
			drawPlacementHighlight(hasFlags(2));
		}
		// Effect 12, valued 150, wraps only this object's drawing and is turned off again below.
		if((Game.selected == this && hasFlags(1) || Game.gameMode == 2 && Game.selected == this) && !coord)
		{
			greyscale = true;
			Game.enableEffect(12, false);
			Game.effects[12][1] = 150;
		} else {
			greyscale = false;
		}
		// Square arrangement is set before the kind draws and line arrangement after, both sized
		// by the footprint.
		if(isTargeted()) {
			arrangeSquare(data.getInt(13), data.getInt(12));
		}
		switch(kind) {
		case 0:
			drawKind0(coord, 0, 0);
			break;
		case 1:
			drawKind1(coord, 0, 0);
			break;
		case 2:
			drawKindTwo(coord, 0, 0);
			break;
		case 3:
			drawKind3(coord, 0, 0);
			break;
		case 4:
			drawKindFour(coord, 0, 0);
			break;
		case 5:
			drawPlot(coord, 0, 0);
			break;
		case 8:
			drawKindEight(coord, 0, 0);
			break;
		case 13:
			drawKind13(coord, 0, 0);
			break;
		default:
			break;
		}
		if(isTargeted()) {
			arrangeLine(data.getInt(13), data.getInt(12));
		}
		if(greyscale) {
			Game.disableEffect(12, false);
		}
		PathFollower follower;
		// The follower is moved to this object's anchor after drawing, so it follows the frame
		// just placed.
		if(Game.isFollowerValid(followerIndex)) {
			(follower = Game.followers[followerIndex]).anchorX = anchorX;
			follower.anchorY = anchorY;
			Game.followers[followerIndex].applyPosition();
		}
	}

	/**
	 * Without an active sprite, the scene image frame is drawn at posX, posY plus the offset; with
	 * one, only the sprite's anchor is moved, and only when not drawing to the tile grid.
	 */
	private void drawRaw(boolean coord, int offsetX, int offsetY) {
		if(Game.isFrozen()) {
			return;
		}
		if(Game.images[sceneIndex] != null) {
			Game.images[sceneIndex].setPalette(variant);
		}
		// Highlight mode wraps the draw in effect 13 with value 33.
		if(Game.highlightMode) {
			Game.enableEffect(13, false);
			Game.effects[13][1] = 33;
		}
		if(sprite == null || spriteIndex <= -1) {
			if(sceneIndex >= 0) {
				if(coord) {
					Actor.drawTile(Game.images[sceneIndex], frame, posX + offsetX, posY + offsetY, 0);
				} else {
					Actor.drawFrameAt(Game.images[sceneIndex], frame, posX + offsetX, posY + offsetY, 0);
				}
			}
		} else if(!coord) {
			sprite.anchorX = anchorX;
			sprite.anchorY = anchorY;
			sprite.applyPosition();
		}
		if(Game.highlightMode) {
			Game.disableEffect(13, false);
		}
	}

	/**
	 * Modes 3 and 14 give costForKindBase as text, mode 6 the repair step as a ratio of 3, and any
	 * other mode null.
	 */
	public final String describe(int mode) {
		switch(mode) {
		default:
			return null;
		case 3:
		case 14:
			return (new StringBuffer()).append("").append(costForKindBase()).toString();
		case 6:
			// Marker 6 also shows on a finished build (13001), where there is nothing to count.
			return isVulnerable() ? Game.formatRatio(state - 11000, 3) : null;
		}
	}

	/**
	 * Parameter 14 on kind 0 gives 46 minus the level, so level 2 gives 44; everything else gives
	 * -1.
	 */
	public final int queryValue(int param) {
		switch(param) {
		case 14:
			if(kind == 0) {
				return 46 - getLevel();
			}
			break;
		default:
			break;
		}
		return -1;
	}

	// Green outline when placement is allowed, red otherwise.
	private void drawPlacementHighlight(boolean valid) {
		int width = data.getInt(13);
		int height = data.getInt(12);
		// Kind 3 also gets a footprint drawn inset by 2 before the outline.
		if(kind == 3) {
			int colour;
			if(valid) {
				colour = 65280;
			} else {
				colour = 16711680;
			}
			Game.drawFootprint(posX, posY, width, height, 2, 2, colour);
		}
		int colour;
		if(valid) {
			colour = 65280;
		} else {
			colour = 16711680;
		}
		Game.drawOutline(posX, posY, width, height, 0, 0, 5, colour);
	}

	/**
	 * Only kind 8 has an id here, 12; other kinds get -1.
	 */
	public static int idFor(int kind) {
		int index;
		switch(kind) {
		case 8:
			index = 12;
			break;
		default:
			index = -1;
			break;
		}
		return index;
	}

	/**
	 * Build 13000 and upgrade 13002 have fixed icons, repair steps and 13001 share icon 7, and
	 * other states ask the kind.
	 */
	public final int getIconIndex() {
		if(Game.isFrozen()) {
			return 0;
		}
		switch(state) {
		default:
			if(isVulnerable()) {
				return 7;
			}
			if(state == 13001) {
				return 7;
			}
			switch(kind) {
			case 0:
				return iconKindZero();
			case 1:
				return iconKind1();
			case 2:
				return iconKindTwo();
			case 3:
				return iconKind3();
			case 4:
				return iconKindFour();
			case 5:
				return iconKindFive();
			case 8:
				return iconKindEight();
			case 13:
				return iconKind13();
			default:
				break;
			}
			break;
		case 13000:
			return 60;
		case 13002:
			return 87;
		}
		return 0;
	}

	public final int getCategory() {
		return categoryOf(subtype);
	}

	/**
	 * Subtypes 0 and 3 map to 11 and 1 to 28; any other gives -100.
	 */
	private static int categoryOf(int subtype) {
		int category;
		switch(subtype) {
		default:
			category = -100;
			break;
		case 0:
			category = 11;
			break;
		case 3:
			category = 11;
			break;
		case 1:
			category = 28;
			break;
		}
		return category;
	}

	/**
	 * Half of the larger footprint side times p; width 2, height 3 and p 10 give 3 × 10 >> 1 = 15.
	 */
	final int sizeScale(int p) {
		int w = data.getInt(13);
		int h = data.getInt(12);
		int dominant;
		dominant = h <= w ? w : h;
		int val = dominant * p >> 1;
		return val;
	}

	/**
	 * Mirrors construction. Tiles are freed only with freeTiles set; the overlay is detached; the
	 * object and its road, river or fence entry are removed; and both counters are lowered. Call
	 * it once per object.
	 */
	public final void releaseResources(boolean flush, boolean freeTiles) {
		if(flush) {
			flushSprite();
		}
		if(freeTiles) {
			int width;
			int height;
			height = data.getInt(12);
			width = data.getInt(13);
			// Cleared with getCost worked out now, so the same feature and event settings as at
			// placement give the same value back.
			Game.clearTileFlags(Game.tileX(posX, posY), Game.tileY(posX, posY), width, height, getCost());
		}
		setOverlay(-1);
		Game.removeObject(handle);
		if(data.matchesName("dirt_road")) {
			Game.removeRoad(params[0]);
		} else if(data.matchesName("river_bed")) {
			Game.removeRiver(params[0]);
		} else if(data.matchesAnyName(FENCE_NAMES)) {
			Game.removeFence(params[0]);
		}
		updateCount(kind, -1);
		adjustCount(subtype, -1);
	}

	/**
	 * A guidepost, or a kind 8 object idle in state 0, takes no time; everything else uses Game's
	 * duration for the command.
	 */
	public final int actionDuration(int commandKind) {
		if(Game.isHalted()) {
			return 0;
		}
		if(data.matchesName("guidepost") || kind == 8 && state == 0) {
			return 0;
		} else {
			return Game.actionDuration(commandKind);
		}
	}

	/**
	 * The number of items 5 or 7 an action costs: kind 3 and the free kind 5 objects cost 0, kind
	 * 8 costs 1 only when collecting in state 2, and all other kinds cost 1.
	 */
	private int costMultiplier() {
		int c;
		switch(kind) {
		case 3:
			c = 0;
			break;

		case 5:
			if(data.matchesName("guidepost") || data.matchesName("farm_plot") || data.matchesName("visitor_booth") || data.matchesName("mine_entrance")) {
				c = 0;
			} else {
				c = 1;
			}
			break;

		case 8:
			if(state == 2) {
				c = 1;
			} else {
				c = 0;
			}
			break;

		default:
			c = 1;
			break;
		}
		return c;
	}

	private boolean isBuildingInProgress() {
		switch(state) {
		default:
			return false;
		case 13000:
		case 13002:
			return true;
		}
	}

	/**
	 * Subtypes 0 and 1 fire trigger 19, 3 fires 20 and 17 fires 21.
	 */
	private void notifyKind() {
		switch(subtype) {
		default:
			break;

		case 0:
		case 1:
			Game.trigger(19, this);
			break;

		case 3:
			Game.trigger(20, this);
			break;

		case 17:
			Game.trigger(21, this);
			break;
		}
	}

	/**
	 * True when the footprint is not fully inside the map or Game.hasTileFlags reports water (4).
	 */
	public final boolean isBlockedTile() {
		int height;
		height = data.getInt(12);
		int width;
		width = data.getInt(13);
		return !(Game.isInsideMap(Game.tileX(posX, posY), Game.tileY(posX, posY), width, height) && !Game.hasTileFlags(Game.tileX(posX, posY), Game.tileY(posX, posY), width, height, 4));
	}

	/**
	 * Half-open overlap in tiles; an object at tile 5 with width 2 covers 5 and 6, so a rectangle
	 * starting at x 7 does not overlap it.
	 */
	final boolean overlapsRect(int x, int y, int width, int height) {
		int originX;
		int originY;
		int objWidth;
		int objHeight;
		originX = Game.tileX(posX, posY);
		originY = Game.tileY(posX, posY);
		objWidth = data.getInt(13);
		objHeight = data.getInt(12);
		return originX + objWidth > x && x + width > originX && originY + objHeight > y && y + height > originY;
	}

	final int kindBit() {
		return bitOf(subtype);
	}

	/**
	 * Java keeps only the low five bits of the shift count, so 32 gives 1 and -1 gives
	 * Integer.MIN_VALUE.
	 */
	static int bitOf(int value) {
		return 1 << value;
	}

	/**
	 * Clears the shared neighbour bits on both sides and redraws the neighbours, before the object
	 * goes.
	 */
	public final void unlinkFromNeighbors() {
		if(data.matchesName("dirt_road")) {
			linkRoad(false, true);
		} else if(data.matchesName("river_bed")) {
			linkRiver(false, true);
		} else if(data.matchesAnyName(FENCE_NAMES)) {
			linkFence(false, true);
		}
	}

	/**
	 * Joins this road, river or fence to its neighbours and redraws them. A kind 3 object
	 * refreshes crop multipliers around Game.lastX, lastY and then its own position, while a crop
	 * recounts its own.
	 */
	public final void onPlaced() {
		if(Game.isHalted()) {
			return;
		}
		if(data.matchesName("dirt_road")) {
			linkRoad(true, true);
		} else if(data.matchesName("river_bed")) {
			linkRiver(true, true);
		} else if(data.matchesAnyName(FENCE_NAMES)) {
			linkFence(true, true);
		}
		if(kind == 3) {
			refreshNeighborsAt(Game.lastX, Game.lastY);
			refreshFarmCount();
		} else if(isCropKind()) {
			refreshFarmCountSelf();
		}
		setMode(startStateFor());
	}

	/**
	 * Only available farm plots, river beds and dirt roads count.
	 */
	public final boolean isLinkable() {
		if(Game.isAvailable(data) && (data.matchesName("farm_plot") || data.matchesName("river_bed") || data.matchesName("dirt_road"))) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isCropKind() {
		boolean flag;
		switch(kind) {
		case 1:
			flag = true;
			break;
		default:
			flag = false;
			break;
		}
		return flag;
	}

	public final int countNearbyItems() {
		return countAt(posX, posY);
	}

	/**
	 * Sums column 19 over the objects neighborsAt finds with filter 4194368; crops use the sum as
	 * their percent multiplier.
	 */
	private int countAt(int x, int y) {
		GameObject result[] = neighborsAt(x, y, 4194368);
		int sum = 0;
		for(int i = 0; result != null && i < result.length; i++) {
			sum += result[i].data.getInt(19);
		}

		return sum;
	}

	private void refreshFarmCountSelf() {
		multiplier = countNearbyItems();
	}

	/**
	 * Subtype 12 allows only dirt_road, subtypes 13 to 18 never, and all others do.
	 */
	public final boolean isRoadable() {
		boolean flag;
		switch(subtype) {
		default:
			flag = true;
			break;

		case 12:
			flag = data.matchesName("dirt_road");
			break;

		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			flag = false;
			break;
		}
		return flag;
	}

	/**
	 * Called when a build timer expires in update; kind 0 withdraws its bonus and kinds 1 and 8
	 * give back what they took.
	 */
	public final void onBuildTimerExpired() {
		switch(kind) {
		case 0:
			removeKind0Bonus();
			return;
		case 1:
			restoreKind1Bonus();
			return;
		case 8:
			restoreKind8Bonus();
			break;
		default:
			break;
		}
	}

	/**
	 * True only on the own farm, outside a repair, in a play mode and not frozen.
	 */
	private boolean canInteract() {
		boolean flag;
		if(Game.isOwnFarm() && isUnderway()) {
			flag = true;
		} else {
			flag = false;
		}
		return flag;
	}

	private boolean isUnderway() {
		if(Game.isFrozen()) {
			return false;
		} else {
			return !isVulnerable() && hasOverlayPlacement();
		}
	}

	/**
	 * Markers show and the kinds' timers run in the play modes; the placement and edit modes (1,
	 * 2 and 3) hold them.
	 */
	private boolean hasOverlayPlacement() {
		return Game.gameMode != 1 && Game.gameMode != 2 && Game.gameMode != 3;
	}

	public final void onActivate() {}

	/**
	 * Handles a tap, trying each case in order and taking the first that fits; only a blocked
	 * footprint skips notifyKind at the end.
	 */
	public final void tick() {
		if(isBlockedTile()) {
			Game.showBlocked(data.getInt(2));
			return;
		}
		// Builds and waiting items open their menus only when no action is aimed at the object.
		if(isBuildingInProgress() && target == null) {
			Game.selected = this;
			Game.openMenu(7);
		} else
		if(hasPendingItems() && target == null) {
			Game.selected = this;
			Game.openMenu(11);
		} else
		if(data.matchesName("farm_plot") && state == 0 && Game.gameMode == 0) {
			Game.selected = this;
			Game.openShop(true, 1, 1);
		} else
		if((kind == 2 || subtype == 2) && Game.isOwnFarm() && Game.used[3] + data.getInt(20) > Game.capacity[3]) {
			Game.setShortfall(0, -(Game.capacity[3] - Game.used[3] - data.getInt(20)));
			Game.setScreenState(2);
			Game.showPopup(19);
		} else
		if(kind == 1 && Game.stats[1] < 0 && Game.isOwnFarm()) {
			Game.setShortfall(1, -Game.stats[1]);
			Game.setScreenState(2);
			Game.showPopup(19);
		} else
		if(data.matchesName("guidepost") && Game.isReachable(this)) {
			Game.trigger(3, this);
			enterGuidepost();
		} else {
			int action;
			// -2 opens menu 6 at home or speeds up the wait on a visited farm, -1 sends the player
			// walking here, and other codes go to applyChoice.
			switch(action = getActionForNoValue()) {
			case -2:
				if(Game.isOwnFarm()) {
					Game.selected = this;
					Game.openMenu(6);
				} else
				{
					checkDeadline(true);
				}
				break;
			case -1:
				Game.player.assignPathWithFlag(this, 0);
				break;
			default:
				applyChoice(action);
				break;
			}
		}
		notifyKind();
	}

	/**
	 * Codes 0, 3 and 5 report that resource missing (popup 18), 1 shows popup 15, and 2, 4, 7, 10,
	 * 11 and 12 open purchase dialog 17 with the matching purchase type; other codes do nothing.
	 */
	public static void applyChoice(int action) {
		boolean flag = false;
		switch(action) {
		case 0:
			Game.setMissingResource(0);
			Game.setScreenState(2);
			Game.showPopup(18);
			break;
		case 1:
			Game.setScreenState(2);
			Game.showPopup(15);
			break;
		case 2:
			flag = true;
			Game.purchaseType = 3;
			break;
		case 3:
			Game.setMissingResource(3);
			Game.setScreenState(2);
			Game.showPopup(18);
			break;
		case 4:
			flag = true;
			Game.purchaseType = 1;
			break;
		case 5:
			Game.setMissingResource(5);
			Game.setScreenState(2);
			Game.showPopup(18);
			break;
		case 7:
			flag = true;
			Game.purchaseType = 0;
			break;
		case 10:
			flag = true;
			Game.purchaseType = 2;
			break;
		case 11:
			flag = true;
			Game.purchaseType = 4;
			break;
		case 12:
			flag = true;
			Game.purchaseType = 5;
			break;
		default:
			break;
		}
		if(flag) {
			Game.openDialog(17, false);
		}
	}

	/**
	 * Now, as Game reports it with no offset.
	 */
	private static long currentTime() {
		return timeFromNow(0L);
	}

	private static long timeFromNow(long offset) {
		return Game.timeAfter(offset);
	}

	/**
	 * The result comes from Game.currentTime() alone; value and elapsed do not enter it, so timers
	 * track the clock, not the sum of frame times.
	 */
	private static long timeAfter(long value, int elapsed) {
		return Game.currentTime();
	}

	/**
	 * 0 when column 14 is 0, else 1.
	 */
	static int kindCode(GameObject obj) {
		if(obj.data.getInt(14) == 0) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Kind 0 starts in state 1, waiting for the player's action.
	 */
	private void startIdle() {
		startKind0(1);
	}

	/**
	 * The bonus is added once per object, guarded by flag 8, and only for a real placement in a
	 * play mode outside a repair. params becomes {level, pending repayments}, with the level
	 * starting at 0 for owner 311 and 1 otherwise.
	 */
	private void startKind0(int operation) {
		timer = 0L;
		applyPlacement(true);
		setTimerState(operation);
		if(!hasFlags(1) && !isVulnerable() && hasOverlayPlacement() && !hasFlags(8)) {
			addKind0Bonus();
			addFlags(8);
		}
		params = (new int[] {
			owner != 311 ? 1 : 0, 0
		});
	}

	/**
	 * States: 0 rests for column 25 minutes, 1 waits an hour, and 2 and 3 are passing states;
	 * timer and deadline start at now.
	 */
	final void setTimerState(int operation) {
		deadline = currentTime();
		timer = currentTime();
		switch(operation) {
		case 0:
			deadline = timeFromNow((long)(data.getInt(25) * 60000));
			break;
		case 1:
			deadline = timeFromNow(3600000L);
			break;
		default:
			break;
		}
		state = operation;
		scheduleKind0(false);
	}

	/**
	 * State 0 turns into 1 when its rest ends; each full hour spent in state 1 costs a level and
	 * starts another hour.
	 */
	private void tickKind0(int elapsed) {
		timer = timeAfter(timer, elapsed);
		switch(state) {
		case 0:
			if(timer >= deadline) {
				setTimerState(1);
			}
			break;
		case 1:
			if(timer >= deadline) {
				addLevel(-1);
				setTimerState(1);
			}
			break;
		default:
			break;
		}
		// An object that was a layout placement, or under repair, at start gets its bonus once it
		// is underway.
		if(isUnderway() && !hasFlags(8)) {
			addKind0Bonus();
			addFlags(8);
		}
	}

	private static boolean canActKind0() {
		return true;
	}

	/**
	 * Acting in state 1 goes through state 3 to collection; state 2 goes back to 1.
	 */
	private void actKind0() {
		switch(state) {
		case 1:
			setTimerState(3);
			break;
		default:
			break;
		}
		resolveKind0();
	}

	private void resolveKind0() {
		switch(state) {
		case 2:
			restartKind0();
			break;
		case 3:
			collectKind0();
			return;
		default:
			break;
		}
	}

	/**
	 * At home the level rises and column 22's item is spent at costOf(23, 24); the column 19 item
	 * is then delivered at costOf(20, 21), and the rest state 0 begins.
	 */
	private void collectKind0() {
		Game.trigger(15, this);
		if(Game.isOwnFarm()) {
			addLevel(1);
			Game.addItem(data.getInt(22), -costOf(23, 24));
		}
		deliver(data.getInt(19), costOf(20, 21));
		setTimerState(0);
	}

	/**
	 * Marker frames: 13 while resting on a visited farm, 14 at home or 0 away while waiting, 5 in
	 * state 2, none otherwise.
	 */
	private void scheduleKind0(boolean force) {
		if(!force && hasFlags(1)) {
			return;
		}
		int overlayFrame = -1;
		switch(state) {
		case 0:
			if(!Game.isOwnFarm()) {
				overlayFrame = 13;
			}
			break;
		case 1:
			overlayFrame = Game.isOwnFarm() ? 14 : 0;
			break;
		case 2:
			overlayFrame = 5;
			break;
		default:
			break;
		}
		setOverlay(overlayFrame);
	}

	private void drawKind0(boolean coord, int offsetX, int offsetY) {
		drawRaw(coord, offsetX, offsetY);
	}

	private int iconKindZero() {
		switch(state) {
		case 1:
			return 9;
		case 2:
			return 56;
		default:
			return 0;
		}
	}

	/**
	 * Resting gives 7 when the repair currency is short, else -2; waiting offline at home asks for
	 * the column 22 item if too few are held, else the usual currency check; state 2 goes ahead.
	 */
	private int actionKindZero() {
		switch(state) {
		case 0:
			if(resourceAction() == 7) {
				return 7;
			}
			break;
		case 1:
			if(!Game.online && Game.isOwnFarm() && Game.itemCount(data.getInt(22)) < costOf(23, 24)) {
				return data.getInt(22);
			}
			return resourceAction();
		case 2:
			return -1;
		default:
			break;
		}
		return -2;
	}

	/**
	 * Other kinds report level 0, as params[0] means something else for them.
	 */
	public final int getLevel() {
		if(kind != 0) {
			return 0;
		}
		return params[0];
	}

	/**
	 * The level moves by amount and is clamped to 0 to 4. Rising to 4 from below fires event 84
	 * and, if the bonus was withdrawn and nothing is owed, restores it. Falling from 4 or above
	 * fires event 83 with count -1.
	 */
	final void addLevel(int amount) {
		if(Game.isHalted()) {
			return;
		}
		params[0] += amount;
		if(amount > 0) {
			if(params[0] >= 4 && params[0] - amount < 4) {
				onEvent(84);
				if(hasFlags(256) && params[1] == 0) {
					addKind0Bonus();
					clearFlags(256);
				}
			}
		} else if(amount < 0) {
			if(params[0] < 4 && params[0] - amount >= 4) {
				sendEvent(83, -1);
			}
			ResourceEntry visitorEntry;
			// At level 1 or less with no visitor, a roll below THRESHOLDS at that level, 15 at
			// level 0 or 7 at level 1, brings an idle or new visitor with a random dialogue entry.
			if(params[0] <= 1 && visitor == null && Game.randomRange(0, 100) < THRESHOLDS[0 > getLevel() ? 0 : getLevel()] && (visitorEntry = Game.pickEntry(Game.visitorTypes)) != null) {
				visitor = Game.findIdleVisitor();
				if(visitor == null) {
					visitor = Game.spawnVisitor();
				}
				if(visitor != null) {
					visitor.setDialogue(visitorEntry, this);
				}
			}
		}
		// clamp the level to 0..4
		params[0] = 0 > (params[0] < 4 ? params[0] : 4) ? 0 : params[0] < 4 ? params[0] : 4;
	}

	/**
	 * Withdraws the bonus, marks it with flag 256 and, if a stage was gained, takes it back and
	 * records it in params[1] to be earned again.
	 */
	final void onVisitorLeft() {
		visitor = null;
		removeKind0Bonus();
		addFlags(256);
		if(stage > 0) {
			stage--;
			params[1]++;
		}
	}

	private void restartKind0() {
		setTimerState(1);
	}

	/**
	 * Adds col 26 + stage × col 27 to stats 0 and 1; when stats[1] passes Game's threshold a
	 * visitor is spawned and stats refreshed.
	 */
	private void addKind0Bonus() {
		int bonus = costOf(26, 27);
		Game.addStat(0, bonus);
		Game.addStat(1, bonus);
		if(Game.checkThreshold(Game.stats[1])) {
			Game.spawnVisitor();
			Game.refreshStats();
		}
	}

	/**
	 * Takes back exactly what addKind0Bonus gave at the current stage and shows it as a label.
	 */
	private void removeKind0Bonus() {
		if(Game.isFrozen()) {
			return;
		}
		int bonus = costOf(26, 27);
		Game.addStat(0, -bonus);
		Game.addStat(1, -bonus);
		Actor.createLabel(posX, posY + 10, 14351, bonus, 1, 0, 3, 0, -30, 3);
	}

	/**
	 * While stages are owed, a level-up only repays one; the last repayment restores the full
	 * bonus and clears flag 256. With nothing owed, each level-up adds column 27 to stats 0 and 1.
	 */
	private void onKind0LevelUp() {
		if(params[1] > 0) {
			params[1]--;
			if(params[1] == 0) {
				addKind0Bonus();
				clearFlags(256);
				return;
			}
		} else {
			int amount = data.getInt(27);
			Game.addStat(0, amount);
			Game.addStat(1, amount);
		}
	}

	private void announceKind0Repair() {
		if(Game.isFrozen()) {
			return;
		}
		Game.statsChanged = true;
		int bonus = costOf(26, 27);
		Actor.createLabel(posX, posY + 10, 14350, bonus, 1, 0, 3, 0, -30, 3);
	}

	/**
	 * Kind 1 starts ready to collect, in state 2.
	 */
	private void startKind1Default() {
		startKind1(2);
	}

	/**
	 * Takes column 26 from stats[1] once per object, guarded by flag 8, and counts nearby objects
	 * for its multiplier.
	 */
	private void startKind1(int operation) {
		if(Game.isHalted()) {
			return;
		}
		timer = 0L;
		applyPlacement(true);
		setKind1State(operation);
		if(!hasFlags(1) && !isVulnerable() && hasOverlayPlacement() && !hasFlags(8)) {
			deductHealth();
			addFlags(8);
		}
		refreshFarmCountSelf();
	}

	/**
	 * States: 0 empty, 1 growing for column 22 minutes, 2 ready, 3 to reset, 4 planting and 5
	 * harvesting.
	 */
	private void setKind1State(int operation) {
		deadline = currentTime();
		timer = currentTime();
		switch(operation) {
		case 1:
			deadline = timeFromNow((long)(data.getInt(22) * 60000));
			break;
		default:
			break;
		}
		state = operation;
		scheduleKind1(false);
	}

	/**
	 * The growing timer is only refreshed while Game.isDaytime() is true.
	 */
	private void tickKind1(int elapsed) {
		if(Game.isDaytime()) {
			timer = timeAfter(timer, elapsed);
		}
		switch(state) {
		case 1:
			if(timer >= deadline) {
				setKind1State(2);
			}
			break;
		default:
			break;
		}
		if(isUnderway() && !hasFlags(8)) {
			deductHealth();
			addFlags(8);
		}
	}

	private static boolean canActKind1() {
		return true;
	}

	/**
	 * Empty goes through 4 to planting and ready goes through 5 to harvesting; state 3 resets to
	 * empty.
	 */
	private void actKind1() {
		switch(state) {
		case 0:
			setKind1State(4);
			break;
		case 2:
			setKind1State(5);
			break;
		default:
			break;
		}
		resolveKind1();
	}

	private void resolveKind1() {
		switch(state) {
		case 3:
			resetKind1();
			break;
		case 4:
			plantSeed();
			return;
		case 5:
			harvestCrop();
			return;
		default:
			break;
		}
	}

	/**
	 * Growing starts before the seed is paid, costOf(24, 25) of column 23's item, with one
	 * currency pop-up.
	 */
	private void plantSeed() {
		setKind1State(1);
		Game.trigger(15, this);
		int cost = costOf(24, 25);
		Game.addItem(data.getInt(23), -cost);
		int amount[][] = new int[1][2];
		if(Game.gameMode == 9) {
			amount[0][0] = 8;
		} else {
			amount[0][0] = 2;
		}
		amount[0][1] = 1;
		Actor.spawnGroup(this, amount, true);
	}

	/**
	 * Delivers column 19's item in the quantity given by costWithRate(20, 21), so nearby objects
	 * raise the yield; then the object is empty again.
	 */
	private void harvestCrop() {
		deliver(data.getInt(19), costWithRate(20, 21));
		Game.trigger(17, this);
		setKind1State(0);
	}

	/**
	 * Marker frames: 3 when empty and online or at home, 13 while growing on a visited farm, 0
	 * when ready, 5 in state 3.
	 */
	private void scheduleKind1(boolean force) {
		if(!force && hasFlags(1)) {
			return;
		}
		int overlayFrame = -1;
		switch(state) {
		case 0:
			if(Game.online || Game.isOwnFarm()) {
				overlayFrame = 3;
			}
			break;

		case 1:
			if(!Game.isOwnFarm()) {
				overlayFrame = 13;
			}
			break;

		case 2:
			overlayFrame = 0;
			break;

		case 3:
			overlayFrame = 5;
			break;

		default:
			break;
		}
		setOverlay(overlayFrame);
	}

	private void drawKind1(boolean coord, int offsetX, int offsetY) {
		drawRaw(coord, offsetX, offsetY);
	}

	private int iconKind1() {
		switch(state) {
		case 0:
			return 9;
		case 2:
			return 8;
		case 3:
			return 56;
		default:
			return 0;
		}
	}

	/**
	 * Empty in offline mode 9 does nothing, lacks seed gives the seed item id, otherwise go ahead;
	 * growing asks only for missing currency 7, else -2; ready checks the currency.
	 */
	private int actionKind1() {
		switch(state) {
		case 0:
			if(!Game.online && Game.gameMode == 9) {
				return -3;
			}
			if(Game.itemCount(data.getInt(23)) < costOf(24, 25)) {
				return data.getInt(23);
			} else {
				return -1;
			}
		case 1:
			if(resourceAction() == 7) {
				return 7;
			}
			break;
		case 2:
			return resourceAction();
		case 3:
			return -1;
		default:
			break;
		}
		return -2;
	}

	private void resetKind1() {
		setKind1State(0);
	}

	private void deductHealth() {
		Game.addStat(1, -data.getInt(26));
	}

	/**
	 * Gives back column 26 to stats[1], the amount deductHealth took, with a label.
	 */
	private void restoreKind1Bonus() {
		int amount = data.getInt(26);
		Game.addStat(1, amount);
		Actor.createLabel(posX, posY + 10, 14352, amount, 1, 0, 3, 0, -30, 3);
	}

	/**
	 * Unlike kind 0, this clears Game.statsChanged.
	 */
	private void announceKind1Repair() {
		Game.statsChanged = false;
		int amount = data.getInt(26);
		Actor.createLabel(posX, posY + 10, 14353, amount, 1, 0, 3, 0, -30, 3);
	}

	private void startKind3Default() {
		startKind3(0);
	}

	/**
	 * Kind 3 stores the state and recounts crop multipliers in its area.
	 */
	private void startKind3(int state) {
		applyPlacement(true);
		this.state = state;
		refreshFarmCount();
	}

	private void drawKind3(boolean coord, int offsetX, int offsetY) {
		if(Game.isFrozen()) {
			return;
		}
		drawRaw(coord, offsetX, offsetY);
	}

	private static boolean canActKind3() {
		return true;
	}

	/**
	 * Looks two tiles beyond the footprint on each side; a 2 by 2 object at tile (10, 10) searches
	 * from (8, 8) over 6 by 6. Returns null when nothing matches, else a trimmed array.
	 */
	private GameObject[] neighborsAt(int initX, int initY, int filter) {
		int x = Game.tileX(initX, initY) - 2;
		int y = Game.tileY(initX, initY) - 2;
		int w = data.getInt(13) + 4;
		int h = data.getInt(12) + 4;
		GameObject buffer[] = new GameObject[w * h];
		int count;
		if((count = Game.collectObjects(x, y, w, h, filter, buffer)) <= 0) {
			return null;
		}
		GameObject result[] = new GameObject[count];
		System.arraycopy(buffer, 0, result, 0, count);
		return result;
	}

	private void refreshFarmCount() {
		refreshNeighborsAt(posX, posY);
	}

	/**
	 * Only crop kinds recount their multiplier; others found by filter 8 are left alone.
	 */
	private void refreshNeighborsAt(int initX, int initY) {
		GameObject all[] = neighborsAt(initX, initY, 8);
		for(int i = 0; all != null && i < all.length; i++) {
			if(all[i].isCropKind()) {
				all[i].refreshFarmCountSelf();
			}
		}
	}

	/**
	 * Only message boards and gravestones can be acted on.
	 */
	private int actionKind3() {
		if(!data.matchesName("message_board") && !data.matchesName("gravestone")) {
			return -3;
		}
		return -1;
	}

	private int iconKind3() {
		if(data.matchesName("message_board")) {
			return 85;
		}
		return !data.matchesName("gravestone") ? 0 : 86;
	}

	/**
	 * A gravestone opens only after setParams has filled params.
	 */
	private void handleKind3() {
		if(data.matchesName("message_board")) {
			Game.setScreenState(2);
			Game.showPopup(25);
			return;
		} else
		if(data.matchesName("gravestone") && params != null) {
			openGravestone();
		}
	}

	private void openGravestone() {
		Game.selected = this;
		Game.setScreenState(2);
		Game.showPopup(30);
	}

	/**
	 * Creates the four-slot array on first use; later calls overwrite all four values.
	 */
	public final void setParams(int x, int y, int extra, int value) {
		if(params == null) {
			params = new int[4];
		}
		params[0] = x;
		params[1] = y;
		params[2] = extra;
		setParam3(value);
	}

	public final void setParam3(int value) {
		params[3] = value;
	}

	public final int getParamZero() {
		return params[0];
	}

	/**
	 * params[1] counts days; 3 gives 86400000 × 3 = 259200000 ms.
	 */
	public final long getDurationMillis() {
		if(Game.isHalted()) {
			return 0L;
		}
		return 86400000L * params[1];
	}

	public final int getParamTwo() {
		return params[2];
	}

	public final int getParamThree() {
		if(Game.isHalted()) {
			return 0;
		} else {
			return params[3];
		}
	}

	private void startKind2Default() {
		startKind2(0);
	}

	private void startKind2(int state) {
		applyPlacement(true);
		setKindTwoState(state);
	}

	/**
	 * Frames count from column 4, written B: state 0 shows B - 2 and lasts column 21 minutes,
	 * state 1 shows B and lasts column 22 minutes, state 2 shows B + 1.
	 */
	private void setKindTwoState(int state) {
		timer = currentTime();
		deadline = currentTime();
		switch(state) {
		case 0: {
			deadline = timeFromNow((long)(data.getInt(21) * 60000));
			int aint[] = dataOffsets(data);
			sceneIndex = aint[1];
			setFrame(aint[2] - 2);
			flushSprite();
			break;
		}
		case 1: {
			deadline = timeFromNow((long)(data.getInt(22) * 60000));
			int aint[] = dataOffsets(data);
			sceneIndex = aint[1];
			setFrame(aint[2]);
			flushSprite();
			break;
		}
		case 2: {
			int aint[] = dataOffsets(data);
			sceneIndex = aint[1];
			setFrame(aint[2] + 1);
			flushSprite();
			break;
		}
		default:
			break;
		}
		this.state = state;
		scheduleKind2(false);
	}

	private void tickKind2(int elapsed) {
		switch(state) {
		case 0: {
			timer = timeAfter(timer, elapsed);
			if(timer >= deadline) {
				setKindTwoState(1);
				return;
			}
			int offsets[];
			int baseFrame = (offsets = dataOffsets(data))[2] - 2;
			// pick the growth frame from the elapsed half of the growing time, which ends at deadline
			int step = 1;
			while(step >= 0) {
				// With a growing time D of 600000 ms, 400000 ms elapsed is more than D / 2, so
				// frame B - 1; 100000 ms gives B - 2. At 0 ms no frame matches and B - 2 stays.
				if(timer - deadline + data.getInt(21) * 60000L <= step * data.getInt(21) * 60000L / 2L) {
					step--;
					continue;
				}
				if(frame != baseFrame + step) {
					setFrame(baseFrame + step);
					flushSprite();
					return;
				}
				break;
			}
			return;
		}
		case 1:
			timer = timeAfter(timer, elapsed);
			if(timer >= deadline) {
				// toggleCrop sets plot stage 2 on this object first; setKindTwoState(2) then
				// overwrites its scene, frame and state.
				toggleCrop(true);
				setKindTwoState(2);
			}
			break;
		default:
			break;
		}
	}

	private static boolean canActKind2() {
		if(Game.gameMode == 4) {
			return false;
		}
		return true;
	}

	/**
	 * Collecting in state 1 delivers columns 19 and 20; state 2 drops column 8's item in column
	 * 9's quantity. Both free the plot through farmer and remove this object but leave the tiles
	 * marked; farmer must be set.
	 */
	private void actKind2() {
		switch(state) {
		case 1:
			deliver(data.getInt(19), data.getInt(20));
			farmer.setPlotStage(0);
			farmer = null;
			releaseResources(true, false);
			Game.trigger(16, this);
			return;
		case 2:
			Actor.spawnGroup(this, new int[][] {{data.getInt(8), data.getInt(9)}}, true);
			farmer.setPlotStage(0);
			farmer = null;
			releaseResources(true, false);
			break;
		default:
			break;
		}
	}

	private void scheduleKind2(boolean force) {
		if(!force && hasFlags(1)) {
			return;
		}
		int overlayFrame = -1;
		switch(state) {
		case 0:
			if(!Game.isOwnFarm()) {
				overlayFrame = 13;
			}
			break;

		case 1:
			overlayFrame = 2;
			break;
		default:
			break;
		}
		setOverlay(overlayFrame);
	}

	private void drawKindTwo(boolean coord, int offsetX, int offsetY) {
		if(Game.isHalted()) {
			return;
		}
		drawRaw(coord, offsetX, offsetY);
	}

	private int iconKindTwo() {
		switch(state) {
		case 1:
			return 6;
		case 2:
			return 6;
		default:
			return 0;
		}
	}

	/**
	 * State 0 asks only for missing currency 7, else opens the menu; other states check the
	 * currency.
	 */
	private int actionKind2() {
		switch(state) {
		case 0:
			if(resourceAction() == 7) {
				return 7;
			}
			return -2;
		default:
			return resourceAction();
		}
	}

	private void startKind4Default() {
		startKind4(1);
	}

	/**
	 * params becomes {chops left, chops at start, shake time}. Subtype 13 takes its start count
	 * from the pine_tree entry, the others from their own column 21.
	 */
	private void startKind4(int state) {
		applyPlacement(true);
		params = new int[3];
		params[0] = data.getInt(21);
		if(subtype == 13) {
			ResourceEntry def;
			def = Game.entryNamed(4, "pine_tree");
			params[1] = def.getInt(21);
		} else {
			params[1] = data.getInt(21);
		}
		params[2] = 0;
		setKindFourState(state);
	}

	/**
	 * State 1 waits column 22 minutes, 0 is ready, and 3 removes the object and frees its tiles.
	 */
	private void setKindFourState(int state) {
		deadline = currentTime();
		timer = currentTime();
		switch(state) {
		case 1:
			deadline = timeFromNow((long)(data.getInt(22) * 60000));
			break;
		case 3:
			releaseResources(true, true);
			break;
		default:
			break;
		}
		this.state = state;
		scheduleKind4(false);
	}

	/**
	 * The shake time counts down in ms; mode 2 holds while it is positive, then startStateFor's
	 * mode returns.
	 */
	private void tickKind4(int elapsed) {
		switch(state) {
		case 1:
			timer = timeAfter(timer, elapsed);
			if(timer >= deadline) {
				setKindFourState(0);
			}
			break;
		default:
			break;
		}
		if(params[2] > 0) {
			params[2] -= elapsed;
			if(params[2] > 0 && mode != 2) {
				setMode(2);
				return;
			}
			if(params[2] <= 0) {
				int c = startStateFor();
				if(mode != c) {
					setMode(c);
				}
			}
		}
	}

	private static boolean canActKind4() {
		return true;
	}

	/**
	 * Starts a 3500 ms shake; subtype 13 also picks its animation by chops left.
	 */
	final void resetKindFourTimer() {
		params[2] = 3500;
		switch(subtype) {
		case 13:
			updateWaterLevel();
			break;
		default:
			break;
		}
		setMode(2);
	}

	/**
	 * Column 21 at -1 means chops never run out. A subtype 13 tree with 5 chops goes 5 to 4 and
	 * waits; at 3 shrinkTree swaps it for a small_pine_tree; at 0 it becomes a stump. Otherwise
	 * column 22 above 0 gives a wait, else it is ready at once.
	 */
	private void actKind4() {
		if(data.getInt(21) != -1) {
			params[0]--;
		}
		deliver(data.getInt(19), data.getInt(20));
		if(params[0] == 0) {
			setKindFourState(3);
			if(subtype == 13) {
				ResourceEntry def = Game.entryNamed(4, "stump");
				createFromData(owner, posX, posY, def, 1, false, false);
			}
		} else {
			switch(subtype) {
			case 13:
				shrinkTree();
				break;
			default:
				break;
			}
			if(state == 3) {
				// shrinkTree released this tree for a small pine; it takes no new state
			} else if(data.getInt(22) > 0) {
				setKindFourState(1);
			} else {
				setKindFourState(0);
			}
		}
		switch(subtype) {
		case 13:
			Game.trigger(1, this);
			return;
		case 17:
			Game.trigger(2, this);
			break;
		default:
			break;
		}
	}

	private void harvestTree() {
		switch(subtype) {
		case 13:
			regrowTree();
			break;
		default:
			break;
		}
		setKindFourState(0);
	}

	/**
	 * Only subtype 13 at exactly 3 chops left is replaced; the new tree is built at the same
	 * position with state 1.
	 */
	private void shrinkTree() {
		if(subtype == 13 && params[0] == 3) {
			setKindFourState(3);
			ResourceEntry def = Game.entryNamed(4, "small_pine_tree");
			createFromData(owner, posX, posY, def, 1, false, false);
		}
		regrowTree();
	}

	private void regrowTree() {
		setFrame(data.getInt(4));
		syncPosition();
	}

	/**
	 * Animation 1 at 3 chops left or fewer, else 21.
	 */
	private void updateWaterLevel() {
		if(params[0] <= 3) {
			setAnimation(1, -1);
			return;
		}
		setAnimation(21, -1);
	}

	/**
	 * Marker frame 2 shows on a ready subtype 2 object, and 13 while waiting on a visited farm.
	 */
	private void scheduleKind4(boolean force) {
		if(!force && hasFlags(1)) {
			return;
		}
		int overlayFrame = -1;
		switch(state) {
		case 0:
			if(subtype == 2) {
				overlayFrame = 2;
			}
			break;
		case 1:
			if(!Game.isOwnFarm()) {
				overlayFrame = 13;
			}
			break;
		default:
			break;
		}
		setOverlay(overlayFrame);
	}

	private void drawKindFour(boolean coord, int offsetX, int offsetY) {
		drawRaw(coord, offsetX, offsetY);
		if(!coord) {
			drawTreeCounter();
		}
	}

	// Shows the remaining chops above a shaking tree.
	private void drawTreeCounter() {
		if(params[1] > 1 && params[2] > 0) {
			int frameIndex = currentIndex();
			int offsetY = Game.images[sceneIndex].frameHeight(frameIndex);
			int textY = anchorY + offsetY;
			Game.images[1].setPalette(0);
			Game.images[1].drawString(Game.graphics, Game.formatRatio(params[0], params[1]), anchorX, textY, 33);
		}
	}

	/**
	 * Only state 0 has an icon, chosen by subtype.
	 */
	private int iconKindFour() {
		switch(state) {
		case 0:
			switch(subtype) {
			case 2:
				return 31;
			case 13:
				return 10;
			case 14:
			case 15:
			case 16:
			case 17:
				return 5;
			case 18:
				return 59;
			default:
				return 0;
			}
		default:
			break;
		}
		return 0;
	}

	/**
	 * Waiting asks only for missing currency 7, else opens the menu; ready checks the currency.
	 */
	private int actionKind4() {
		switch(state) {
		case 1:
			if(resourceAction() == 7) {
				return 7;
			}
			return -2;
		default:
			return resourceAction();
		}
	}

	/**
	 * Roads, rivers and fences get {slot, neighbour bits}; initGraphics then stores the registry
	 * slot in params[0].
	 */
	private void initKindFive() {
		if(data.matchesName("dirt_road")) {
			params = new int[2];
			params[0] = -1;
			params[1] = 0;
		} else
		if(data.matchesName("river_bed")) {
			params = new int[2];
			params[0] = -1;
			params[1] = 0;
		} else
		if(data.matchesAnyName(FENCE_NAMES)) {
			params = new int[2];
			params[0] = -1;
			params[1] = 0;
		}
	}

	private void startKind5Default() {
		if(data.matchesName("farm_plot")) {
			startKind5(0);
			return;
		} else {
			startKind5(-1);
			return;
		}
	}

	/**
	 * A farm plot starts at plot stage t. The mine intro shows once per run, guarded by
	 * Game.mineShown, and not for layout placements.
	 */
	private void startKind5(int t) {
		applyPlacement(true);
		if(data.matchesName("farm_plot")) {
			setPlotStage(t);
			return;
		}
		if(data.matchesName("mine_entrance") && !hasFlags(1) && !Game.mineShown) {
			Game.mineShown = true;
			Game.showMineIntro(true);
		}
	}

	/**
	 * A farm plot first needs currency; then the seed entry, from the selection when action is
	 * null or else from action, decides. An available seed goes ahead, and column 8 at 0 or 1
	 * becomes that prompt code. River beds ask Game, mine entrances go ahead, guideposts and
	 * booths go ahead, and the rest do nothing.
	 */
	private int actionKind5(int action[]) {
		if(!data.matchesName("guidepost") && !data.matchesName("visitor_booth")) {
			if(data.matchesName("farm_plot")) {
				if(resourceAction() != -1) {
					return resourceAction();
				}
				ResourceEntry def;
				if(Game.isAvailable(def = action == null ? Game.selected.data : Game.entryFromParams(action))) {
					return -1;
				}
				switch(def.getInt(8)) {
				case 0:
					return 0;
				case 1:
					return 1;
				default:
					break;
				}
			} else {
				if(data.matchesName("river_bed")) {
					return Game.fishingAction();
				}
				if(data.matchesName("mine_entrance")) {
					return -1;
				}
			}
			return -3;
		}
		return -1;
	}

	private void updatePlot() {
		if(data.matchesName("farm_plot")) {
			// In mode 4 an empty plot is set to mode 2; otherwise a plot that is not selected goes
			// back to column 14's mode.
			if(Game.gameMode == 4 && farmer == null) {
				if(mode != 2) {
					setMode(2);
				}
			} else
			if(Game.selected != this && Game.gameMode != 4 && mode != data.getInt(14)) {
				setMode(data.getInt(14));
				return;
			}
		}
	}

	private void drawPlot(boolean coord, int offsetX, int offsetY) {
		if(data.matchesName("farm_plot")) {
			// In mode 2 the plot whose crop is being moved is not drawn.
			if(Game.gameMode == 2 && Game.selected != null && farmer == Game.selected) {
				return;
			}
			drawRaw(coord, offsetX, offsetY);
			if(Game.gameMode == 4 && farmer == null) {
				drawPlacementHighlight(true);
			}
		} else
		if(data.matchesName("mine_entrance")) {
			updateScreenPos();
			drawRaw(coord, offsetX, offsetY);
			if(!hasFlags(1)) {
				// Milliseconds until Game.mineReadyTime, cast to int; zero or less shows the ready
				// text.
				int left = (int)(Game.mineReadyTime - Game.currentTime());
				String s;
				if(left <= 0) {
					s = "Available!";
				} else {
					s = Game.formatDuration(left, false, false, true);
				}
				Game.images[1].setPalette(0);
				Game.images[1].drawString(Game.graphics, s, anchorX, anchorY, 3);
				return;
			}
		} else {
			drawRaw(coord, offsetX, offsetY);
		}
	}

	private void handleAction(int[] actionParams) {
		if(data.matchesName("farm_plot")) {
			handlePlotAction(actionParams);
		} else
		if(data.matchesName("guidepost")) {
			enterGuidepost();
		} else
		if(data.matchesName("river_bed")) {
			// Fishing grants one worm, splashes at the object and starts minigame 1.
			Game.addItemNamed("worm", 1);
			Game.splashAt(posX, posY);
			Game.startMinigame(1, 0);
		} else
		if(data.matchesName("mine_entrance")) {
			Game.setScreenState(2);
			Game.showPopup(27);
		} else
		if(data.matchesName("visitor_booth")) {
			Game.setScreenState(2);
			Game.showPopup(25);
		}
	}

	/**
	 * Which game modes allow each kind 5 object; a farm plot in mode 1 needs to be the selection
	 * itself.
	 */
	private boolean canInteractKindFive() {
		if(data.matchesName("farm_plot")) {
			if(Game.gameMode == 0 || Game.gameMode == 2 || Game.gameMode == 3 || Game.gameMode == 4 || Game.gameMode == 1 && Game.selected == this) {
				return true;
			}
		} else
		if(data.matchesName("guidepost")) {
			if(Game.gameMode == 0 || Game.gameMode == 9) {
				return true;
			}
		} else
		if(data.matchesName("river_bed") || data.matchesName("visitor_booth")) {
			if(Game.gameMode == 0 || Game.gameMode == 9 || Game.gameMode == 2 || Game.gameMode == 3 || Game.gameMode == 1) {
				return true;
			}
		} else
		if(data.matchesName("mine_entrance")) {
			if(Game.gameMode == 0 || Game.gameMode == 2 || Game.gameMode == 3 || Game.gameMode == 1) {
				return true;
			}
		} else
		if(Game.gameMode == 2 || Game.gameMode == 3 || Game.gameMode == 1) {
			return true;
		}
		return false;
	}

	private void toggleCrop(boolean done) {
		flushSprite();
		if(done) {
			setPlotStage(2);
		} else {
			setPlotStage(0);
		}
	}

	/**
	 * Stage 0 empties the plot and clears its crop link; stages 1 and 2 both show frame 1 of scene
	 * 70. The state is stored last, after the frame.
	 */
	final void setPlotStage(int s) {
		flushSprite();
		switch(s) {
		case 0:
			removeFlag(1);
			farmer = null;
			sceneIndex = 70;
			setFrame(0);
			break;
		case 1:
			sceneIndex = 70;
			setFrame(1);
			break;
		case 2:
			sceneIndex = 70;
			setFrame(1);
			break;
		default:
			break;
		}
		state = s;
	}

	/**
	 * An empty plot plants the entry named by actionParams[10] and [11] as a new object owned by a
	 * fresh Actor id; a ready plot is reset to empty.
	 */
	private void handlePlotAction(int actionParams[]) {
		switch(state) {
		case 0:
			Game.trigger(29, this);
			ResourceEntry def;
			if((def = Game.getEntry(actionParams[10], actionParams[11])) == null) {
				return;
			}
			assignFarmer(createFromData(Actor.nextId(), posX, posY, def, 0, false, false));
			return;
		case 2:
			setPlotStage(0);
			break;
		default:
			break;
		}
	}

	final boolean isPlotEmpty() {
		return state == 0;
	}

	/**
	 * Links both ways, shows the planted frame and sets the plot's Actor flag 1.
	 */
	final void assignFarmer(GameObject e) {
		e.farmer = this;
		farmer = e;
		setPlotStage(1);
		addFlag(1);
	}

	private int iconKindFive() {
		if(data.matchesName("farm_plot")) {
			switch(state) {
			case 0:
				return 28;
			case 2:
				return 6;
			default:
				break;
			}
		}
		if(data.matchesName("river_bed")) {
			return 20;
		}
		if(data.matchesName("visitor_booth") || data.matchesName("mine_entrance")) {
			return 85;
		} else {
			return 0;
		}
	}

	/**
	 * Online on a visited farm, this leaves and loads the home farm. Elsewhere it shows popup 13:
	 * the farms to visit online, none offline.
	 */
	private static void enterGuidepost() {
		if(Game.online) {
			if(!Game.isOwnFarm()) {
				Game.leaveVisit();
				Game.loadFarm(1, Game.homeId);
				return;
			}
		}
		Game.setScreenState(2);
		Game.showPopup(13);
	}

	/**
	 * Bits 0 to 3 of params[1] are the road's neighbours; clearing does nothing while the game is
	 * frozen.
	 */
	private void setBit(int bit) {
		params[1] |= 1 << bit;
	}

	private void clearBit(int bit) {
		if(Game.isFrozen()) {
			return;
		}
		params[1] &= ~(1 << bit);
	}

	private static int lowNibble(int value) {
		return value & 0xf;
	}

	/**
	 * Each road only links itself, as every road in the list gets its own turn.
	 */
	static void relinkRoads() {
		for(int i = 0; i < Game.roads.length; i++) {
			GameObject obj;
			if((obj = Game.roads[i]) != null) {
				obj.linkRoad(true, false);
			}
		}
	}

	// Neighbour bits: 0 north, 1 east, 2 south, 3 west.
	private void linkRoad(boolean link, boolean refreshNeighbours) {
		// Neighbours are found at an offset of this object's own footprint size. A 1 by 1 road at
		// (4, 4) with roads at (4, 3) and (5, 4) sets bits 0 and 1, so it shows frame 3. Each
		// other road matches at most one direction.
		int recentX = Game.tileX(posX, posY);
		int recentY = Game.tileY(posX, posY);
		int categoryX = data.getInt(13);
		int categoryY = data.getInt(12);
		GameObject adjacent[] = new GameObject[8];
		for(int i = 0; i < Game.roads.length; i++) {
			if(Game.roads[i] != null && Game.roads[i] != this) {
				GameObject other;
				int otherX = Game.tileX((other = Game.roads[i]).posX, other.posY);
				int otherY = Game.tileY(other.posX, other.posY);
				if(recentX == otherX && recentY - categoryY == otherY) {
					adjacent[0] = other;
					if(link) {
						setBit(0);
						other.setBit(2);
					} else {
						clearBit(0);
						other.clearBit(2);
					}
				} else
				if(recentX == otherX && recentY + categoryY == otherY) {
					adjacent[2] = other;
					if(link) {
						setBit(2);
						other.setBit(0);
					} else {
						clearBit(2);
						other.clearBit(0);
					}
				} else
				if(recentY == otherY && recentX - categoryX == otherX) {
					adjacent[3] = other;
					if(link) {
						setBit(3);
						other.setBit(1);
					} else {
						clearBit(3);
						other.clearBit(1);
					}
				} else
				if(recentY == otherY && recentX + categoryX == otherX) {
					adjacent[1] = other;
					if(link) {
						setBit(1);
						other.setBit(3);
					} else {
						clearBit(1);
						other.clearBit(3);
					}
				}
			}
		}

		setFrame(lowNibble(params[1]));
		flushSprite();
		if(refreshNeighbours) {
			if(adjacent[0] != null) {
				adjacent[0].setFrame(lowNibble(adjacent[0].params[1]));
				adjacent[0].flushSprite();
			}
			if(adjacent[2] != null) {
				adjacent[2].setFrame(lowNibble(adjacent[2].params[1]));
				adjacent[2].flushSprite();
			}
			if(adjacent[1] != null) {
				adjacent[1].setFrame(lowNibble(adjacent[1].params[1]));
				adjacent[1].flushSprite();
			}
			if(adjacent[3] != null) {
				adjacent[3].setFrame(lowNibble(adjacent[3].params[1]));
				adjacent[3].flushSprite();
			}
		}
	}

	private void setBit4(int bit) {
		params[1] |= 1 << bit;
	}

	private void clearBit4(int bit) {
		params[1] &= ~(1 << bit);
	}

	private static int lowByte(int value) {
		return value & 0xff;
	}

	/**
	 * Every river links itself in turn, with no neighbour redraw.
	 */
	static void relinkRivers() {
		for(int i = 0; i < Game.rivers.length; i++) {
			GameObject obj;
			if((obj = Game.rivers[i]) != null) {
				obj.linkRiver(true, false);
			}
		}
	}

	// Neighbour bits: 0 north, 1 east, 2 south, 3 west, 4 north-east, 5 south-east, 6 south-west, 7 north-west.
	private void linkRiver(boolean link, boolean refreshNeighbours) {
		// As for roads, but four diagonals add bits 4 to 7; a river with neighbours north and
		// north-east has bits 1 | 16, so frame 17.
		int recentX = Game.tileX(posX, posY);
		int recentY = Game.tileY(posX, posY);
		int categoryX = data.getInt(13);
		int categoryY = data.getInt(12);
		GameObject adjacent[] = new GameObject[8];
		for(int i = 0; i < Game.rivers.length; i++) {
			if(Game.rivers[i] != null && Game.rivers[i] != this) {
				GameObject other;
				int otherX = Game.tileX((other = Game.rivers[i]).posX, other.posY);
				int otherY = Game.tileY(other.posX, other.posY);
				if(recentX == otherX && recentY - categoryY == otherY) {
					adjacent[0] = other;
					if(link) {
						setBit4(0);
						other.setBit4(2);
					} else {
						clearBit4(0);
						other.clearBit4(2);
					}
				} else
				if(recentX == otherX && recentY + categoryY == otherY) {
					adjacent[2] = other;
					if(link) {
						setBit4(2);
						other.setBit4(0);
					} else {
						clearBit4(2);
						other.clearBit4(0);
					}
				} else
				if(recentY == otherY && recentX - categoryX == otherX) {
					adjacent[3] = other;
					if(link) {
						setBit4(3);
						other.setBit4(1);
					} else {
						clearBit4(3);
						other.clearBit4(1);
					}
				} else
				if(recentY == otherY && recentX + categoryX == otherX) {
					adjacent[1] = other;
					if(link) {
						setBit4(1);
						other.setBit4(3);
					} else {
						clearBit4(1);
						other.clearBit4(3);
					}
				} else
				if(recentX + categoryX == otherX && recentY - categoryY == otherY) {
					adjacent[4] = other;
					if(link) {
						setBit4(4);
						other.setBit4(6);
					} else {
						clearBit4(4);
						other.clearBit4(6);
					}
				} else
				if(recentX + categoryX == otherX && recentY + categoryY == otherY) {
					adjacent[5] = other;
					if(link) {
						setBit4(5);
						other.setBit4(7);
					} else {
						clearBit4(5);
						other.clearBit4(7);
					}
				} else
				if(recentX - categoryX == otherX && recentY + categoryY == otherY) {
					adjacent[6] = other;
					if(link) {
						setBit4(6);
						other.setBit4(4);
					} else {
						clearBit4(6);
						other.clearBit4(4);
					}
				} else
				if(recentX - categoryX == otherX && recentY - categoryY == otherY) {
					adjacent[7] = other;
					if(link) {
						setBit4(7);
						other.setBit4(5);
					} else {
						clearBit4(7);
						other.clearBit4(5);
					}
				}
			}
		}

		int frameIndex;
		if((frameIndex = lowByte(params[1])) > -1) {
			setFrame(frameIndex);
			flushSprite();
		}
		if(refreshNeighbours) {
			if(adjacent[0] != null) {
				adjacent[0].setFrame(lowByte(adjacent[0].params[1]));
				adjacent[0].flushSprite();
			}
			if(adjacent[2] != null) {
				adjacent[2].setFrame(lowByte(adjacent[2].params[1]));
				adjacent[2].flushSprite();
			}
			if(adjacent[1] != null) {
				adjacent[1].setFrame(lowByte(adjacent[1].params[1]));
				adjacent[1].flushSprite();
			}
			if(adjacent[3] != null) {
				adjacent[3].setFrame(lowByte(adjacent[3].params[1]));
				adjacent[3].flushSprite();
			}
			if(adjacent[4] != null) {
				adjacent[4].setFrame(lowByte(adjacent[4].params[1]));
				adjacent[4].flushSprite();
			}
			if(adjacent[7] != null) {
				adjacent[7].setFrame(lowByte(adjacent[7].params[1]));
				adjacent[7].flushSprite();
			}
			if(adjacent[5] != null) {
				adjacent[5].setFrame(lowByte(adjacent[5].params[1]));
				adjacent[5].flushSprite();
			}
			if(adjacent[6] != null) {
				adjacent[6].setFrame(lowByte(adjacent[6].params[1]));
				adjacent[6].flushSprite();
			}
		}
	}

	private void setBit3(int bit) {
		params[1] |= 1 << bit;
	}

	private void clearBit3(int bit) {
		params[1] &= ~(1 << bit);
	}

	/**
	 * Column 4 plus the low four bits; with column 4 at 40, neighbours east and west (2 | 8) give
	 * frame 50.
	 */
	private static int kindNeighborBits(ResourceEntry def, int value) {
		return def.getInt(4) + (value & 0xf);
	}

	/**
	 * Every fence links itself in turn, with no neighbour redraw.
	 */
	static void relinkFences() {
		for(int i = 0; i < Game.fences.length; i++) {
			GameObject obj;
			if((obj = Game.fences[i]) != null) {
				obj.linkFence(true, false);
			}
		}

	}

	// Only fences of the same type join up.
	private void linkFence(boolean link, boolean refreshNeighbours) {
		int recentX = Game.tileX(posX, posY);
		int recentY = Game.tileY(posX, posY);
		int categoryX = data.getInt(13);
		int categoryY = data.getInt(12);
		GameObject adjacent[] = new GameObject[8];
		for(int i = 0; i < Game.fences.length; i++) {
			if(Game.fences[i] != null && Game.fences[i] != this && Game.fences[i].data == data) {
				GameObject other;
				int otherX = Game.tileX((other = Game.fences[i]).posX, other.posY);
				int otherY = Game.tileY(other.posX, other.posY);
				if(recentX == otherX && recentY - categoryY == otherY) {
					adjacent[0] = other;
					if(link) {
						setBit3(0);
						other.setBit3(2);
					} else {
						clearBit3(0);
						other.clearBit3(2);
					}
				} else
				if(recentX == otherX && recentY + categoryY == otherY) {
					adjacent[2] = other;
					if(link) {
						setBit3(2);
						other.setBit3(0);
					} else {
						clearBit3(2);
						other.clearBit3(0);
					}
				} else
				if(recentY == otherY && recentX - categoryX == otherX) {
					adjacent[3] = other;
					if(link) {
						setBit3(3);
						other.setBit3(1);
					} else {
						clearBit3(3);
						other.clearBit3(1);
					}
				} else
				if(recentY == otherY && recentX + categoryX == otherX) {
					adjacent[1] = other;
					if(link) {
						setBit3(1);
						other.setBit3(3);
					} else {
						clearBit3(1);
						other.clearBit3(3);
					}
				}
			}
		}

		setFrame(kindNeighborBits(data, params[1]));
		flushSprite();
		if(refreshNeighbours) {
			if(adjacent[0] != null) {
				adjacent[0].setFrame(kindNeighborBits(adjacent[0].data, adjacent[0].params[1]));
				adjacent[0].flushSprite();
			}
			if(adjacent[2] != null) {
				adjacent[2].setFrame(kindNeighborBits(adjacent[2].data, adjacent[2].params[1]));
				adjacent[2].flushSprite();
			}
			if(adjacent[1] != null) {
				adjacent[1].setFrame(kindNeighborBits(adjacent[1].data, adjacent[1].params[1]));
				adjacent[1].flushSprite();
			}
			if(adjacent[3] != null) {
				adjacent[3].setFrame(kindNeighborBits(adjacent[3].data, adjacent[3].params[1]));
				adjacent[3].flushSprite();
			}
		}
	}

	private void startKind8Default() {
		startKind8(0);
	}

	/**
	 * Kind 8 starts idle in state 0.
	 */
	private void startKind8(int state) {
		timer = 0L;
		applyPlacement(true);
		setStateEight(state);
	}

	private void setStateEight(int state) {
		setProductionState(state, null);
	}

	/**
	 * States: 0 idle with no product, 1 producing for the recipe's column 19 minutes, 2 done, 3
	 * passing back to idle. With a null recipe in state 1, product is kept and deadline is now, so
	 * the next tick moves to 2.
	 */
	final void setProductionState(int state, ResourceEntry recipe) {
		deadline = currentTime();
		timer = currentTime();
		switch(state) {
		case 0:
			this.product = null;
			break;
		case 1:
			if(recipe != null) {
				deadline = timeFromNow((long)(recipe.getInt(19) * 60000));
				this.product = recipe;
			}
			break;
		default:
			break;
		}
		this.state = state;
		scheduleKind8(false);
	}

	/**
	 * Takes column 19 from stats[1] once per object, guarded by flag 8, once it is placed in a
	 * play mode outside a repair.
	 */
	private void tickKind8(int elapsed) {
		timer = timeAfter(timer, elapsed);
		switch(state) {
		case 1:
			if(timer >= deadline) {
				setStateEight(2);
			}
			break;
		default:
			break;
		}
		if(!isVulnerable() && hasOverlayPlacement() && !hasFlags(8)) {
			deductKindEight();
			addFlags(8);
		}
	}

	private void drawKindEight(boolean coord, int offsetX, int offsetY) {
		drawRaw(coord, offsetX, offsetY);
	}

	/**
	 * Marker frames: 13 while producing, 9 when done, 5 in state 3.
	 */
	private void scheduleKind8(boolean force) {
		if(!force && hasFlags(1)) {
			return;
		}
		int overlayFrame = -1;
		switch(state) {
		case 1:
			overlayFrame = 13;
			break;
		case 2:
			overlayFrame = 9;
			break;
		case 3:
			overlayFrame = 5;
			break;
		default:
			break;
		}
		setOverlay(overlayFrame);
	}

	private static boolean canActKind8() {
		return true;
	}

	/**
	 * Idle opens recipe popup 12, done drops the product as an item and returns to idle, and state
	 * 3 goes back to idle.
	 */
	private void actKind8() {
		switch(state) {
		case 0:
			Game.selected = this;
			Game.setScreenState(2);
			Game.showPopup(12);
			return;

		case 2:
			Actor.spawnAlong(this, new int[] {Actor.itemId(product)}, true);
			setStateEight(0);
			return;

		case 3:
			finishKind8Done();
			break;
		default:
			break;
		}
	}

	/**
	 * Producing asks only for missing currency 7, else opens the menu; other states go ahead,
	 * except in mode 9.
	 */
	private int actionKind8() {
		if(state == 1) {
			if(resourceAction() == 7) {
				return 7;
			} else {
				return -2;
			}
		} else
		if(Game.gameMode == 9) {
			return -3;
		} else {
			return -1;
		}
	}

	private int iconKindEight() {
		switch(state) {
		case 0:
			return 62;
		case 2:
			return 63;
		case 3:
			return 56;
		default:
			return 0;
		}
	}

	private void finishKind8Done() {
		setStateEight(0);
	}

	private void deductKindEight() {
		Game.addStat(1, -data.getInt(19));
	}

	private void restoreKind8Bonus() {
		int amount = data.getInt(19);
		Game.addStat(1, amount);
		Actor.createLabel(posX, posY + 10, 14352, amount, 1, 0, 3, 0, -30, 3);
	}

	private void announceKind8Repair() {
		if(Game.isHalted()) {
			return;
		}
		Game.statsChanged = false;
		int amount = data.getInt(19);
		Actor.createLabel(posX, posY + 10, 14353, amount, 1, 0, 3, 0, -30, 3);
	}

	private void startKind13Default() {
		startKind13(0);
	}

	private void startKind13(int state) {
		applyPlacement(true);
		setKind13State(state);
	}

	/**
	 * Does nothing while Game is halted; otherwise the stock bonus is updated before the state
	 * changes.
	 */
	private void setKind13State(int state) {
		if(Game.isHalted()) {
			return;
		}
		updateStockBonus(state);
		this.state = state;
		scheduleKind13(false);
	}

	private void tickKind13() {
		updateStockBonus(state);
	}

	/**
	 * State 0 adds the stock once and sets flag 8; state 1 removes it and clears the flag. Each
	 * needs the object underway on the own farm.
	 */
	private void updateStockBonus(int state) {
		switch(state) {
		case 0:
			if(canInteract() && !hasFlags(8)) {
				applyStockBonus();
				addFlags(8);
				return;
			}
			break;
		case 1:
			if(canInteract() && hasFlags(8)) {
				revokeStockBonus();
				clearFlags(8);
			}
			break;
		default:
			break;
		}
	}

	private void drawKind13(boolean coord, int offsetX, int offsetY) {
		drawRaw(coord, offsetX, offsetY);
	}

	private void scheduleKind13(boolean force) {
		if(!force && hasFlags(1)) {
			return;
		}
		int overlayFrame = -1;
		switch(state) {
		case 1:
			overlayFrame = 5;
			break;
		default:
			break;
		}
		setOverlay(overlayFrame);
	}

	private static boolean canActKind13() {
		return true;
	}

	private int actionKind13() {
		switch(state) {
		case 1:
			return -1;
		default:
			return -3;
		}
	}

	private int iconKind13() {
		switch(state) {
		case 1:
			return 56;
		default:
			return 0;
		}
	}

	private void actKind13() {
		switch(state) {
		case 1:
			resetKind13();
			break;
		default:
			break;
		}
	}

	private void resetKind13() {
		setKind13State(0);
	}

	/**
	 * Adds column 20's amount to stock column 19; revokeStockBonus subtracts the same amount.
	 */
	private void applyStockBonus() {
		Game.addStock(data.getInt(19), data.getInt(20));
	}

	private void revokeStockBonus() {
		if(Game.isHalted()) {
			return;
		}
		Game.addStock(data.getInt(19), -data.getInt(20));
	}

	/**
	 * Live objects per kind, kept by updateCount on building and release.
	 */
	static int countKind0;
	static int countKind1;
	static int countKind4;
	static int countKind8;
	static int countKind2;
	static int countKind3;
	static int countKind5;
	static int countKind13;
	/**
	 * Any of these names makes an object a fence for linking, drawing and registry.
	 */
	static final String FENCE_NAMES[] = {
		"wire_fence", "fort_wall", "wooden_fence", "picket_fence", "white_fence", "lattice", "flower_lattice"
	};
}
