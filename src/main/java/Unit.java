/**
 * A map unit run by a phase machine: setState enters a phase, clearing target and path, setting
 * timer and speed or spawning effects, then picks its animation, and update counts the timer down
 * each frame and acts on the phase. Idle (2) times out into a roam (3); phase 6 and damage (7)
 * lead to fleeing (4); health at zero gives 8 and then 9, which tears the unit down. Moves go
 * through transitionTo, which finds a free tile, requests a route from Game, and walks it segment
 * by segment with stepPath and advanceTowardTarget.
 */
final class Unit extends Actor {
	ResourceEntry data;
	int facing;
	int pathId;
	int pathStep;
	int[] destination;
	int timer;
	int health;
	int speed;
	int fixedX;
	int fixedY;
	Actor effect;
	Actor healthBar;

	public Unit(
		int owner, 
		int tileX, 
		int tileY, 
		ResourceEntry data)
	{
		super();
		reset();
		actorType = 7;
		this.owner = owner;
		layer = 1;
		int pixelX = Game.tileToPosX(tileX, tileY);
		int pixelY = Game.tileToPosY(tileX, tileY);
		setPixelPosition(pixelX << 8, pixelY << 8);
		this.data = data;
		sceneIndex = this.data.getInt(3);
		spriteIndex = this.data.getInt(5);
		variant = 0;
		startAnimation(sceneIndex, spriteIndex, -1, true);
		setMode(2);
		handle = Game.registerActor(this);
		updateBounds(true);
		layoutSlots();
		// Sets tile flag 16 on the spawn tile; dispose and moveToTile clear it, and snapToTarget
		// sets it again on arrival.
		setTileOccupied(true);
		facing = 0;
		pathId = -1;
		pathStep = -1;
		destination = new int[] { -1, -1 };
		effect = null;
		health = this.data.getInt(19);
		healthBar = Actor.createStatusBar(posX, posY, health, 1);
		setState(0);
	}

	/**
	 * Undoes the constructor's path, tile flag, registration, effect and health bar; the null
	 * healthBar makes update skip it.
	 */
	private void dispose() {
		clearPath();
		clearTarget();
		setTileOccupied(false);
		Game.unregisterActor(handle);
		updateEffect(-1, 0);
		effect = null;
		healthBar.recycle();
		healthBar = null;
	}

	public final void setState(int state) {
		switch (state) {
		case 2:
		{
			clearTarget();
			clearPath();
			// Idle lasts a random time between data entries 25 and 26 in seconds, converted to ms:
			// entries 2 and 5 give randomRange(2000, 5001).
			timer = Game.randomRange(this.data.getInt(25) * 1000, this.data.getInt(26) * 1000 + 1);
			break;
		}
		case 3:
			speed = this.data.getInt(20);
			break;
		case 4:
			timer = 3000;
			speed = this.data.getInt(21);
			break;
		case 6:
			if (effect == null) {
				effect = Actor.createMarker(27, 0, 0, this);
			}
			updateEffect(3, this.data.getInt(30));
			clearTarget();
			clearPath();
			timer = 2000;
			speed = this.data.getInt(21);
			break;
		case 7:
			clearTarget();
			clearPath();
			break;
		case 8:
		{
			clearTarget();
			clearPath();
			// Rows {2, 1} and {3, entry 28} describe the group spawned for the death burst; its
			// sprite is preloaded first and every spawned actor is launched.
			int[][] deathInfo = new int[2][2];
			deathInfo[0][0] = 2;
			deathInfo[0][1] = 1;
			deathInfo[1][0] = 3;
			deathInfo[1][1] = this.data.getInt(28);
			Game.preloadSprite(this.data, deathInfo[1][1]);
			Actor[] burst = Actor.spawnGroup(this, deathInfo, true);
			int i = 0;
			for (; i < burst.length; i++)
				burst[i].launch();
			break;
		}
		case 9:
			dispose();
			Game.onUnitDestroyed();
			break;
		}
		// Phase 9 has no animation case, so after dispose updateAnimation leaves the sprite alone.
		phase = state;
		updateAnimation();
	}

	private void updateAnimation() {
		int animIndex = -1;
		int loops = -1;
		boolean newAnim = false;
		switch (phase) {
		case 0:
			animIndex = data.getInt(5) + 0;
			break;

		case 2:
			animIndex = data.getInt(5) + 0;
			break;

		case 3:
			animIndex = data.getInt(5) + 4;
			break;

		case 4:
			animIndex = data.getInt(5) + 8;
			break;

		case 6:
			animIndex = data.getInt(5) + 12;
			break;

		case 7:
			animIndex = data.getInt(5) + 20;
			loops = 1;
			newAnim = true;
			break;
		case 8:
			animIndex = data.getInt(5) + 12;
			loops = 1;
			newAnim = true;
		}
		if (animIndex > -1) {
			// Each phase owns four consecutive animations, one per quarter of facing: facing 200
			// adds 200 * 4 / 256 = 3.
			int animation = animIndex + facing * 4 / 256;
			// A matching looping animation keeps playing; phases 7 and 8 force a restart and play
			// once.
			if (this.sprite != null
					&& (sprite.animIndex != animation || 
					newAnim)) {
				sprite.stop();
				this.sprite.play(animation, loops);
			}
		}
	}

	private void updateEffect(int state, int weapon) {
		if (!Game.animationsEnabled()) {
			return;
		}
		if (effect == null) {
			return;
		}
		// A state above -1 claims a handle if needed, aims the effect with the weapon value and
		// plays that state once; -1 releases the handle and stops it.
		if (state > -1) {
			if (effect.handle < 0) {
				effect.acquireHandle();
			}
			effect.retarget(weapon);
			effect.setAnimation(state, 1);
		} else {
			if (effect.handle >= 0)
				effect.releaseHandle();
			effect.setAnimation(-1, -1);
		}
	}

	public final void update(int elapsedMS) {
		advanceSprite(elapsedMS);
		timer -= elapsedMS;
		boolean stopped;
		int objId;
		switch (phase) {
		default:
			break;

		case 2:
			if (timer <= 0) {
				transitionTo(2, 6, 3, 2);
			}
			break;

		case 3:
			// Roaming moves while a path or an unreached destination remains; touching an
			// interactable object hands control to Game.interact and skips the stop check this
			// frame.
			if (hasPath()
					|| (destination[0] >= 0 
						&& posX != destination[0])
					|| (destination[1] >= 0 && 
							posY != destination[1])) {
				stopped = advanceTowardTarget(elapsedMS);
				updateAnimation();
				if ((objId = Game.findObjectAt(this)) > -1
						&& Game.canInteract(objId, this)) {
					Game.interact(objId, this);
					break;
				}
				if (stopped) {
					setState(2);
				}
			}
			break;

		case 6:
			if (timer <= 0) {
				updateEffect(-1, 0);
				transitionTo(2, 6, 4, 2);
			}
			break;

		case 7:
			if (sprite.isComplete()) {
				clearTarget();
				clearPath();
				int[][] spawnInfo = new int[2][2];
				spawnInfo[0][0] = 3;
				spawnInfo[0][1] = data.getInt(27);
				Game.preloadSprite(data, spawnInfo[0][1]);
				Actor.spawnGroup(this, spawnInfo, true);
				transitionTo(2, 6, 4, 2);
			}
			break;

		case 8:
			if (sprite.isComplete()) {
				setState(9);
			}
			break;

		case 4:
			if (timer <= 0) {
				clearTarget();
				clearPath();
				setState(2);
				break;
			}
			// When fleeing stops, transitionTo runs with success -1, so a new route keeps phase 4
			// and only a failed search drops back to idle; each object reached costs 10 health
			// through loseHealth, which switches to phase 7 or 8.
			boolean goHome = false;
			if (!hasPath()
					&& (destination[0] < 0 
						|| posX == destination[0])
					&& (destination[1] < 0 
						|| posY == destination[1])) {
				goHome = true;
			} else {
				stopped = advanceTowardTarget(elapsedMS);
				updateAnimation();
				if ((objId = Game.findObjectAt(this)) > -1
						&& Game.canInteract(objId, this)) {
					Game.interact(objId, this);
					loseHealth(10);
				} else if (stopped) {
					goHome = true;
				}
			}
			if (goHome) {
				transitionTo(2, 6, -1, 2);
			}
			break;
		}
		if (healthBar != null) {
			healthBar.setParam0(health);
			healthBar.setPosition(posX, posY + 25);
		}
	}

	private void transitionTo(
			int minRangeInTiles,
			int maxRangeInTiles, 
			int successState,
			int failState) {
		int[] spot;
		// Fails when no free tile turns up or moveToTile refuses.
		if ((spot = 
				findFreeTile(minRangeInTiles, maxRangeInTiles)) != null
			&& moveToTile(spot[0], spot[1])) {
			if (successState != -1) {
				setState(successState);
			}
		} else {
			setState(failState);
		}
	}

	public final void render() {
		// While dying, drawing is skipped whenever bit 0x100 of the time is set, so the unit
		// blinks in 256-unit windows.
		if (phase == 8
				&& (Game.currentTime() & 0x100L) == 0L) {
			return;
		}
		sprite.anchorX = anchorX;
		sprite.anchorY = anchorY;
		sprite.applyPosition();
	}

	private void advanceSprite(int elapsedMS) {
		sprite.advance(elapsedMS);
	}

	private void setTileOccupied(boolean occupied) {
		if (occupied) {
			Game.setTileFlags(Game.tileX(posX, posY), Game.tileY(posX, posY), 1, 1, 16);
		} else {
			Game.clearTileFlags(Game.tileX(posX, posY), Game.tileY(posX, posY), 1, 1, 16);
		}
	}

	private int[] findFreeTile(
			int minRadius,
			int maxRadius)
	{
		int spread = maxRadius - minRadius;
		int attempts = 10;
		// Runs up to 11 tries, with attempts going from 10 down to 0.
		for (; attempts >= 0; attempts--) {
			int baseX = Game.tileX(posX, posY);
			int baseY = Game.tileY(posX, posY);
			int x;
			int y;
			if (Game.hasSpotFor(this)) {
				Game.reserveSpot(this);
				int[] found = Game.reservedSpot();
				x = found[0];
				y = found[1];
			} else {
				// Random offsets are pushed out by minRadius: with min 2 and max 6, dx 3 becomes
				// 5, while dx 0 becomes -2 and dx -4 becomes -6.
				int dx = Game.randomRange(-spread,
						spread + 1);
				int dy = Game.randomRange(-spread,
						spread + 1);
				int offsetX = dx > 0 ? dx 
								+ minRadius : dx + -minRadius;
				int offsetY = dy > 0 ? dy 
								+ minRadius : dy + -minRadius;
				x = baseX + offsetX;
				y = baseY + offsetY;
			}
			// A tile is taken only inside the map and with none of flag bits 30, which include the
			// occupancy flag 16.
			if (x >= 0
					&& x < Game.mapTilesWide
					&& y >= 0
					&& y < Game.mapTilesHigh
					&& !Game.hasTileFlags(x, y, 1, 1,
							30)) {
				return new int[] { x, y };
			}
		}
		return null;
	}

	private void faceTowards(int tileX, int tileY) {
		int x = tileX - Game.tileX(posX, posY);
		int y = tileY - Game.tileY(posX, posY);
		int angle = Game.atan2(x << 8,
				y << 8);
		// Adds 32 before wrapping into 0..255, so angle 240 gives 272 & 255 = 16.
		facing = 32 + angle & 255;
	}

	public final boolean isActionable() {
		return phase != 7 && phase != 8;
	}

	public final void onActivate() {
		Game.onUnitActivated(this);
	}

	public final boolean isVulnerable() {
		return phase != 4
				&& phase != 6 
				&& phase != 7
				&& phase != 8;
	}

	public final void loseHealth(int damage) {
		// Health floors at 0: 15 minus 10 leaves 5 and enters phase 7, while 8 minus 10 gives 0
		// and enters phase 8.
		health = health - damage > 0 ? health - damage : 0;
		if (health <= 0) {
			setState(8);
		} else {
			setState(7);
		}
	}

	public final void onEvent(int eventCode) {
		Game.fireEvent(eventCode, data, this, 1);
	}

	private boolean hasPath() {
		return pathId >= 0;
	}

	public final void clearPath() {
		Game.freePath(pathId);
		pathId = -1;
		pathStep = -1;
	}

	private void clearTarget() {
		destination[1] = -1;
		destination[0] = -1;
	}

	private void snapToTarget() {
		int x = destination[0];
		int y = destination[1];
		setPixelPosition(x << 8, y << 8);
		velY = 0;
		velX = 0;
		clearTarget();
		setTileOccupied(true);
	}

	private boolean canReach(int tileX, int tileY) {
		if (Game.isBlocked()) {
			return false;
		}
		// Asks Game for a route from the current tile using flag mask 30, the same bits
		// findFreeTile avoids.
		return Game.canReach(Game.tileX(posX, posY),
			Game.tileY(posX, posY), tileX, tileY, -1, -1, 3, 30);
	}

	private boolean moveToTile(int tileX, int tileY) {
		// Already standing on the target clears the path and returns false, so transitionTo treats
		// it as failure.
		if (tileX == Game.tileX(posX, posY)
			&& tileY == Game.tileY(posX, posY)) {
			clearPath();
		} else if (canReach(tileX, tileY)) {
			// The tile flag is cleared before leaving, and destination is set to the current
			// position so stepPath takes it as the first segment's start.
			setTileOccupied(false);
			Game.freePath(pathId);
			destination[0] = posX;
			destination[1] = posY;
			pathId = Game.allocatePath();
			pathStep = -1;
			stepPath();
			return true;
		}
		return false;
	}

	private boolean stepPath() {
		// The previous destination becomes the start of the new segment; a null node means the
		// path is done.
		int lastX = destination[0];
		int lastY = destination[1];
		short[] target;
		if ((target =
			Game.pathNode(pathId, ++pathStep)) == null) {
			return true;
		}
		destination[0] = Game.tileToPosX(target[0], target[1]);
		destination[1] = Game.tileToPosY(target[0], target[1]);
		int targetX = Game.tileX(destination[0], destination[1]);
		int targetY = Game.tileY(destination[0], destination[1]);
		int minX = Game.tileX(posX, posY);
		int minY = Game.tileY(posX, posY);
		if (targetX == minX && targetY == minY) {
			if ((target =
				Game.pathNode(pathId, ++pathStep)) == null) {
				return true;
			}
		}
		int distSqr =
			(destination[0] - lastX)
			* (destination[0] - lastX)
			+ (destination[1] - lastY) 
			* (destination[1] - lastY);
		int length = Game.sqrt(distSqr, 24);
		// rounded fixed-point division of the offset by the distance
		int dirX;
		if (length == 0) {
			dirX = 0;
		} else {
			// The doubling, +1 and final shift round half up: a true quotient of 2.5 gives (5 + 1)
			// >> 1 = 3.
			dirX = (int) (((long) ((destination[0] - lastX) << 8) << 8 << 1) / length + 1L) >> 1;
		}
		int velX_ = speed * dirX;
		int dirY;
		if (length == 0) {
			dirY = 0;
		} else {
			dirY = (int) (((long) ((destination[1] - lastY) << 8) << 8 << 1) / length + 1L) >> 1;
		}
		int velY_ = speed * dirY;
		// On a later segment whose velocity differs, the position snaps back to the segment start
		// so the turn happens at the node, and the unit faces the new node.
		if (pathStep > 0
				&& (velX != velX_ || velY != velY_)) {
			posX = lastX;
			posY = lastY;
			if (velX_ != 0 || velY_ != 0) {
				faceTowards(target[0],
						target[1]);
			}
		}
		velX = velX_;
		velY = velY_;
		return false;
	}

	private boolean advanceTowardTarget(int elapsedMS) {
		int x = fixedX + Game.fixedMul(velX, elapsedMS);
		int y = fixedY + Game.fixedMul(velY, elapsedMS);
		setPixelPosition(x, y);
		boolean[] overshoot =
			{ false, false };
		// An axis counts as reached once the position equals or has passed the destination in the
		// direction of travel, and that axis is then clamped onto it.
		if ((posX > destination[0] && velX > 0)
			|| (posX < destination[0] && velX < 0)
			|| posX == destination[0]) {
			overshoot[0] = true;
		}
		if ((posY > destination[1] && velY > 0)
			|| (posY < destination[1] && velY < 0)
			|| posY == destination[1]) {
			overshoot[1] = true;
		}
		int clampedX = fixedX;
		int clampedY = fixedY;
		if (overshoot[0]) {
			clampedX = destination[0] << 8;
		}
		if (overshoot[1]) {
			clampedY = destination[1] << 8;
		}
		setPixelPosition(clampedX, clampedY);
		boolean arrived;
		// Only when both axes are reached does the unit take the next segment; true means movement
		// ended, with the unit snapped onto its destination and the path freed.
		if (overshoot[0] && overshoot[1]) {
			if (!hasPath()) {
				snapToTarget();
				clearPath();
				return true;
			}
			arrived = stepPath();
			if (arrived) {
				snapToTarget();
				clearPath();
				return true;
			}
		}
		return false;
	}
}
