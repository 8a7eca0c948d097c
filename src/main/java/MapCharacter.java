/*
 * Controls one character on the tile map. Kind 0 walks plainly outside scenes and runs phase
 * machines inside them, while other kinds follow paths, run timed actions, carry dialogue timeouts
 * and can be replaced by a gravestone object. Commands built by Game.newCommand reach onCommand.
 * tryMoveTo then allocates a path, advancePath and moveStep walk it node by node, and arrive snaps
 * onto the last node. After that, processTimedAction counts the command's elapsed time and
 * delivers its effect and events to the target object or character. Each character sets flag 8 on
 * its own tile while standing, so approach and route searches first avoid mask 30 and then retry
 * unmasked. All instances share the static pathFollower marker.
 */
import javax.microedition.lcdui.Graphics;

final class MapCharacter extends Actor
{
	/**
	 * Selects behaviour: 0 runs plain walking or the scene phase machines in update, 1 and 2 get a
	 * companion marker, and 3 asks Game.scheduleNpc for work; every non-zero kind takes
	 * updateScripted.
	 */
	int kind;
	/**
	 * Angle in 0..255 as set in this class; fixedMultiply(facing, 4) turns it into an animation
	 * offset of 0..3, so 96 gives 1 and 128 gives 2.
	 */
	int facing;
	/**
	 * Facing before the last pushFacing; updateSprite replays when the two differ, and the initial
	 * -1 makes the first pass always differ.
	 */
	int previousFacing;
	/**
	 * nextTick is when checkGravestone fires; setDialogue zeroes both when a dialogue ends.
	 */
	long lastTick;
	long nextTick;
	/**
	 * Table 9 entry chosen by data[4]; updateSprite reads its ints 5, 6, 7 and 8 as animation ids
	 * for phases 0, 1, 3 and 4.
	 */
	ResourceEntry dialogue;
	public ResourceEntry pendingDialogue;
	ResourceEntry activeDialogue;
	/**
	 * Object passed to setDialogue; it is told onVisitorLeft on timeout, and halted and detached
	 * when the dialogue ends.
	 */
	GameObject building;
	/**
	 * While positive, an idle kind 3 character is handed to Game.scheduleNpc; at 0 it is removed
	 * instead.
	 */
	int actionsLeft;
	int lastAction;
	/**
	 * Marker actor created for kinds 1 and 2; its handle is held only while it shows an animation.
	 */
	Actor companion;
	/**
	 * Position of the node being walked to, in posX/posY units; -1 on an axis means no target,
	 * which the idle checks treat as reached.
	 */
	int moveTarget[];
	int offsetX, offsetY;
	/**
	 * blockedFirst is set once a route avoiding mask 30 fails and the unmasked route is used; a
	 * later route taken with it set marks blockedSecond, and arrive clears both only then.
	 */
	boolean blockedFirst, blockedSecond;
	int pathTarget;		// path handle from Game.allocatePath, -1 when not following a path
	int pathStep;		// current step in path (-1 = not started)
	int[] currentAction = null;	// active action command
	/**
	 * Shared by all characters: drawn at the current command's tile in renderProgress and advanced
	 * by kind 0 walking.
	 */
	static PathFollower pathFollower = new PathFollower();


	/**
	 * Tile coordinates become a position shifted by 8 for setPixelPosition. data holds scene index
	 * [0], sprite index [2], variant [3] and a table 9 dialogue index [4]; null data leaves all
	 * three at -1 with no dialogue. The tile is marked blocked on creation.
	 */
	public MapCharacter(int id, int kind, int tx, int ty, int[] data)
	{
		super();
		reset();
		actorType = 1;
		this.kind = kind;
		owner = id;
		layer = 1;
		setPixelPosition(Game.tileToPosX(tx, ty) << 8, Game.tileToPosY(tx, ty) << 8);
		phase = 0;
		pathTarget = -1;
		pathStep = -1;
		moveTarget = new int[] { -1, -1 };
		sceneIndex = data == null ? -1 : data[0];
		spriteIndex = data == null ? -1 : data[2];
		variant = data == null ? -1 : data[3];
		startAnimation(sceneIndex, spriteIndex, -1, false);
		setMode(2);
		updateBounds(true);
		handle = Game.registerActor(this);
		// Kind 0 starts at 96, direction offset 96*4/256 = 1; others at 0.
		facing = this.kind == 0 ? 96 : 0;
		previousFacing = -1;
		lastTick = 0L;
		nextTick = 0L;
		blockedFirst = false;
		blockedSecond = false;
		layoutSlots();
		// A negative data[4] means no dialogue; a dialogue's int 3 overrides the variant read from
		// data.
		dialogue = data != null && data[4] >= 0 ? Game.getEntry(9, data[4]) : null;
		if(dialogue != null) variant = dialogue.getInt(3);
		pendingDialogue = null;
		// The tutorial blacksmith starts its dialogue at once; checkGravestone never times it out.
		if(Game.tutorialMode && dialogue != null && dialogue.matchesName("blacksmith"))
			startDialogue(Game.entryNamed(14, "dysentery_tutorial"));
		else activeDialogue = null;
		setBlocked(true);
		if((this.kind == 1 || this.kind == 2) && companion == null)
			companion = Actor.createMarker(65, 0, 0, this);
		actionsLeft = 5;
		lastAction = -1;
	}

	/**
	 * Takes this character off the map after an optional sprite flush and tile unblock; both
	 * callers pass true for each.
	 */
	private void releaseCompanion(boolean clearSprite, boolean unblock)
	{
		if(clearSprite) flushSprite();
		if(unblock) setBlocked(false);
		// The animation is cleared while companion is still set, since setCompanionAnimation
		// dereferences it; helpers (kind 3) have none. The last step unregisters this character.
		if(companion != null) setCompanionAnimation(-1);
		companion = null;
		Game.unregisterActor(handle);
	}

	/**
	 * A non-negative id acquires the marker's handle if needed, draws it behind this character and
	 * starts the animation, rewinding it unless it is a text or value animation; -1 releases the
	 * handle and clears it. Needs companion to be non-null.
	 */
	private void setCompanionAnimation(int animationId)
	{
		if(animationId > -1)
		{
			if(companion.handle < 0) companion.acquireHandle();
			companion.retargetBehind();
			companion.setAnimation(animationId, -1);
			if(!isTextAnimation(animationId) && !isValueAnimation(animationId)) companion.sprite.rewind();
		}
		else
		{
			if(companion.handle >= 0) companion.releaseHandle();
			companion.setAnimation(-1, -1);
		}
	}

	/**
	 * Stores the new phase and starts the animation from actionParams; action 50 first resets
	 * facing to 0, so it plays id 28 plus 0.
	 */
	public final void setAction(int i)
	{
		boolean restart = false;
		boolean withFacing = true;
		switch(i)
		{
		default:
			break;

		case 50:
			pushFacing(0);
			break;

		case 0:
			withFacing = false;
			break;

		case 3:
			withFacing = false;
			break;

		case 7:
			withFacing = false;
			break;

		case 4:
			withFacing = false;
			break;

		case 2:
			withFacing = false;
			restart = true;
			break;
		}
		phase = i;
		// Action 2 restarts without facing, actions 0, 3, 4 and 7 do neither, and all others add
		// facing.
		applyAction(phase, withFacing, restart);
	}

	/**
	 * Maps a phase to {animation id, play mode}; unknown phases give {-1, -1} and nothing plays.
	 * Mode 1 phases (3, 4, 51, 53, 101, 102) are exactly those the update machines wait on with
	 * isComplete.
	 */
	private static int[] actionParams(int action)
	{
		int i = -1;
		int j = -1;
		switch(action)
		{
		case 0:
			i = 2;
			break;

		case 1:
			i = 16;
			break;

		case 2:
			i = 2;
			break;

		case 3:
			i = 0;
			j = 1;
			break;

		case 4:
			i = 1;
			j = 1;
			break;

		case 7:
			i = 2;
			break;

		case 50:
			i = 28;
			break;

		case 51:
			i = 32;
			j = 1;
			break;

		case 52:
			i = 60;
			break;

		case 53:
			i = 36;
			j = 1;
			break;

		case 100: 
			i = 0;
			break;

		case 101:
			i = 104;
			j = 1;
			break;

		case 102:
			i = 108;
			j = 1;
			break;

		case 103:
			i = 84;
			break;
		}
		return new int[] {
			i, j
		};
	}

	/**
	 * While paused the phase still changes but the old animation keeps running. With facing the id
	 * gains 0..3, e.g. action 1 at facing 128 plays 16 + 2 = 18.
	 */
	private void applyAction(int param, boolean withFacing, boolean restart)
	{
		if(Game.isPaused())
			return;
		int ai[] = actionParams(param);
		int id = ai[0];
		int j = ai[1];
		if(id > -1)
		{
			if(withFacing) id += fixedMultiply(facing, 4);
			if(restart) sprite.stop();
			sprite.play(id, j);
		}
	}

	/**
	 * Multiplies, then divides by 256 with truncation: fixedMultiply(200, 4) = 800/256 = 3.
	 */
	private static int fixedMultiply(int a, int b)
	{
		return a * b / 256;
	}

	/**
	 * Kind 0 walks plainly outside a scene and otherwise uses the machine for Game.sceneKind 0, 1
	 * or 2; other scene kinds do nothing.
	 */
	public final void update(int dt)
	{
		if(kind == 0)
		{
			if(!Game.inScene())
				updateWalk(dt);
			else
			if(Game.sceneKind == 0)
				updateStandard(dt);
			else
			if(Game.sceneKind == 1)
				updateSpecial(dt);
			else
			if(Game.sceneKind == 2)
				updateAlternate(dt);
		} else updateScripted(dt);
	}

	/**
	 * Moves while a path is held or a target axis is unreached; the command timer runs only once
	 * stopped.
	 */
	private void updateWalk(int dt)
	{
		if(isWaiting() || (moveTarget[0] >= 0 && posX != moveTarget[0]) || (moveTarget[1] >= 0 && posY != moveTarget[1]))
			moveStep(false, dt);
		else
		if(hasTarget())
			processTimedAction(dt);
		updateAnimation(dt);
	}

	/**
	 * Phase 3 plays once and then goes to 4 if interaction is enabled, else straight to 0; 4
	 * returns to 0 when done. Phase 1 walks until its path ends and then idles.
	 */
	private void updateStandard(int dt)
	{
		sprite.advance(dt);
		switch(phase)
		{
		default:
			break;

		case 3:
			if(sprite.isComplete())
				if(Game.interactionEnabled())
					setAction(4);
				else
					setAction(0);
			break;

		case 4:
			if(sprite.isComplete())
				setAction(0);
			break;

		case 1:
			if(!isWaiting() && (moveTarget[0] < 0 || posX == moveTarget[0]) && (moveTarget[1] < 0 || posY == moveTarget[1]))
				setAction(0);
			else
			{
				// tempBlock true makes advancePath end the walk early if the next node carries any
				// mask 30 flag.
				moveStep(true, dt);
				applyAction(phase, false, false);
				pathFollower.advance(dt);
			}
			break;

		case 0:
			break;
		}
	}

	/**
	 * Phase 51 plays once, returns to 50 and reports the end to Game with the current scene item
	 * and count; 53 returns to 50; 50 and 52 hold.
	 */
	private void updateSpecial(int dt)
	{
		sprite.advance(dt);
		switch(phase)
		{
		default:
			break;

		case 51:
			if(sprite.isComplete())
			{
				setAction(50);
				Game.onSceneAnimationEnd(Game.sceneItem, Game.sceneCount);
			}
			break;

		case 50:
			break;

		case 53:
			if(sprite.isComplete())
				setAction(50);
			break;

		case 52:
			break;
		}
	}

	/**
	 * Cycles 101, then 102, then the held phase 100, each step waiting for its one-shot animation.
	 */
	private void updateAlternate(int dt)
	{
		sprite.advance(dt);
		switch(phase)
		{
		default:
			break;

		case 101:
			if(sprite.isComplete())
				setAction(102);
			break;

		case 100:
			break;

		case 102:
			if(sprite.isComplete())
				setAction(100);
			break;
		}
	}

	/**
	 * True only in phases 0 or 1 with interaction enabled.
	 */
	public final boolean canInteract()
	{
		if((phase != 0 && phase != 1) || !Game.interactionEnabled())
			return false;
		else
			return true;
	}

	/**
	 * A frozen game stops scripted characters entirely. When an active dialogue times out, the
	 * character is already unregistered, so the rest of the tick is skipped.
	 */
	private void updateScripted(int dt)
	{
		if(Game.isFrozen())
			return;
		if(activeDialogue != null && checkGravestone(dt))
			return;
		// Idle means no path and each target axis reached or unset. Then a held command runs in
		// phase 2, or a kind 3 character asks for work, or leaves once its budget is spent.
		if(pathTarget < 0 && (moveTarget[0] < 0 || posX == moveTarget[0]) && (moveTarget[1] < 0 || posY == moveTarget[1]))
		{
			if(hasTarget()) { phase = 2; processTimedAction(dt); }
			else if(kind == 3)
				if(actionsLeft > 0)
					Game.scheduleNpc(this);
				else
					releaseCompanion(true, true);
		} else
		{ phase = 1; moveStep(false, dt); }
		// Kind 3 takes frames from the current command, the others from dialogue phases.
		if(kind == 3) updateAnimation(dt); else updateSprite(dt);
		// While targeted, each sprite in this character's slot row is advanced.
		if(isTargeted())
		{
			for(int i = 0; i < slots[slotIndex].length; i++)
				if(slots[slotIndex] != null)
					slots[slotIndex][i].advance(dt);
		}
	}

	/**
	 * Fires once the current time reaches the nextTick armed in setDialogue. The building hears
	 * its visitor left and the character is removed. A gravestone object is then made on its
	 * position from dialogue int 1, the time quotient named day, the active dialogue's int 5 and a
	 * random value.
	 */
	public final boolean checkGravestone(int dt)
	{
		if(Game.tutorialMode && dialogue != null && dialogue.matchesName("blacksmith"))
			return false;
		lastTick = Game.currentTime();
		if(lastTick >= nextTick)
		{
			if(building != null)
				building.onVisitorLeft();
			int i = dialogue.getInt(1);
			int day = (int)(Game.currentTime() / 0x5265c00L);
			int damage = activeDialogue.getInt(5);
			int hp = Game.randomRange(2152, 2161);
			releaseCompanion(true, true);
			GameObject.createNamed(owner, posX, posY, 3, "gravestone", 0, false, false)
				.setParams(i, day, damage, hp);
			return true;
		}
		return false;
	}

	public final boolean isActionable()
	{
		if(kind != 0)
			return true;
		else
			return false;
	}

	/**
	 * Reports whether flag 4 is set on the tile under this character.
	 */
	public final boolean isTileFree()
	{
		return Game.hasTileFlags(Game.tileX(posX, posY), Game.tileY(posX, posY), 1, 1, 4);
	}

	/**
	 * True when none of the bits 2, 4, 8 or 16 is set; flag 8, set by setBlocked(true), is inside
	 * this mask.
	 */
	public final boolean isOnFreeTile()
	{
		if((Game.tileFlags(Game.tileX(posX, posY), Game.tileY(posX, posY)) & 0x1e) == 0)
			return true;
		else
			return false;
	}

	/**
	 * Draws frame 0 of image 77 at the position, then the selection outline in mode 2, then the
	 * sprite. Without a sprite it draws the scene image frame, and with neither a filled 64 by 96
	 * box above the anchor.
	 */
	public final void render()
	{
		if(Game.highlightMode) { Game.enableEffect(13, false); Game.effects[13][1] = 33; }
		Actor.drawFrameAt(Game.images[77], 0, posX, posY, 0);
		if(Game.gameMode == 2 && Game.selected == (Actor) this)
		{
			// The marker is green on a free tile and red elsewhere.
			int color = !isOnFreeTile() ? 0xff0000 : 0xff00;
			Game.drawOutline(posX, posY, 1, 1, 0, 0, 5, color);
		}
		if(sprite != null && spriteIndex > -1)
		{
			sprite.anchorX = anchorX;
			sprite.anchorY = anchorY;
			sprite.variant = variant;
			sprite.applyPosition();
		} else
		if(sceneIndex >= 0)
			Actor.drawFrameAt(Game.images[sceneIndex], frame, anchorX, anchorY, 0);
		else
		{
			Game.graphics.setColor(12648430);
			final int x = anchorX - 32, y = anchorY - 96;
			Game.fillRect(Game.graphics, x, y, 64, 96);
		}
		if(isTargeted())
			placeFirst(1, 1);
		if(Game.highlightMode) { Game.disableEffect(13, false); }
	}

	/**
	 * The old value is kept so updateSprite can spot a change.
	 */
	public final void pushFacing(int newFacing)
	{
		previousFacing = facing;
		facing = newFacing;
	}

	/**
	 * Angle from this tile to the given tile; precedence makes it (32 + atan2) & 0xff, shifting
	 * the four 64-wide direction bands by half a band.
	 */
	public final void faceTowards(int tx, int ty)
	{
		pushFacing(32 + Game.atan2((tx - Game.tileX(posX, posY)) << 8, (ty - Game.tileY(posX, posY)) << 8) & 0xff);
	}

	/**
	 * Screen point to world position to tile, then queued as a move command.
	 */
	public final boolean moveToScreenPoint(int sx, int sy)
	{
		return setTarget(Game.tileX(Actor.toWorldX(sx), Actor.toWorldY(sy)), Game.tileY(Actor.toWorldX(sx), Actor.toWorldY(sy)));
	}

	/**
	 * Queues a kind 1 command, which onCommand treats as a move; the result is always true.
	 */
	public final boolean setTarget(int tx, int ty)
	{
		int[] target;
		(target = Game.newCommand(this, 1))[2] = tx;
		target[3] = ty;
		return true;
	}

	/**
	 * Icon kinds 5, 10, 53 and 59 use the narrow search anchored on the target's first row or
	 * column.
	 */
	private static boolean isSpecialKind(int kind)
	{
		switch(kind)
		{
		case 5:
		case 10:
		case 53:
		case 59:
			return true;
		}
		return false;
	}

	// Finds a free tile beside the target, first without walking through blocked tiles
	private int[] computeApproach(Actor target)
	{
		int objTx = -1, objTy = -1;
		int objW = -1, objH = -1;
		boolean special = false;
		if(target.actorType == 0)
		{
			GameObject obj;
			objTx = Game.tileX((obj = (GameObject)target).posX, obj.posY);
			objTy = Game.tileY(obj.posX, obj.posY);
			objW = obj.data.getInt(13);
			objH = obj.data.getInt(12);
			special = isSpecialKind(obj.getIconIndex());
		} else
		if(target.actorType == 1)
		{
			MapCharacter chr;
			objTx = Game.tileX((chr = (MapCharacter)target).posX, chr.posY);
			objTy = Game.tileY(chr.posX, chr.posY);
			objW = 1;
			objH = 1;
		}
		int approach[] = null;
		// Own flag 8 is cleared during the masked pass so this tile does not block its own routes,
		// and restored before the unmasked pass.
		setBlocked(false);
		if(objW <= objH && (objW != objH || posX >= target.posX))
		{
			if((approach = findSpotAlongColumn(objTx, objTy, objW, objH, special, blockedFirst)) == null)
				approach = findSpotAlongRow(objTx, objTy, objW, objH, special, blockedFirst);
		} else
		if((approach = findSpotAlongRow(objTx, objTy, objW, objH, special, blockedFirst)) == null)
			approach = findSpotAlongColumn(objTx, objTy, objW, objH, special, blockedFirst);
		setBlocked(true);
		if(approach == null)
			if(objW <= objH && (objW != objH || posX >= target.posX))
				approach = findSpotAlongColumn(objTx, objTy, objW, objH, special, true);
			else approach = findSpotAlongRow(objTx, objTy, objW, objH, special, true);
		return approach;
	}

	/**
	 * Searches the row just below the target from the middle outwards, one side and then the other
	 * per step. Width 4 at column 10 tries 12, 13, 11 and then 10, since 14 falls outside. Special
	 * targets test only the first column and then one to each side, which may lie outside the
	 * target. A spot needs clear flags and a route from here.
	 */
	private int[] findSpotAlongRow(int objTx, int objTy, int objW, int objH, boolean special, boolean blockedFirst)
	{
		int horizontalRange = objW / 2 == 0 ? 1 : objW / 2;
		int baseTx = objTx + (objW >> 1);
		int approachPosition[] = new int[2];
		boolean found = false;
		if(special) { horizontalRange = 1; baseTx = objTx; }
		// 30 is 0x1e, the same mask isOnFreeTile tests. It becomes 0 while the fallback is active.
		int blockFlags = !blockedFirst ? 30 : 0;
		if(special)
		{
			if(Game.hasTileFlags(baseTx, objTy + objH, 1, 1, blockFlags) || !isTileUsable(baseTx, objTy + objH, blockFlags))
			{
				for(int offset = 1; offset <= horizontalRange; offset++)
				{
					if(!Game.hasTileFlags(baseTx - offset, objTy + objH, 1, 1, blockFlags) && isTileUsable(baseTx - offset, objTy + objH, blockFlags))
					{
						approachPosition[0] = baseTx - offset;
						approachPosition[1] = objTy + objH;
						found = true;
						break;
					}
					if(!Game.hasTileFlags(baseTx + offset, objTy + objH, 1, 1, blockFlags) && isTileUsable(baseTx + offset, objTy + objH, blockFlags))
					{
						approachPosition[0] = baseTx + offset;
						approachPosition[1] = objTy + objH;
						found = true;
						break;
					}
				}
			} else
			{
				approachPosition[0] = baseTx;
				approachPosition[1] = objTy + objH;
				found = true;
			}
		} else
		{
			// free[] caches each column's flag test; the bounds checks before each index keep it
			// in range.
			int tileTy = objTy + objH;
			boolean free[] = new boolean[objW];
			for(int col = 0; col < objW; col++)
				if(!Game.hasTileFlags(objTx + col, tileTy, 1, 1, blockFlags))
					free[col] = true;
				else free[col] = false;
			for(int i = 0; i < horizontalRange + 1; i++)
			{
				int checkX;
				if((checkX = baseTx + i) >= objTx && checkX < objTx + objW && free[checkX - objTx] && isTileUsable(checkX, tileTy, blockFlags))
					{ approachPosition[0] = checkX; approachPosition[1] = tileTy; found = true; break; }
				if((checkX = baseTx - i) >= objTx && checkX < objTx + objW && free[checkX - objTx] && isTileUsable(checkX, tileTy, blockFlags))
					{ approachPosition[0] = checkX; approachPosition[1] = tileTy; found = true; break; }
			}
		}
		if(found) return approachPosition;
		else return null;
	}

	/**
	 * Mirror of findSpotAlongRow for the column just right of the target, scanning rows from the
	 * middle outwards.
	 */
	private int[] findSpotAlongColumn(int objTx, int objTy, int objW, int objH, boolean special, boolean blockedFirst)
	{
		int verticalRange = objH / 2 == 0 ? 1 : objH / 2;
		int baseTy = objTy + (objH >> 1);
		int approachPosition[] = new int[2];
		boolean found = false;
		if(special) { verticalRange = 1; baseTy = objTy; }
		int blockFlags = !blockedFirst ? 30 : 0;
		if(special)
		{
			if(Game.hasTileFlags(objTx + objW, baseTy, 1, 1, blockFlags) || !isTileUsable(objTx + objW, baseTy, blockFlags))
			{
				for(int offset = 1; offset <= verticalRange; offset++)
				{
					if(!Game.hasTileFlags(objTx + objW, baseTy - offset, 1, 1, blockFlags) && isTileUsable(objTx + objW, baseTy - offset, blockFlags))
					{
						approachPosition[0] = objTx + objW;
						approachPosition[1] = baseTy - offset;
						found = true;
						break;
					}
					if(!Game.hasTileFlags(objTx + objW, baseTy + offset, 1, 1, blockFlags) && isTileUsable(objTx + objW, baseTy + offset, blockFlags))
					{
						approachPosition[0] = objTx + objW;
						approachPosition[1] = baseTy + offset;
						found = true;
						break;
					}
				}
			} else
			{
				approachPosition[0] = objTx + objW;
				approachPosition[1] = baseTy;
				found = true;
			}
		} else
		{
			int tileTx = objTx + objW;
			boolean free[] = new boolean[objH];
			for(int row = 0; row < objH; row++)
				if(!Game.hasTileFlags(tileTx, objTy + row, 1, 1, blockFlags))
					free[row] = true;
				else free[row] = false;
			for(int i = 0; i < verticalRange + 1; i++)
			{
				int checkY;
				if((checkY = baseTy + i) >= objTy && checkY < objTy + objH && free[checkY - objTy] && isTileUsable(tileTx, checkY, blockFlags))
					{ approachPosition[0] = tileTx; approachPosition[1] = checkY; found = true; break; }
				if((checkY = baseTy - i) >= objTy && checkY < objTy + objH && free[checkY - objTy] && isTileUsable(tileTx, checkY, blockFlags))
					{ approachPosition[0] = tileTx; approachPosition[1] = checkY; found = true; break; }
			}
		}
		if(found) return approachPosition;
		else return null;
	}

	/**
	 * Layout: [2],[3] approach tile, [4] facing 128 when the object's x is not past that tile else
	 * 0, [5] 0 for an object, [6] handle, [7] elapsed, [8] duration, [10],[11] the entry
	 * processTimedAction pays. The object keeps the command and gets a slot for its phase.
	 */
	public final void assignPath(GameObject obj)
	{
		int moveKind;
		// -100 means no move kind, so the price is paid at once and the object gets event 11
		// instead. With no free tile beside the object there is nothing to do.
		if((moveKind = obj.getCategory()) != -100)
		{
			int approach[] = computeApproach(obj);
			if(approach == null) return;
			int target[];
			(target = Game.newCommand(this, moveKind))[2] = approach[0];
			target[3] = approach[1];
			target[4] = obj.posX <= Game.tileToPosX(approach[0], approach[1]) ? 128 : 0;
			target[5] = 0;
			target[6] = obj.handle;
			target[7] = 0;
			target[8] = obj.actionDuration(moveKind);
			target[10] = obj.data.index;
			target[11] = obj.data.kind;
			obj.target = target;
			obj.slotIndex = allocSlot(obj.getPhaseKind());
		} else { Game.payResource(obj.data); obj.onEvent(11); }
	}

	public final void assignPathDefault(GameObject obj)
	{
		assignPathWithFlag(obj, 0);
	}

	/**
	 * Same layout, with the object's icon index as the command kind and [9] as actionFlag; kinds 0
	 * and -100 do nothing. Kinds without Game.requiresApproach run from the current tile. Icon 28
	 * records Game.activeObject's entry instead of the target's.
	 */
	public final void assignPathWithFlag(GameObject obj, int actionFlag)
	{
		int approach[];
		int commandKind;
		if((approach = computeApproach(obj)) != null && (commandKind = obj.getIconIndex()) != -100 && commandKind != 0)
		{
			if(!Game.requiresApproach(commandKind))
			{
				approach[0] = Game.tileX(posX, posY);
				approach[1] = Game.tileY(posX, posY);
			}
			int tarr[];
			(tarr = Game.newCommand(this, commandKind))[2] = approach[0];
			tarr[3] = approach[1];
			tarr[4] = obj.posX <= Game.tileToPosX(approach[0], approach[1]) ? 128 : 0;
			tarr[5] = 0;
			tarr[6] = obj.handle;
			tarr[7] = 0;
			tarr[8] = obj.actionDuration(commandKind);
			tarr[9] = actionFlag;
			if(obj.getIconIndex() == 28) { tarr[10] = Game.activeObject.data.index; tarr[11] = Game.activeObject.data.kind; }
			else { tarr[10] = obj.data.index; tarr[11] = obj.data.kind; }
			obj.target = tarr;
			obj.slotIndex = allocSlot(obj.getPhaseKind());
		}
	}

	/**
	 * Character variant: [5] is 1, the kind comes from the target's dialogue state, the duration
	 * from Game.actionDuration, and the target's dialogue entry is recorded, so the target needs a
	 * dialogue.
	 */
	final void assignCharacterPath(MapCharacter target, int actionFlag)
	{
		int approach[];
		int commandKind;
		if((approach = computeApproach(target)) != null && (commandKind = target.dialogueIconKind()) != -100 && commandKind != 0)
		{
			if(!Game.requiresApproach(commandKind))
			{
				approach[0] = Game.tileX(posX, posY);
				approach[1] = Game.tileY(posX, posY);
			}
			int tarr[];
			(tarr = Game.newCommand(this, commandKind))[2] = approach[0];
			tarr[3] = approach[1];
			tarr[4] = target.posX <= Game.tileToPosX(approach[0], approach[1]) ? 128 : 0;
			tarr[5] = 1;
			tarr[6] = target.handle;
			tarr[7] = 0;
			tarr[8] = durationOf(commandKind);
			tarr[9] = actionFlag;
			tarr[10] = target.dialogue.index;
			tarr[11] = target.dialogue.kind;
			target.target = tarr;
			target.slotIndex = allocSlot(target.getPhaseKind());
		}
	}

	/**
	 * When visible and not already targeted, a character with active or pending dialogue sends
	 * Game.player to it with flag 0.
	 */
	public final void onDeactivate()
	{
		if(isVisible() && target == null)
			if(activeDialogue != null)
				Game.player.assignCharacterPath(this, 0);
			else
			if(pendingDialogue != null)
				Game.player.assignCharacterPath(this, 0);
	}

	/**
	 * 61 for an active dialogue, -4 for pending text, and 0, which the assign methods reject,
	 * otherwise.
	 */
	private int dialogueIconKind()
	{
		if(activeDialogue != null)
			return 61;
		if(pendingDialogue != null)
			return -4;
		else
			return 0;
	}

	/**
	 * The command array is ignored.
	 */
	public final void onInit(int[] data)
	{
		resetState();
	}

	/**
	 * Fires event 23 for this dialogue, then opens menu 6 with this as dialogue actor, or shows
	 * the pending text once and drops it. Clearing target lets onDeactivate assign this character
	 * again.
	 */
	private void resetState()
	{
		Game.fireEvent(23, dialogue, this, 1);
		if(activeDialogue != null)
		{
			Game.dialogueActor = this;
			Game.setScreenState(2);
			Game.openMenu(6);
		} else
		if(pendingDialogue != null)
		{
			Game.showText(pendingDialogue.kind);
			pendingDialogue = null;
		}
		target = null;
	}

	/**
	 * Ignored while paused.
	 */
	public final void startDialogue(ResourceEntry entry)
	{
		if(Game.isPaused())
			return;
		setDialogue(entry, null);
	}

	/**
	 * A non-null entry enters phase 3, arms the timeout at its int 12 times 60000 later, and
	 * starts a timer for this character.
	 */
	public final void setDialogue(ResourceEntry entry, GameObject visited)
	{
		if(entry == null)
		{
			// Phase 4 plays the closing animation, and updateSprite returns to phase 0 once it
			// completes. The building is halted and detached.
			phase = 4;
			activeDialogue = null;
			nextTick = 0L;
			lastTick = 0L;
			if(building != null)
			{
				building.setStateCode(1);
				building.visitor = null;
				building = null;
			}
		} else
		{
			phase = 3;
			activeDialogue = entry;
			lastTick = Game.currentTime();
			nextTick = Game.timeAfter((long)(activeDialogue.getInt(12) * 60000));
			building = visited;
			Game.startTimer(this);
		}
	}

	/**
	 * Flag 8 lies in mask 30, so other searches and routes see the tile as taken.
	 */
	public final void setBlocked(boolean block)
	{
		if(block)
		{
			Game.setTileFlags(Game.tileX(posX, posY), Game.tileY(posX, posY), 1, 1, 8);
			return;
		} else
		{
			Game.clearTileFlags(Game.tileX(posX, posY), Game.tileY(posX, posY), 1, 1, 8);
			return;
		}
	}

	/**
	 * A path gives frame 4, a held command its own frame, otherwise 0; the facing offset is added
	 * and play is called every tick. Only kind 0 advances the shared pathFollower here.
	 */
	private void updateAnimation(int dt)
	{
		int frame = 0;
		if(pathTarget >= 0)
			frame = 4;
		else
		if(hasTarget())
			frame = getAnimationFrame();
		sprite.play(frame + fixedMultiply(facing, 4), -1);
		sprite.advance(dt);
		if(kind == 0) pathFollower.advance(dt);
	}

	/**
	 * Characters without a dialogue use frame 0 in phase 0 and 4 in phase 1. With one, frames come
	 * from its ints per phase, and phase 4 plays with mode 2 except in tutorial mode. The
	 * companion shows 16 in phase 3, 8 while text is pending, and otherwise gives up its handle.
	 */
	private void updateSprite(int dt)
	{
		int frame = -1;
		int playMode = -1;
		int companionAnim = pendingDialogue != null ? 8 : -1;
		sprite.advance(dt);
		// Phase 4 ends when its animation completes, or at once when animations are off.
		if(phase == 4 && (sprite.isComplete() || !Game.animationsEnabled()))
			phase = 0;
		if(dialogue == null)
			switch(phase)
			{
			case 1:
				frame = 4;
				break;

			case 0:
				frame = 0;
				break;
			}
		else
			switch(phase)
			{
			case 0:
				// The idle animation restarts only when animIndex is above int 5 plus 1; otherwise
				// -1 leaves the current animation running.
				frame = sprite.animIndex > dialogue.getInt(5) + 1 ? dialogue.getInt(5) : -1;
				break;

			case 1:
				frame = dialogue.getInt(6);
				break;

			case 4:
				frame = dialogue.getInt(8);
				if(!Game.tutorialMode)
					playMode = 2;
				break;

			case 3:
				frame = dialogue.getInt(7);
				companionAnim = 16;
				break;
			}
		// play runs only when the frame or facing changes, so an animation in progress is not
		// restarted each tick.
		if(frame > -1 && (frame != sprite.animIndex || facing != previousFacing))
			sprite.play(frame + fixedMultiply(facing, 4), playMode);
		if(companion != null)
			if(companionAnim > -1)
			{
				if(companion.handle < 0)
					companion.acquireHandle();
				companion.retargetBehind();
				companion.setAnimation(companionAnim, -1);
			} else
			if(companion.handle >= 0)
				companion.releaseHandle();
	}

	public final boolean isWaiting()
	{
		if(pathTarget >= 0)
			return true;
		else
			return false;
	}

	/**
	 * Route check from the current tile to the given tile, avoiding tiles with any blockFlags bit.
	 */
	private boolean isTileUsable(int tx, int ty, int blockFlags)
	{
		return Game.canReach(Game.tileX(posX, posY), Game.tileY(posX, posY), tx, ty, -1, -1, 3, blockFlags);
	}

	/**
	 * Returns false when already on the tile, which only drops any path, or when no route exists.
	 * The first failed masked check switches to the unmasked route; while blockedFirst stays set,
	 * every later route is unmasked and sets blockedSecond.
	 */
	private boolean tryMoveTo(int tx, int ty)
	{
		if(tx == Game.tileX(posX, posY) && ty == Game.tileY(posX, posY))
		{
			stopPath();
		} else
		{
			int blockFlags = 0;
			boolean tileUsable;
			if(blockedFirst) { blockedSecond = true; tileUsable = isTileUsable(tx, ty, 0); }
			else
				if(!(tileUsable = isTileUsable(tx, ty, 30)))
				{
					blockedFirst = true;
					tileUsable = isTileUsable(tx, ty, 0);
				}
			if(tileUsable)
			{
				// Clear this tile's flag 8 before leaving it. moveTarget starts at the current
				// position, also between two tiles, so advancePath measures the first leg from
				// here, and pathStep -1 makes it read node 0, the first tile after this one.
				setBlocked(false);
				Game.freePath(pathTarget);
				moveTarget[0] = posX;
				moveTarget[1] = posY;
				pathTarget = Game.allocatePath();
				pathStep = -1;
				advancePath(false);
				pathFollower.setImage(Game.images[87]);
				pathFollower.play(PathFollower.LOOP, 1);
				pathFollower.play(88, -1);
				return true;
			}
		}
		return false;
	}

	/**
	 * Frees the path handle; isWaiting then reports false.
	 */
	public final void stopPath()
	{
		Game.freePath(pathTarget);
		pathTarget = -1;
		pathStep = -1;
	}

	/**
	 * Snaps exactly onto the node, stops, clears moveTarget and re-blocks the tile. Kind 1 goes
	 * idle, and kind 0 resets Game's player state and returns. In stage 1, scenes 104 and 120
	 * become a wagon or ox object and leave Game.travelers.
	 */
	private void arrive()
	{
		setPixelPosition(moveTarget[0] << 8, moveTarget[1] << 8);
		velY = 0;
		velX = 0;
		moveTarget[1] = moveTarget[0] = -1;
		setBlocked(true);
		if(blockedSecond) { blockedFirst = false; blockedSecond = false; }
		if(kind == 1)
			phase = 0;
		if(kind == 0)
		{
			Game.setPlayerState(0);
			return;
		}
		if(Game.stage == 1) switch(sceneIndex)
		{
		case 104:
		{
			GameObject.createNamed(owner, posX, posY, 3, "wagon", 0, false, false);
			Game.unregisterActor(handle);
			Game.travelers[3] = null;
			return;
		}
		case 120:
		{
			GameObject.createNamed(owner, posX, posY, 4, "ox", 1, false, false).setAnimation(1, -1);
			Game.unregisterActor(handle);
			Game.travelers[2] = null;
			break;
		}
		}
	}

	/**
	 * Takes the next node. When none is left, or tempBlock is set and the node has a mask 30 flag,
	 * the walk ends in arrive. Otherwise the node becomes moveTarget, and the velocity is 12 times
	 * the rounded direction.
	 */
	private void advancePath(boolean tempBlock)
	{
		short step[];
		if((step = Game.getPathNode(pathTarget, ++pathStep)) != null && tempBlock && Game.hasTileFlags(step[0], step[1], 1, 1, 30))
			step = null;
		if(step == null)
		{
			stopPath();
			arrive();
			return;
		}
		int oldTargetX = moveTarget[0], oldTargetY = moveTarget[1];
		moveTarget[0] = Game.tileToPosX(step[0], step[1]);
		moveTarget[1] = Game.tileToPosY(step[0], step[1]);
		int dist = Game.sqrt((moveTarget[0] - oldTargetX) * (moveTarget[0] - oldTargetX) + (moveTarget[1] - oldTargetY) * (moveTarget[1] - oldTargetY), 24);
		// rounded unit direction in 8.8 fixed point
		int cosX = dist == 0 ? 0 : (int)(((long)((moveTarget[0] - oldTargetX) << 8) << 8 << 1) / dist + 1L) >> 1;
		int i = 12 * cosX;
		// Same rounding as cosX: doubling, adding 1 and halving gives the nearest value, so a
		// doubled quotient of 7 yields 4 rather than 3.
		int sinY = dist == 0 ? 0 : (int)(((long)((moveTarget[1] - oldTargetY) << 8) << 8 << 1) / dist + 1L) >> 1;
		int j = 12 * sinY;
		// From the second node on, a direction change snaps onto the node just passed so overshoot
		// does not build up, then turns to face the new node.
		if(pathStep > 0 && (velX != i || velY != j))
		{
			setPixelPosition(oldTargetX << 8, oldTargetY << 8);
			if(i != 0 || j != 0)
				faceTowards(step[0], step[1]);
		}
		velX = i;
		velY = j;
	}

	/**
	 * An axis counts as reached once the position equals the target or has passed it in the
	 * direction of travel. When both axes are reached, the next node is taken, or without a path
	 * the walk ends.
	 */
	private void moveStep(boolean tempBlock, int dt)
	{
		setPixelPosition(offsetX + Game.fixedMul(velX, dt), offsetY + Game.fixedMul(velY, dt));
		int reached[] = { 0, 0 };
		if((posX > moveTarget[0] && velX > 0) || (posX < moveTarget[0] && velX < 0) || posX == moveTarget[0])
			reached[0] = 1;
		if((posY > moveTarget[1] && velY > 0) || (posY < moveTarget[1] && velY < 0) || posY == moveTarget[1])
			reached[1] = 1;
		if(reached[0] != 0 && reached[1] != 0)
			if(isWaiting())
			{
				advancePath(tempBlock);
				// Kind 0 adds dt to stat 1 per node reached.
				if(kind == 0) Game.addStat(1, dt);
			} else { arrive(); return; }
	}

	public final boolean hasTarget()
	{
		if(currentAction != null)
			return true;
		else
			return false;
	}

	/**
	 * With null, true when there is no command or it has no target. Otherwise both the type [5]
	 * and the handle [6] must match.
	 */
	public final boolean matchesTarget(Actor actor)
	{
		if(actor == null)
		{
			if(currentAction == null || currentAction[5] == -1 || currentAction[6] == -1)
				return true;
			else
				return false;
		} else
		if(currentAction != null && currentAction[5] == actor.actorType && currentAction[6] == actor.handle)
			return true;
		else
			return false;
	}

	public final void onCommand(int[] ai)
	{
		switch(ai[1])
		{
		case 1:
			if(tryMoveTo(ai[2], ai[3]))
			{
				pathFollower.setImage(Game.images[87]);
				pathFollower.play(PathFollower.LOOP, 1);
				pathFollower.play(88, -1);
				break;
			}
			// No route: the command is not stored.
			return;

		default:
			// An object that already offers a choice for this command has it applied and finished
			// at once, with no walk and without storing the command.
			if(ai[5] == 0)
			{
				GameObject statusObj;
				int statusId;
				if((statusId = (statusObj = Game.objects[ai[6]]).findTargetFor(ai)) != -1)
				{
					GameObject.applyChoice(statusId);
					finishAction(ai);
					return;
				}
			}
			// Walks only when off the approach tile; the timer runs after arrival.
			if(Game.tileX(posX, posY) != ai[2] || Game.tileY(posX, posY) != ai[3])
				tryMoveTo(ai[2], ai[3]);
			// Kind 0 hides the marker and, outside the tutorial, clears flag 10 until clearTarget
			// sets it again.
			if(kind == 0) { pathFollower.stop(); if(!Game.tutorialMode) Game.setFlag(10, false); }
			break;
		}
		currentAction = ai;
	}

	/**
	 * Frees the target's display slot, then awards the command's item.
	 */
	private void applyEffect(int[] action)
	{
		Actor target;
		if((target = findTargetEntity(action)) != null && target.slotIndex > -1)
			{ clearSlot(target.slotIndex); target.slotIndex = -1; }
		triggerEvent(action);
	}

	/**
	 * Kinds 7 and 11 award only for subtype 3 objects, and 59 and 10 also reset a kind 4 object's
	 * timer. A non-negative award result is saved in [12].
	 */
	private static void triggerEvent(int[] action)
	{
		int result = -1;
		GameObject targetObj;
		switch(action[1])
		{
		case 5:
			result = Game.awardItem(13, 1, true);
			break;

		case 6:
			result = Game.awardItem(26, 1, true);
			break;

		case 7:
			if((targetObj = Game.objects[action[6]]) != null && targetObj.subtype == 3)
				result = Game.awardItem(11, 1, true);
			break;

		default:
			break;

		case 11:
			if((targetObj = Game.objects[action[6]]) != null && targetObj.subtype == 3)
				result = Game.awardItem(11, 1, true);
			break;

		case 59:
			result = Game.awardItem(21, 1, true);
			if((targetObj = Game.objects[action[6]]) != null && targetObj.kind == 4)
				targetObj.resetKindFourTimer();
			break;

		case 10:
			result = Game.awardItem(12, 1, true);
			if((targetObj = Game.objects[action[6]]) != null && targetObj.kind == 4)
				targetObj.resetKindFourTimer();
			break;

		case 8:
			result = Game.awardItem(35, 1, true);
			break;

		case 9:
			result = Game.awardItem(34, 1, true);
			break;
		}
		if(result > -1)
			action[12] = result;
	}

	/**
	 * [5] 0 resolves through Game.objects and 1 through Game.characters by handle [6]; a null
	 * command or other type gives null.
	 */
	static Actor findTargetEntity(int[] action)
	{
		Actor target = null;
		if(action != null)
			switch(action[5])
			{
			case 0:
				target = Game.objects[action[6]];
				break;

			case 1:
				target = Game.characters[action[6]];
				break;
			}
		return target;
	}

	/**
	 * The effect is applied on the first call, while [7] is still 0. A vanished target, or an
	 * object whose getActionForNoValue is neither -1 nor -4, sets [7] to [8], so the command ends
	 * this tick without results. Duration 3000 with dt 1000 completes on the third call.
	 */
	private void processTimedAction(int dt)
	{
		Actor lastTarget = null;
		switch(currentAction[5])
		{
		case 0:
			if((lastTarget = Game.objects[currentAction[6]]) == null || ((GameObject)lastTarget).getActionForNoValue() != -1 && ((GameObject)lastTarget).getActionForNoValue() != -4)
				{ lastTarget = null; currentAction[7] = currentAction[8]; }
			break;

		case 1:
			if((lastTarget = Game.characters[currentAction[6]]) == null)
				{ lastTarget = null; currentAction[7] = currentAction[8]; }
			break;
		}
		if(lastTarget != null)
			pushFacing(currentAction[4]);
		if(currentAction[7] == 0)
			applyEffect(currentAction);
		currentAction[7] += dt;
		if(currentAction[7] >= currentAction[8])
		{
			if(lastTarget != null)
			{
				ResourceEntry entry = Game.getEntry(currentAction[10], currentAction[11]);
				switch(currentAction[1])
				{
				// Kind 11 pays the entry, posts event 10, and clears the object's flag 16 after
				// its event.
				case 11:
					Game.payResource(entry);
					Game.postEvent(10, lastTarget);
					lastTarget.target = null;
					lastTarget.onEvent(currentAction[1]);
					((GameObject)lastTarget).clearFlags(16);
					break;

				// Kind 28 initialises the target, pays the entry and passes the event to an
				// object's farmer.
				case 28:
					lastTarget.onInit(currentAction);
					Game.payResource(entry);
					if(lastTarget.actorType == 0 && ((GameObject)lastTarget).farmer != null)
						((GameObject)lastTarget).farmer.onEvent(currentAction[1]);
					break;

				default:
					lastTarget.onInit(currentAction);
					if(kind == 0) lastTarget.onEvent(currentAction[1]);
					// Away from home kind 0 sends an object no event; other kinds always do.
					if((kind != 0 || Game.isOwnFarm()) && lastTarget.actorType == 0)
						((GameObject)lastTarget).sendSingleEvent(currentAction[1]);
					break;
				}
				// Outside the tutorial the game refreshes, and on the own farm with item 7 used
				// up, choice 7 is applied.
				if(!Game.tutorialMode)
				{
					Game.refresh();
					if(Game.isOwnFarm() && Game.itemCount(7) <= 0)
						GameObject.applyChoice(7);
				}
			}
			clearTarget();
		}
	}

	/**
	 * Base animation per command kind for updateAnimation. Kind 6 depends on the object's state,
	 * 11 on its subtype, and -1 means none applies.
	 */
	private int getAnimationFrame()
	{
		if(!hasTarget())
			return -1;
		switch(currentAction[1])
		{
		case 1:
			return 4;

		case 56:
			return 8;

		case 8:
			return 76;

		case 7:
			return 8;

		case 46:
			return 16;

		case 3:
			return 68;

		case 60:
			return 96;

		case 31:
			return 80;

		case 5:
			return 44;

		case 39:
			return 24;

		case 9:
			return 72;

		case 59:
			return 88;

		case 10:
			return 40;

		case 28:
			return 64;

		case 6:
		{
			GameObject stone;
			if((stone = Game.objects[currentAction[6]]) != null && stone.state != 2)
				return 12;
			else
				return 48;
		}
		case 11:
		{
			GameObject obj;
			if((obj = Game.objects[currentAction[6]]).subtype == 3)
				return 8;
			if(obj.subtype == 0)
				return 48;
			break;
		}
		default:
			break;
		}
		return -1;
	}

	/**
	 * Frame of image 87 drawn over the progress bar; unlisted kinds use 182.
	 */
	private int getIconId()
	{
		if(!hasTarget())
			return -1;
		switch(currentAction[1])
		{
		case 31:
			return 183;

		case 3:
			return 183;

		case 7:
		case 56:
			return 181;

		case 45:
			return 181;

		case 5:
			return 208;

		case 9:
			return 209;

		case 55:
			return 181;

		case 8:
			return 210;

		case 10:
			return 185;

		default:
			return 182;

		case 28:
			return 184;

		case 11:
			return 181;

		case 6:
			return 184;
		}
	}

	/**
	 * Places the shared marker at the command tile. While 0 < [7] <= [8], it draws the bar frames
	 * and clips frame 179 to the finished share.
	 */
	public final void renderProgress()
	{
		if(hasTarget())
		{
			if(pathFollower.animIndex >= 0)
			{
				int i = Actor.toScreenX(Game.tileToPosX(currentAction[2], currentAction[3]));
				int j = Actor.toScreenY(Game.tileToPosY(currentAction[2], currentAction[3]));
				pathFollower.anchorX = i;
				pathFollower.anchorY = j;
				pathFollower.applyPosition();
			}
			if(currentAction[8] > 0 && currentAction[7] > 0 && currentAction[7] <= currentAction[8])
			{
				Image icon = Game.images[87];
				int originY = anchorY + 50;
				icon.paint(Game.graphics, 178, anchorX, originY, 0, 0, 0);
				icon.paint(Game.graphics, 180, anchorX, originY, 0, 0, 0);
				icon.paint(Game.graphics, getIconId(), anchorX, originY, 0, 0, 0);
				// clip the bar frame to the elapsed part of the action
				int destX = anchorX + icon.frameOffsetX(179);
				// A 60 pixel frame at 500 of 2000 elapsed is clipped to 15 pixels.
				int destW = icon.frameWidth(179) * currentAction[7] / currentAction[8];
				Game.setClip(Game.graphics, destX, 0, destW, 480, true);
				icon.paint(Game.graphics, 179, anchorX, originY, 0, 0, 0);
				// Restores the clip to the full 800 by 480 area.
				Game.setClip(Game.graphics, 0, 0, 800, 480, true);
			}
		}
	}

	/**
	 * Ends the current command early.
	 */
	public final void onAction()
	{
		if(currentAction != null) finishAction(currentAction);
	}

	/**
	 * Advances an object target's animation, releases its resources for kind 11, and detaches the
	 * target. The stored command is cleared only when it is the one ended, so onCommand's
	 * immediate path keeps the earlier one.
	 */
	private void finishAction(int[] ainstruction)
	{
		Actor target;
		switch((target = findTargetEntity(ainstruction)) == null ? -1 : target.actorType)
		{
		default:
			break;

		case 0:
			((GameObject)target).tickAnimation();
			break;
		}
		switch(ainstruction[1])
		{
		default:
			break;

		case 11:
			if(target != null) ((GameObject)target).releaseResources(true, true);
			break;
		}
		if(target != null)
			target.target = null;
		if(ainstruction == currentAction)
			clearTarget();
	}

	/**
	 * Also sets flag 10, which onCommand cleared for kind 0.
	 */
	private void clearTarget()
	{
		currentAction = null;
		Game.setFlag(10, true);
	}

	private static int durationOf(int commandKind)
	{
		return Game.actionDuration(commandKind);
	}
}
