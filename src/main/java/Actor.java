/**
 * Scene actor. The type selects the behaviour: falling drops, effects,
 * floating labels, target markers, launched items, status bars and dummies.
 */
class Actor extends Hitbox {
    /**
     * Ids handed out by nextId start at this value; resetCounter restores it, and nextId falls
     * back to it when incrementing would overflow.
     */
    static int idCounter = 9999;
    /**
     * Incremented each time setAnimation creates a sprite; nothing in this class lowers it.
     */
    static int spriteCount = 0;
    /**
     * Rows of path followers reserved by allocSlot, with 256 rows created on first use; a row
     * whose first entry is null is free.
     */
    static PathFollower[][] slots;
    /**
     * heights, widths and speeds are indexed by the level from levelOf, 0 to 2. heights scales the
     * sideways spread in assignOffsets, widths is the initial upward speed of a falling drop, and
     * speeds is the distance it falls before landing.
     */
    static final int[] heights = {100, 80, 70};
    static final int[] widths = {400, 400, 400};
    static final int[] speeds = {50, 100, 150};
    /**
     * Animation for each falling-drop item type 0 to 8; the -1 for type 7 makes startAnimation
     * return without creating a sprite.
     */
    static final int[] frameIndices = {0, 9, 3, 15, 12, 6, 18, -1, 21};
    /**
     * Screen x that a collected drop flies to, indexed by its item type.
     */
    static final int[] dropTargetX = {40, 220, 680, 365, 400, 530, 0, 530, 572, 0, 0, 0};
    /**
     * Most recent floating label, which initLabel uses to push the next label below it; stepLabel
     * clears it when that label ends.
     */
    static Actor leader;
    static int leaderY;
    int owner;
    int actorType;
    int posX;
    int posY;
    int layer;
    int velX;
    int velY;
    int anchorX;
    int anchorY;
    int sortKey;
    /**
     * Bit flags: 1, 2 and 4 track visibility (see updateVisibility), 0x10 freezes update entirely,
     * and 0x20 keeps an effect alive after its animation completes.
     */
    int stateFlags;
    int sceneIndex;
    int frame;
    int spriteIndex;
    int variant;
    int phase;
    int mode;
    /**
     * Per-type working values; the layout differs by actorType and is set by each init method.
     */
    int[] params;
    PathFollower sprite;
    /**
     * x, y, width and height from computeBounds, in screen terms when computed with relative set.
     */
    int[] bounds = new int[4];
    boolean boundsValid;
    /**
     * Registration handle from Game.registerActor; -1 when not registered.
     */
    int handle;
    int[] target;
    /**
     * Row in slots used by this actor, or -1.
     */
    int slotIndex;

    /**
     * Runs reset first, so every type starts from cleared fields, and each init reads its own
     * layout of args. Types 0 and 1 only record the type, and any unknown kind, including 7,
     * leaves actorType at -1. Type 3 skips args[4], which spawnAlong fills with the same item id
     * it passes in args[7].
     */
    public final void create(int kind, int[] args) {
        reset();
        this.actorType = kind;
        switch (this.actorType) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                this.init(args[0], args[1], args[2], args[3], args[4], args[5], args[6]);
                return;
            case 3:
                this.initAt(args[0], args[1], args[2], args[3], args[5], args[6], args[7]);
                return;
            case 4:
                this.initEffect(args);
                return;
            case 5:
                this.initLabel(args);
                return;
            case 6:
                this.initMarker(args);
                return;
            case 8:
                this.initLauncher(args);
                return;
            case 9:
                this.initStatusBar(args);
                return;
            case 10:
                this.initDummy(args);
                return;
            default:
                this.actorType = -1;
        }
    }

    /**
     * Null entries are skipped, so arrays with freed places can be passed directly.
     */
    static void updateAll(Actor[] actors, int delta) {
        for (int idx = 0; idx < actors.length; ++idx) {
            if (actors[idx] == null) continue;
            actors[idx].update(delta);
        }
    }

    void update(int delta) {
        // A frozen actor skips both its sprite's animation and its type step.
        if ((this.stateFlags & 0x10) != 0) {
            return;
        }
        // The sprite advances before the type step, so checks such as isComplete in stepEffect and
        // stepStage see this update's frame.
        if (this.sprite != null) {
            this.sprite.advance(delta);
        }
        switch (this.actorType) {
            case 2: {
                this.advance(delta);
                return;
            }
            case 3: {
                this.tick(delta);
                return;
            }
            case 4: {
                this.stepEffect(delta);
                return;
            }
            case 5: {
                this.stepLabel(delta);
                return;
            }
            case 8: {
                this.stepPhase(delta);
                return;
            }
            case 9: {
                return;
            }
            case 10: {
                this.stepStage(delta);
                return;
            }
        }
    }

    public final void updateLayout() {
        this.render(false);
    }

    public final void render(boolean visible) {
        // Screen anchors are refreshed first, because every draw branch below reads anchorX and
        // anchorY.
        this.updateScreenPos();
        switch (this.actorType) {
            case 0:
                ((GameObject) this).applyEffects(visible);
                return;
            case 1:
                ((MapCharacter) this).render();
                return;
            case 2:
                this.drawAttached();
                return;
            case 3:
                this.drawSimple();
                return;
            case 4:
                this.syncPosition();
                return;
            case 5:
                this.drawLabel();
                return;
            case 6: {
                // Markers draw nothing while gameState is 1 or 2.
                if (Game.gameState == 1
                        || Game.gameState == 2) break;
                this.drawTargetInfo();
                return;
            }
            case 7:
                ((Unit) this).render();
                return;
            case 8:
                this.updateWithPhase();
                return;
            case 9:
                this.drawStatus();
                return;
            case 10:
                this.syncSprite();
                return;
        }
    }

    /**
     * Leaving mode 0 or 1 for any other mode, or going from 2 or 3 to 0 or 1, places the current
     * frame through flushSprite before the mode changes. Moves between 2 and 3, from -1 after
     * reset, or to the same mode place nothing.
     */
    public final void setMode(int newMode) {
        if (newMode != this.mode) {
            switch (this.mode) {
                case 0:
                case 1: {
                    this.flushSprite();
                    break;
                }
                case 2:
                case 3: {
                    if (newMode != 0 && newMode != 1) break;
                    this.flushSprite();
                }
            }
        }
        this.mode = newMode;
    }

    protected final void drawFrame(Image img, int frame, int px, int py, int flags) {
        Actor.drawFrameAt(img, frame, px, py, flags);
    }

    /**
     * World coordinates are turned into screen coordinates here, unlike drawTile, which passes its
     * coordinates straight through.
     */
    protected static void drawFrameAt(Image img, int frame, int px, int py, int flags) {
        if (img == null) {
            return;
        }
        int sx = Actor.toScreenX(px);
        int sy = Actor.toScreenY(py);
        img.paint(Game.graphics, frame, sx, sy, flags, 0, 0);
    }

    protected static void drawTile(Image img, int px, int py, int pw, int ph) {
        if (img == null) {
            return;
        }
        PathFollower.drawSprite(0, img, px, py, pw, ph);
    }

    /**
     * Places the row's second follower at countA positions stepping right and down by 36 and 18
     * from the anchor and calls setDirection(2), then at countB positions stepping left and down
     * and calls setDirection(0). Returns at once when the actor has no slot row.
     */
    public final void arrangeLine(int countA, int countB) {
        if (this.slotIndex < 0 || slots[this.slotIndex] == null) {
            return;
        }
        for (int idx = 0; idx < countA && Actor.slots[this.slotIndex][1] != null; ++idx) {
            PathFollower slot = Actor.slots[this.slotIndex][1];
            slot.anchorX = this.anchorX + idx * 72 / 2;
            slot.anchorY = this.anchorY + idx * 36 / 2;
            Actor.slots[this.slotIndex][1].applyPosition();
        }
        Actor.slots[this.slotIndex][1].setDirection(2);
        for (int idx = 0; idx < countB && Actor.slots[this.slotIndex][1] != null; ++idx) {
            PathFollower slot = Actor.slots[this.slotIndex][1];
            slot.anchorX = this.anchorX - idx * 72 / 2;
            slot.anchorY = this.anchorY + idx * 36 / 2;
            Actor.slots[this.slotIndex][1].applyPosition();
        }
        Actor.slots[this.slotIndex][1].setDirection(0);
    }

    public final void arrangeSquare(int countA, int countB) {
        if (this.slotIndex < 0 || slots[this.slotIndex] == null) {
            return;
        }
        // Worked example: countA 3 and countB 1 give baseX anchorX + 72 and baseY anchorY + 36.
        // The first loop then walks back up and to the left by 36 and 18 per step, and the second
        // walks up and to the right.
        int baseX = this.anchorX + (countA - countB) * 72 / 2;
        int baseY = this.anchorY + (countA + countB - 2) * 36 / 2;
        for (int idx = 0; idx < countA && Actor.slots[this.slotIndex][0] != null; ++idx) {
            PathFollower slot = Actor.slots[this.slotIndex][0];
            slot.anchorX = baseX - idx * 72 / 2;
            slot.anchorY = baseY - idx * 36 / 2;
            Actor.slots[this.slotIndex][0].applyPosition();
        }
        Actor.slots[this.slotIndex][0].setDirection(2);
        for (int idx = 0; idx < countB && Actor.slots[this.slotIndex][0] != null; ++idx) {
            PathFollower slot = Actor.slots[this.slotIndex][0];
            slot.anchorX = baseX + idx * 72 / 2;
            slot.anchorY = baseY - idx * 36 / 2;
            Actor.slots[this.slotIndex][0].applyPosition();
        }
        Actor.slots[this.slotIndex][0].setDirection(0);
    }

    public final void placeFirst(int countA, int countB) {
        if (this.slotIndex < 0 || slots[this.slotIndex] == null) {
            return;
        }
        int baseX = this.anchorX + (countA - countB) * 72 / 2;
        // Same base as arrangeSquare but with one less subtracted in y, so countA 2 and countB 2
        // land 54 below the anchor and 0 to the side.
        int baseY = this.anchorY + (countA + countB - 1) * 36 / 2;
        PathFollower slot = Actor.slots[this.slotIndex][0];
        slot.anchorX = baseX;
        slot.anchorY = baseY;
        Actor.slots[this.slotIndex][0].applyPosition();
    }

    /**
     * Only type 0 actors supply text; every other type returns null, which drawTargetInfo treats
     * as nothing to draw.
     */
    public final String getText(int index) {
        switch (this.actorType) {
            case 0:
                return ((GameObject) this).describe(index);
        }
        return null;
    }

    /**
     * Likewise only type 0 answers; -1 means no value and suppresses the value icon in
     * drawTargetInfo.
     */
    public final int getValue(int index) {
        switch (this.actorType) {
            case 0:
                return ((GameObject) this).queryValue(index);
        }
        return -1;
    }

    static void resetCounter() {
        Actor.setCounter(9999);
    }

    static void setCounter(int value) {
        Actor.idCounter = value;
    }

    /**
     * When idCounter is Integer.MAX_VALUE the sum wraps negative, so the counter restarts at 9999
     * and that id is returned. Otherwise the current value is returned and then incremented, so
     * the first id after reset is 9999.
     */
    static int nextId() {
        if (Actor.idCounter + 1 < Actor.idCounter) {
            Actor.idCounter = 9999;
            return 9999;
        }
        return Actor.idCounter++;
    }

    final void setPosition(int px, int py) {
        this.posX = px;
        this.posY = py;
    }

    /**
     * Inputs carry 8 fraction bits, and adding 128 before the shift rounds to the nearest whole
     * unit: fx 640 (2.5) gives 3 and 639 gives 2. The fixed value is stored on the subtype
     * (offsetX/Y, params[1..2] or fixedX/Y), so later steps keep the fraction. Other types get
     * position 0,0.
     */
    final void setPixelPosition(int fx, int fy) {
        int px = 0;
        int py = 0;
        switch (this.actorType) {
            case 1: {
                MapCharacter character = (MapCharacter) this;
                character.offsetX = fx;
                character.offsetY = fy;
                px = character.offsetX + 128 >> 8;
                py = character.offsetY + 128 >> 8;
                break;
            }
            case 4: {
                this.params[1] = fx;
                this.params[2] = fy;
                px = fx + 128 >> 8;
                py = fy + 128 >> 8;
                break;
            }
            case 7: {
                Unit unit = (Unit) this;
                unit.fixedX = fx;
                unit.fixedY = fy;
                px = unit.fixedX + 128 >> 8;
                py = unit.fixedY + 128 >> 8;
                break;
            }
        }
        this.setPosition(px, py);
    }

    static boolean reachedTarget(int x1, int y1, int x2, int y2, int dx, int dy) {
        // Each axis counts as reached once the point has met or passed the target in its direction
        // of travel, and a zero step is treated like a negative one. For example, dx 5 with x1 10
        // and x2 10 is reached; dx 0 with x1 11 and x2 10 is not.
        if ((dx > 0 && x1 >= x2 || dx <= 0 && x1 <= x2) && (dy > 0 && y1 >= y2 || dy <= 0 && y1 <= y2)) {
            return true;
        }
        return false;
    }

    /**
     * A frame of 0 or more drops any sprite first, while a negative one only clears the frame.
     * Together with setAnimation this keeps an actor showing either a fixed frame or a sprite.
     */
    final void setFrame(int value) {
        if (value < 0) {
            this.frame = -1;
            return;
        }
        this.setAnimation(-1, -1);
        this.frame = value;
    }

    final void setAnimation(int anim, int speed) {
        // The sprite is built from Game.images[sceneIndex] only when none exists, so sceneIndex
        // must be set before the first call. An existing sprite keeps its image and just plays the
        // new animation.
        if (anim > -1 && this.sprite == null) {
            ++Actor.spriteCount;
            this.sprite = new PathFollower(Game.images[this.sceneIndex], 0, 0);
        }
        if (anim < 0) {
            this.sprite = null;
            this.spriteIndex = -1;
            return;
        }
        // setFrame(-1) only clears the frame and does not call back into setAnimation.
        this.setFrame(-1);
        this.sprite.play(anim, speed);
        this.spriteIndex = anim;
    }

    final void startAnimation(int imageIndex, int anim, int speed, boolean restart) {
        // Returns early when the image is missing or anim is negative, leaving any current sprite
        // as it is. imageIndex is only checked here; the sprite itself is built from sceneIndex.
        if (Game.images[imageIndex] == null || anim <= -1) {
            return;
        }
        this.setAnimation(anim, speed);
        if (restart) {
            this.sprite.rewind();
        }
    }

    final void updateScreenPos() {
        this.anchorX = Actor.toScreenX(this.posX);
        this.anchorY = Actor.toScreenY(this.posY);
    }

    /**
     * In small-screen mode world units are divided by 3 before the horizontal scroll offset is
     * subtracted; toWorldX adds the offset back without scaling.
     */
    static int toScreenX(int px) {
        return px / (Game.smallScreen ? 3 : 1) - PathFollower.offsets[0][13];
    }

    static int toScreenY(int py) {
        return py / (Game.smallScreen ? 3 : 1) - PathFollower.scrollY(0);
    }

    static int toWorldX(int sx) {
        return sx + PathFollower.offsets[0][13];
    }

    static int toWorldY(int sy) {
        return sy + PathFollower.scrollY(0);
    }

    /**
     * Orders actors by layer, then by adjusted y, then by x, as long as the adjusted y and posX
     * stay below 1024. Worked example: layer 2, ry 100 and posX 50 give 2097152 + 102400 + 50 =
     * 2199602. Type 0 adds a size-dependent amount and types 1 and 4 add 18, so they sort as if
     * standing lower.
     */
    final void computeSortKey() {
        int ry = this.posY;
        if (this.actorType == 0) {
            ry += ((GameObject) this).sizeScale(36);
        } else if (this.actorType == 4) {
            ry += 18;
        } else if (this.actorType == 1) {
            ry += 18;
        }
        this.sortKey = (this.layer << 20) + (ry << 10) + this.posX;
    }

    /**
     * Up to 6 hit boxes come from the current frame's stored slots. Only when the frame has none
     * is a single box made from the drawn bounds.
     */
    protected final void layoutSlots() {
        int[][] found = new int[6][4];
        int count;
        if ((count = this.fillSlots(found)) > 0) {
            this.clearBoxes();
            for (int idx = 0; idx < (count < 6 ? count : 6); ++idx) {
                this.addBox(found[idx]);
            }
            return;
        }
        int[] computed = this.computeBounds(false);
        this.setBox(0, computed[0], computed[1], computed[2], computed[3]);
    }

    /**
     * Produces x, y, width and height. Labels measure their formatted text and shift it by the
     * alignment bits in params[6]: 1 centres and 8 right-aligns horizontally, while 2 centres and
     * 0x20 bottom-aligns vertically. Other types ask the image for the fixed frame or the sprite's
     * current frame.
     */
    final int[] computeBounds(boolean relative) {
        int[] result = new int[4];
        Image img = null;
        if (this.actorType == 5) {
            String text = Game.getStringById(this.params[4]);
            text = Game.formatString(text, new String[]{"" + this.params[5]});
            img = Game.images[this.sceneIndex];
            img.setText(text, null);
            int tw = Image.width;
            int th = Image.height;
            int ox = 0;
            int oy = 0;
            if ((this.params[6] & 1) != 0) {
                ox = 0 - (tw >> 1);
            } else if ((this.params[6] & 8) != 0) {
                ox = 0 - tw;
            }
            if ((this.params[6] & 2) != 0) {
                oy = 0 - (th >> 1);
            } else if ((this.params[6] & 0x20) != 0) {
                oy = 0 - th;
            }
            result[0] = ox + (this.params[2] + 128 >> 8);
            result[1] = oy + (this.params[3] + 128 >> 8);
            result[2] = result[0] + tw;
            result[3] = result[1] + th;
        } else {
            img = this.sprite == null ? (this.sceneIndex > -1 ? Game.images[this.sceneIndex] : null) : this.sprite.image;
            if (this.sprite == null && img != null) {
                img.getBounds(result, this.frame, 0, 0, img.anchor);
            } else if (this.sprite != null) {
                int animIdx = this.sprite.animIndex == -1 ? 0 : this.sprite.animIndex;
                img.getBounds(result, animIdx, this.sprite.frameNo, 0, 0, this.sprite.flags);
            }
        }
        // Worked example with corners -10, -20, 30, 40 at screen position 100, 200: the relative
        // branch gives 90 and 180, then width 30 - 90 + 100 = 40 and height 40 - 180 + 200 = 60.
        // That is the same size the other branch gives, moved onto the screen.
        if (relative) {
            int screenX = Actor.toScreenX(this.posX);
            int screenY = Actor.toScreenY(this.posY);
            result[0] += screenX;
            result[1] += screenY;
            result[2] = result[2] - result[0] + screenX;
            result[3] = result[3] - result[1] + screenY;
        } else {
            result[2] -= result[0];
            result[3] -= result[1];
        }
        return result;
    }

    // Bounds are computed once and kept until the actor is reset.
    final void updateBounds(boolean relative) {
        if (this.boundsValid) {
            return;
        }
        this.boundsValid = true;
        this.bounds = this.computeBounds(relative);
    }

    final int fillSlots(int[][] found) {
        Image img = null;
        img = this.sprite == null ? (this.sceneIndex > -1 ? Game.images[this.sceneIndex] : null) : this.sprite.image;
        int idx = -1;
        if (this.sprite == null && img != null) {
            idx = this.frame;
        } else if (this.sprite != null) {
            int animIdx = this.sprite.animIndex == -1 ? 0 : this.sprite.animIndex;
            idx = img.frameIndexOf(animIdx, 0);
        }
        int count = 0;
        if (idx > -1 && (count = img.frameCountOf(idx)) > 0) {
            for (int slot = 0; slot < (count < found.length ? count : found.length); ++slot) {
                img.fetchSlot(idx, slot, found[slot], 0);
            }
        }
        return count;
    }

    final int currentIndex() {
        Image img = null;
        img = this.sprite == null ? (this.sceneIndex > -1 ? Game.images[this.sceneIndex] : null) : this.sprite.image;
        int idx = -1;
        if (this.sprite == null && img != null) {
            idx = this.frame;
        } else if (this.sprite != null) {
            int animIdx = this.sprite.animIndex == -1 ? 0 : this.sprite.animIndex;
            idx = img.frameIndexOf(animIdx, 0);
        }
        return idx;
    }

    final boolean isVisible() {
        return this.updateVisibility(false);
    }

    final boolean updateVisibility(boolean allowRelayout) {
        if (Game.isSuspended()) {
            return false;
        }
        // stateFlags: 1 means visible now, 2 holds the visibility when state was first recorded,
        // and 4 marks it as recorded. Reset clears all three, so bit 2 is captured only on the
        // first call after reset.
        boolean wasVisible = (this.stateFlags & 1) != 0;
        this.updateBounds(true);
        if ((this.stateFlags & 4) == 0) {
            if (wasVisible) {
                this.stateFlags |= 2;
            } else {
                this.stateFlags &= 0xFFFFFFFD;
            }
            this.stateFlags |= 4;
        }
        if (this.bounds == null) {
            this.stateFlags &= 0xFFFFFFFE;
            this.stateFlags &= 0xFFFFFFFD;
        } else if (this.bounds[0] <= 850 && this.bounds[0] + this.bounds[2] >= -50 && this.bounds[1] <= 530 && this.bounds[1] + this.bounds[3] >= -50) {
            this.stateFlags |= 1;
        } else {
            this.stateFlags &= 0xFFFFFFFE;
        }
        // The sprite is placed only on an off-to-on change with allowRelayout set; isVisible
        // passes false and never places it.
        if (allowRelayout && !wasVisible && (this.stateFlags & 1) != 0) {
            this.flushSprite();
        }
        if ((this.stateFlags & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Needs an active map and a visible actor. Places the fixed frame at the world position, or
     * the sprite's current frame when a sprite exists.
     */
    public final void flushSprite() {
        if (Game.activeMap == null) {
            return;
        }
        if (!this.isVisible()) {
            return;
        }
        if (this.sprite == null) {
            if (Game.images[this.sceneIndex] == null) {
                return;
            }
            Game.placeSprite(Game.images[this.sceneIndex], this.frame, this.posX, this.posY);
            return;
        }
        if (this.sprite.image == null) {
            return;
        }
        Game.placeSprite(this.sprite.image, this.sprite.currentFrame(), this.posX, this.posY);
    }

    public final int getModeBit() {
        return Actor.bitFor(this.mode);
    }

    /**
     * Java masks the shift count to 5 bits, so mode -1 after reset gives 1 << 31, which is
     * Integer.MIN_VALUE; mode 2 gives 4.
     */
    public static int bitFor(int bit) {
        return 1 << bit;
    }

    /**
     * Snaps a screen point to the position of the tile under it: screen to world, world to tile,
     * then tile back to position.
     */
    public final void setGridPosition(int gx, int gy) {
        int worldX = Actor.toWorldX(gx);
        int worldY = Actor.toWorldY(gy);
        int tileX = Game.tileX(worldX, worldY);
        int tileY = Game.tileY(worldX, worldY);
        int px = Game.tileToPosX(tileX, tileY);
        int py = Game.tileToPosY(tileX, tileY);
        this.posX = px;
        this.posY = py;
    }

    public final int getTileId() {
        return Game.tileIdAt(this.posX, this.posY);
    }

    public final boolean isTileWalkable() {
        return Game.isWalkable(this.getTileId());
    }

    /**
     * Kind 1 rows hold one follower and other kinds hold two. Returns the first row whose first
     * follower is null, or -1 when all 256 rows are taken.
     */
    static int allocSlot(int kind) {
        boolean flip = kind == 1;
        if (Actor.slots == null) {
            Actor.slots = new PathFollower[256][2];
        }
        for (int idx = 0; idx < Actor.slots.length; ++idx) {
            if (Actor.slots[idx][0] != null) continue;
            Actor.initSlot(idx, flip);
            return idx;
        }
        return -1;
    }

    /**
     * Only the entries are nulled, so the row becomes free for allocSlot again.
     */
    static void clearSlot(int idx) {
        if (Actor.slots == null || idx <= -1) {
            return;
        }
        for (int j = 0; j < Actor.slots[idx].length; ++j) {
            Actor.slots[idx][j] = null;
        }
    }

    static void initSlot(int idx, boolean flip) {
        if (flip) {
            Actor.slots[idx] = new PathFollower[]{new PathFollower(Game.images[15], 0, 0)};
            Actor.slots[idx][0].play(5, -1);
            return;
        }
        // Follower 0 plays animation 2 and follower 1 plays animation 0; arrangeSquare moves the
        // first and arrangeLine the second.
        Actor.slots[idx] = new PathFollower[]{new PathFollower(Game.images[15], 0, 0), new PathFollower(Game.images[15], 0, 0)};
        Actor.slots[idx][0].play(2, -1);
        Actor.slots[idx][1].play(0, -1);
    }

    final int getPhaseKind() {
        return Actor.kindOf(this.actorType);
    }

    static int kindOf(int kind) {
        switch (kind) {
            case 1: {
                return 1;
            }
        }
        return 0;
    }

    /**
     * False with no slot row or no target, and also when the target is the player's current action
     * while the player is not waiting.
     */
    public final boolean isTargeted() {
        if (this.slotIndex <= -1 || this.target == null || this.target == Game.player.currentAction && !Game.player.isWaiting()) {
            return false;
        }
        return true;
    }

    /**
     * Returns 0 while the game is suspended, which the phase-5 check in stepPhase reads as close
     * enough.
     */
    public final int distanceTo(Actor other) {
        if (Game.isSuspended()) {
            return 0;
        }
        return this.distanceToPoint(other.posX, other.posY);
    }

    public final int distanceToPoint(int px, int py) {
        return Game.distanceBetween(this.posX, this.posY, px, py);
    }

    /**
     * Drops (types 2 and 3) can be acted on until launched into phase 5; markers only while their
     * target is valid.
     */
    public boolean isActionable() {
        switch (this.actorType) {
            case 2:
            case 3: {
                if (this.phase == 5) break;
                return true;
            }
            case 6: {
                return this.hasValidTarget();
            }
        }
        return false;
    }

    public void onDeactivate() {
        switch (this.actorType) {
            case 2: {
                this.launch();
                return;
            }
            case 3: {
                this.collectTarget();
                return;
            }
            case 6: {
                this.activateTarget();
                return;
            }
        }
    }

    /**
     * Counts valid offsets first to size the array, then creates a type 2 drop at the origin for
     * each, passing the pair as item type and amount along with the origin's level. A pair is
     * valid when its first value is 0 or more and its second is above 0.
     */
    public static Actor[] spawnGroup(Actor origin, int[][] offsets, boolean assign) {
        int valid = 0;
        for (int idx = 0; idx < offsets.length; ++idx) {
            if (!Actor.isValidSpawn(offsets[idx])) continue;
            ++valid;
        }
        Actor[] actors = new Actor[valid];
        int out = 0;
        for (int idx = 0; idx < offsets.length; ++idx) {
            if (!Actor.isValidSpawn(offsets[idx])) continue;
            int lvl = Actor.levelOf(origin);
            Actor actor;
            if ((actor = Actor.newActor(2, new int[]{Actor.nextId(), origin.posX, origin.posY, 3, offsets[idx][0], offsets[idx][1], lvl})) == null) continue;
            actors[out] = actor;
            ++out;
        }
        if (assign) {
            Actor.assignOffsets(origin, actors);
        }
        return actors;
    }

    static boolean isValidSpawn(int[] spawn) {
        if (spawn[0] >= 0 && spawn[1] > 0) {
            return true;
        }
        return false;
    }

    /**
     * Spreads drops sideways around the middle one. Worked example with three drops at level 0:
     * velX becomes 100 × (0 − 1) = −100, then 0, then 100. Null entries, which spawnAlong leaves
     * for skipped spawns, are passed over but still counted in length.
     */
    private static void assignOffsets(Actor origin, Actor[] actors) {
        int length = actors.length;
        for (int idx = 0; idx < length; ++idx) {
            int lvl = Actor.levelOf(origin);
            if (actors[idx] == null) continue;
            actors[idx].velX = Actor.heights[lvl] * (idx - length / 2);
        }
    }

    /**
     * Does nothing while paused. params holds item type, amount, a wait timer, level and the
     * distance fallen so far. The drop starts in phase 3 with an upward speed of widths[level], so
     * it rises before gravity brings it down.
     */
    final void init(int owner, int px, int py, int layer, int itemType, int amount, int level) {
        if (Game.isPaused()) {
            return;
        }
        this.reset();
        this.owner = owner;
        this.actorType = 2;
        this.setPosition(px, py);
        this.layer = layer;
        this.phase = 3;
        // Item types below 9 use image 8; others get -1 and no image.
        this.sceneIndex = Actor.rowFor(itemType);
        this.spriteIndex = Actor.frameIndices[itemType];
        this.startAnimation(this.sceneIndex, this.spriteIndex, -1, true);
        this.handle = Game.registerActor(this);
        this.setMode(2);
        this.params = new int[]{itemType, amount, 0, level, 0};
        this.velY = -Actor.widths[this.params[3]];
        this.layoutSlots();
        this.updateBounds(true);
    }

    private static int rowFor(int index) {
        if (index < 9) {
            return 8;
        }
        return -1;
    }

    /**
     * Gives 0, 1 or 2, the valid index range for heights, widths and speeds. Only type 0 can go
     * above 0: tier 3 gives 1 and tiers above 3 give 2.
     */
    public static int levelOf(Actor actor) {
        if (actor.actorType == 1) {
            return 0;
        }
        if (actor.actorType == 0) {
            int tier = ((GameObject) actor).data.getInt(13);
            if (tier <= 2) {
                return 0;
            }
            if (tier == 3) {
                return 1;
            }
            return 2;
        }
        return 0;
    }

    /**
     * A drop that is not moving (type 2, or any type while paused) hands its item and amount to
     * the game, shows a gain or loss label 50 above it that drifts 30 further up, and is listed
     * under 13. Afterwards the drop is in phase 5 with zero velocity, which makes advance aim it
     * at its screen target on the next update.
     */
    public final void launch() {
        int textId;
        if (!this.isMoving()) {
            if (this.params[0] >= 0 && this.params[0] < 9) {
                Game.addItem(this.params[0], this.params[1]);
                if (!Game.busy && !Game.isBlocked()) {
                    Game.refresh();
                }
            }
            // Non-negative amounts pick the gained text and negative ones the lost text; types 6
            // and above get -1 and no label.
            if ((textId = Actor.labelTextId(this.params[0], this.params[1] >= 0)) > -1 && !Game.isBlocked()) {
                Actor.createLabel(this.posX, this.posY - 50, textId, this.params[1], 1, 0, 3, 0, -30, 3);
            }
            Game.addToList(13, this);
        }
        this.phase = 5;
        this.velY = 0;
        this.velX = 0;
    }

    public final void advance(int delta) {
        switch (this.phase) {
            case 2: {
                // Phase 2 waits 2500 ms of deltas after landing before acting as if tapped.
                this.params[2] += delta;
                if (this.params[2] < 2500) break;
                this.onDeactivate();
                break;
            }
            case 3: {
                // Gravity adds 1024 per second. Worked example at level 0 with delta 100: velY
                // goes from -400 to -298, so the step is -29 and params[4] becomes -29. The drop
                // keeps rising until velY turns positive, and it lands once params[4] reaches 50,
                // with the last step cut to land exactly there.
                this.velY += 1024 * delta / 1000;
                this.posX += this.velX * delta / 1000;
                int step = this.velY * delta / 1000;
                boolean reached = false;
                if (this.params[4] + step >= Actor.speeds[this.params[3]]) {
                    reached = true;
                    step = Actor.speeds[this.params[3]] - this.params[4];
                }
                this.params[4] += step;
                this.posY += step;
                if (!reached) break;
                this.velY = 0;
                this.velX = 0;
                // While the game is blocked, a landed drop is collected at once instead of
                // waiting.
                if (Game.isBlocked()) {
                    this.onDeactivate();
                    break;
                }
                this.phase = 2;
                break;
            }
            case 5: {
                // Velocities are set only while zero, to twice the remaining screen distance, so
                // the drop covers it in about half a second when world and screen units match. For
                // example, screen y 300 aiming at 32 gives velY -536. Moving drops head for 760,
                // 440; others head for their item's dropTargetX (or x 0 while blocked) and y 32.
                if (this.velY == 0) {
                    this.velY = 2 * ((this.isMoving() ? 440 : 32) - Actor.toScreenY(this.posY));
                }
                if (this.velX == 0) {
                    this.velX = 2 * ((this.isMoving() ? 760 : (Game.isBlocked() ? 0 : Actor.dropTargetX[this.params[0]])) - Actor.toScreenX(this.posX));
                }
                this.posY += this.velY * delta / 1000;
                this.posX += this.velX * delta / 1000;
                // Finishing is tested on y only: moving drops end once below 440, others once
                // above 32.
                if (this.isMoving()) {
                    if (Actor.toScreenY(this.posY) <= 440) break;
                    Game.finishDrop(this.handle);
                    break;
                }
                if (Actor.toScreenY(this.posY) >= 32) break;
                Game.finishDrop(this.handle);
                break;
            }
        }
    }

    /**
     * A playing sprite is moved to the screen anchor; otherwise the fixed frame is drawn at the
     * world position.
     */
    public final void drawAttached() {
        if (this.sprite != null && this.spriteIndex > -1) {
            this.sprite.anchorX = this.anchorX;
            this.sprite.anchorY = this.anchorY;
            this.sprite.applyPosition();
            return;
        }
        if (this.sceneIndex >= 0) {
            Actor.drawFrameAt(Game.images[this.sceneIndex], this.frame, this.posX, this.posY, 0);
        }
    }

    final boolean isMoving() {
        if (Game.isPaused()) {
            return false;
        }
        if (this.actorType == 3) {
            return true;
        }
        return false;
    }

    /**
     * From Integer.MIN_VALUE the phase-2 counter needs more than 2^31 ms of deltas to reach 2500.
     */
    final void resetTimer() {
        this.params[2] = Integer.MIN_VALUE;
    }

    /**
     * Unlike spawnGroup, the array has one place per entry, and negative entries leave null places
     * at the end. Each type 3 drop gets the entry as both item id and frame, and an amount of 1.
     */
    public static Actor[] spawnAlong(Actor origin, int[] spawns, boolean assign) {
        Actor[] actors = new Actor[spawns.length];
        int out = 0;
        for (int idx = 0; idx < spawns.length; ++idx) {
            if (spawns[idx] < 0) continue;
            int lvl = Actor.levelOf(origin);
            Actor actor;
            if ((actor = Actor.newActor(3, new int[]{Actor.nextId(), origin.posX, origin.posY, 3, spawns[idx], 1, lvl, spawns[idx]})) == null) continue;
            actors[out] = actor;
            ++out;
        }
        if (assign) {
            Actor.assignOffsets(origin, actors);
        }
        return actors;
    }

    /**
     * Same params layout as init, but the look is a fixed frame of image 78 chosen by the item id,
     * and isMoving is true for this type.
     */
    final void initAt(int owner, int px, int py, int layer, int amount, int level, int itemId) {
        this.reset();
        this.owner = owner;
        this.actorType = 3;
        this.setPosition(px, py);
        this.layer = layer;
        this.phase = 3;
        this.sceneIndex = 78;
        this.setFrame(itemId);
        this.handle = Game.registerActor(this);
        this.setMode(2);
        this.params = new int[]{itemId, amount, 0, level, 0};
        this.velY = -Actor.widths[this.params[3]];
        this.layoutSlots();
        this.updateBounds(true);
    }

    public final void tick(int delta) {
        this.advance(delta);
    }

    public final void drawSimple() {
        this.drawAttached();
    }

    /**
     * Launches first, then updates only the first entry in list 12 whose id matches the item.
     */
    public final void collectTarget() {
        ResourceEntry[] entries;
        this.launch();
        entries = Game.getEntries(12);
        for (int idx = 0; idx < entries.length; ++idx) {
            if (entries[idx] == null || Actor.itemId(entries[idx]) != this.params[0]) continue;
            Game.addToList(13, entries[idx], null);
            Game.updateItem(entries[idx], 1);
            Game.refresh();
            return;
        }
    }

    static int itemId(ResourceEntry item) {
        if (item != null) {
            return item.getInt(4);
        }
        return -1;
    }

    static Actor createEffect(int px, int py, int imageIndex, int anim, int extra, int speed, int layer) {
        return Actor.newActor(4, new int[]{Actor.nextId(), px, py, layer, imageIndex, anim, extra, speed, -1, -1});
    }

    /**
     * args[8] above 0 is a lifetime in ms, kept in params[0]. Otherwise params[0] is -1 and
     * params[1..2] hold the position with 8 fraction bits for stepEffect to move. createEffect
     * always passes -1, so its effects end with their animation.
     */
    final void initEffect(int[] args) {
        this.owner = args[0];
        this.actorType = 4;
        this.setPosition(args[1], args[2]);
        this.layer = args[3];
        this.sceneIndex = args[4];
        this.spriteIndex = args[5];
        this.startAnimation(this.sceneIndex, this.spriteIndex, args[7], false);
        this.setMode(2);
        this.handle = Game.registerActor(this);
        if (args[8] > 0) {
            this.params = new int[]{args[8]};
        } else {
            this.params = new int[]{-1, this.posX << 8, this.posY << 8};
        }
        this.updateBounds(true);
    }

    /**
     * Velocity moves the fixed-point position, which setPixelPosition rounds. A timed effect ends
     * when its lifetime runs out; an untimed one ends when its sprite completes, unless flag 0x20
     * is set.
     */
    final void stepEffect(int delta) {
        if (this.velX != 0 || this.velY != 0) {
            int dx = Game.scale(this.velX, delta);
            int dy = Game.scale(this.velY, delta);
            this.params[1] += dx;
            this.params[2] += dy;
            this.setPixelPosition(this.params[1], this.params[2]);
        }
        if (this.params[0] > 0) {
            this.params[0] -= delta;
            if (this.params[0] <= 0) {
                this.release();
                return;
            }
        } else if (this.sprite.isComplete() && (this.stateFlags & 0x20) == 0) {
            this.release();
            return;
        }
    }

    final void syncPosition() {
        this.moveTo(this.anchorX, this.anchorY);
    }

    final void moveTo(int px, int py) {
        if (this.sprite == null) {
            return;
        }
        this.sprite.anchorX = px;
        this.sprite.anchorY = py;
        this.sprite.applyPosition();
    }

    final void release() {
        Game.unregisterActor(this.handle);
    }

    static Actor createLabel(int px, int py, int textId, int value, int imageIndex, int variant, int align, int offsetX, int offsetY, int layer) {
        return Actor.newActor(5, new int[]{Actor.nextId(), px, py, layer, imageIndex, variant, 0, offsetX, offsetY, textId, value, align});
    }

    /**
     * params keeps the target offset with 8 fraction bits in [0..1], the offset reached so far in
     * [2..3], then text id, value and alignment. Worked stacking example: with leaderY 300 and a
     * new y of 280, y becomes max(325, 305) = 325, and leaderY then stores 325 for the next label.
     */
    final void initLabel(int[] args) {
        // Stack labels below the previous one.
        if (Actor.leader != null) {
            args[2] = Actor.leaderY + 25 > args[2] + 25 ? Actor.leaderY + 25 : args[2] + 25;
        }
        Actor.leader = this;
        Actor.leaderY = args[2];
        this.owner = args[0];
        this.actorType = 5;
        this.setPosition(args[1], args[2]);
        this.layer = args[3];
        this.sceneIndex = args[4];
        this.variant = args[5];
        this.setMode(2);
        this.handle = Game.registerActor(this);
        this.params = new int[]{args[7] << 8, args[8] << 8, 0, 0, args[9], args[10], args[11]};
        this.updateBounds(true);
    }

    /**
     * Each update moves the current offset toward the sign of the target by Game.scale(7680,
     * delta), on each axis with a non-zero target. Once both axes reach their target's size, the
     * label unregisters and clears leader if it was the last one stacked.
     */
    final void stepLabel(int delta) {
        if (this.params[0] != 0) {
            int sign = this.params[0] < 0 ? -1 : 1;
            int step = Game.scale(7680, delta);
            this.params[2] += step * sign;
        }
        if (this.params[1] != 0) {
            int sign = this.params[1] < 0 ? -1 : 1;
            int step = Game.scale(7680, delta);
            this.params[3] += step * sign;
        }
        if ((this.params[2] < 0 ? -this.params[2] : this.params[2]) >= (this.params[0] < 0 ? -this.params[0] : this.params[0]) && (this.params[3] < 0 ? -this.params[3] : this.params[3]) >= (this.params[1] < 0 ? -this.params[1] : this.params[1])) {
            Game.unregisterActor(this.handle);
            if (Actor.leader == this) {
                Actor.leader = null;
                Actor.leaderY = 0;
            }
            return;
        }
    }

    final void drawLabel() {
        String text = Game.getStringById(this.params[4]);
        // Integer.MIN_VALUE means there is no value to insert.
        if (this.params[5] != Integer.MIN_VALUE) {
            text = Game.formatString(text, new String[]{"" + this.params[5]});
        }
        Game.images[this.sceneIndex].setPalette(this.variant);
        // The drifted offset is rounded from 8 fraction bits and added to the screen anchor.
        Game.images[this.sceneIndex].drawString(Game.graphics, text, this.anchorX + (this.params[2] + 128 >> 8), this.anchorY + (this.params[3] + 128 >> 8), this.params[6]);
    }

    static int labelTextId(int itemType, boolean gained) {
        switch (itemType) {
            case 0: {
                if (gained) {
                    return 14336;
                }
                return 14343;
            }
            case 1: {
                if (gained) {
                    return 14337;
                }
                return 14344;
            }
            case 2: {
                if (gained) {
                    return 14338;
                }
                return 14345;
            }
            case 3: {
                if (gained) {
                    return 14339;
                }
                return 14346;
            }
            case 4: {
                if (gained) {
                    return 14340;
                }
                return 14347;
            }
            case 5: {
                if (gained) {
                    return 14341;
                }
                return 14348;
            }
            case 6: {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Places the marker 50 above the other actor on layer 2 and records that actor's type and
     * handle, which getTarget uses to find it again. Returns null for a null actor.
     */
    static Actor createMarker(int imageIndex, int anim, int extra, Actor other) {
        if (other == null) {
            return null;
        }
        return Actor.newActor(6, new int[]{Actor.nextId(), other.posX, other.posY - 50, 2, imageIndex, anim, extra, other.actorType, other.handle});
    }

    final void initMarker(int[] args) {
        this.owner = args[0];
        this.actorType = 6;
        this.setPosition(args[1], args[2]);
        this.layer = args[3];
        this.sceneIndex = args[4];
        this.spriteIndex = args[5];
        this.startAnimation(this.sceneIndex, this.spriteIndex, -1, true);
        this.setMode(2);
        this.params = new int[]{args[7], args[8]};
        this.layoutSlots();
        this.updateBounds(true);
        // Markers start unregistered; acquireHandle registers them and releaseHandle undoes it.
        this.handle = -1;
    }

    final void acquireHandle() {
        this.handle = Game.registerActor(this);
    }

    final void releaseHandle() {
        Game.unregisterActor(this.handle);
        this.handle = -1;
    }

    /**
     * params[0] is the target's type and params[1] its handle, used as an index into the matching
     * game array. Types other than 0, 1 and 7, a negative handle or a paused game give null.
     */
    final Actor getTarget() {
        if (Game.isPaused()) {
            return null;
        }
        if (this.params[1] < 0) {
            return null;
        }
        switch (this.params[0]) {
            case 0: {
                return Game.objects[this.params[1]];
            }
            case 1: {
                return Game.characters[this.params[1]];
            }
            case 7: {
                return Game.units[this.params[1]];
            }
        }
        return null;
    }

    final boolean hasValidTarget() {
        Actor other;
        // Also false while gameState is 1 or 2, matching render, which draws no marker then.
        if ((other = this.getTarget()) != null && other.isActionable() && Game.canCommand(other) && Game.gameState != 1 && Game.gameState != 2) {
            return true;
        }
        return false;
    }

    final void activateTarget() {
        Actor other;
        if ((other = this.getTarget()) != null && Game.canCommand(other)) {
            other.onDeactivate();
        }
    }

    final void retargetBehind() {
        this.retarget(-50);
    }

    final void retarget(int offset) {
        Actor other;
        if ((other = this.getTarget()) != null) {
            this.setPosition(other.posX, other.posY + offset);
        }
    }

    final void drawTargetInfo() {
        Actor other = this.getTarget();
        // Nothing is drawn without a target; unless the game is blocked, the target must be
        // walkable and usable.
        if (other == null || !Game.isBlocked() && (!other.isTileWalkable() || !Game.canUse(other))) {
            return;
        }
        if (this.sprite != null) {
            this.sprite.anchorX = this.anchorX;
            this.sprite.anchorY = this.anchorY;
            this.sprite.applyPosition();
        }
        // spriteIndex 14 counts as both kinds: on the sprite's last frame it shows text, otherwise
        // the value icon. A text marker needs a sprite.
        if (this.isLabelTarget()) {
            String text;
            if ((text = other.getText(this.spriteIndex)) != null) {
                Game.images[1].setPalette(0);
                Game.images[1].drawString(Game.graphics, text, this.anchorX, this.anchorY - 36, 3);
            }
            return;
        }
        int value;
        if (this.isValueMarker() && (value = other.getValue(this.spriteIndex)) > -1) {
            Image img = Game.images[87];
            // Sprite frames past the value's frame count fall back to frame 0.
            int ix = this.sprite.frameNo >= img.frameCount(value) ? 0 : this.sprite.frameNo;
            img.paint(Game.graphics, value, ix, this.anchorX - 16, this.anchorY - 36, 0, 0, 0);
        }
    }

    final boolean isLabelTarget() {
        if (this.isTextMarker() && this.sprite.frameNo == this.sprite.getFrameCount(true) - 1) {
            return true;
        }
        return false;
    }

    final boolean isTextMarker() {
        return Actor.isTextAnimation(this.spriteIndex);
    }

    static boolean isTextAnimation(int kind) {
        switch (kind) {
            case 3:
            case 6:
            case 14: {
                return true;
            }
        }
        return false;
    }

    final boolean isValueMarker() {
        return Actor.isValueAnimation(this.spriteIndex);
    }

    static boolean isValueAnimation(int kind) {
        switch (kind) {
            case 14: {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a free index from the game, otherwise returns null. args[5] carries the item's kind,
     * which initLauncher uses as the entry in list 16.
     */
    public static Actor createFromItem(ResourceEntry item, int px, int py) {
        if (item == null) {
            return null;
        }
        int spawnIdx;
        if ((spawnIdx = Game.findFreeIndex()) < 0) {
            return null;
        }
        int[] args = new int[]{Actor.nextId(), px, py, 3, spawnIdx, -1};
        if (item != null) {
            args[5] = item.kind;
        }
        return Actor.newActor(8, args);
    }

    /**
     * params holds the entry index, phase, phase timer and two fraction accumulators; phase 0
     * starts a 5000 ms timer.
     */
    public final void initLauncher(int[] args) {
        this.owner = args[0];
        this.actorType = 8;
        this.setPosition(args[1], args[2]);
        this.layer = args[3];
        this.sceneIndex = 26;
        this.spriteIndex = 48 + Game.getEntry(16, args[5]).getInt(20);
        this.startAnimation(this.sceneIndex, this.spriteIndex, -1, true);
        this.setMode(2);
        this.params = new int[5];
        this.params[0] = args[5];
        this.setPhase(0);
        this.layoutSlots();
        this.updateBounds(true);
        this.handle = Game.registerActor(this);
    }

    /**
     * Sets the timer for each phase: 0 gives 5000, 1 gives 4000, 2 gives 3000 (Integer.MAX_VALUE
     * in fast mode), 3 gives 0 and 4 gives 500. Phase 5 keeps the timer and switches image index
     * and animation from the entry. The phase goes into params[1] whatever its value.
     */
    public final void setPhase(int p) {
        ResourceEntry entry = Game.getEntry(16, this.params[0]);
        switch (p) {
            case 0: {
                this.params[2] = 5000;
                break;
            }
            case 1: {
                this.params[2] = 4000;
                break;
            }
            case 2: {
                if (Game.fastMode) {
                    this.params[2] = Integer.MAX_VALUE;
                    break;
                }
                this.params[2] = 3000;
                break;
            }
            case 3: {
                this.params[2] = 0;
                break;
            }
            case 4: {
                this.params[2] = 500;
                break;
            }
            case 5: {
                this.sceneIndex = entry.getInt(3);
                this.setAnimation(entry.getInt(5), -1);
                break;
            }
        }
        this.params[1] = p;
    }

    /**
     * Enters phase 1 and aims at the point at speed 10. The quotient is rounded: ((n << 1) / dist
     * + 1) >> 1 rounds n/dist half up, so 2.5 becomes 3 and 2.4 becomes 2. A zero distance gives
     * no velocity.
     */
    public final void aimAt(int tx, int ty) {
        if (Game.isSuspended()) {
            return;
        }
        this.setPhase(1);
        int dx = tx - this.posX;
        int dy = ty - this.posY;
        int dist = Game.sqrt(dx * dx + dy * dy, 24);
        this.velX = dist == 0 ? 0 : (int) (((long) (10 * dx << 8) << 8 << 1) / dist + 1L) >> 1;
        this.velY = dist == 0 ? 0 : (int) (((long) (10 * dy << 8) << 8 << 1) / dist + 1L) >> 1;
    }

    public final void teleportTo(int px, int py) {
        this.setPhase(3);
        this.posX = px;
        this.posY = py;
    }

    public final boolean isPhaseThree() {
        if (this.params[1] == 3) {
            return true;
        }
        return false;
    }

    /**
     * True in phase 3 once the timer has counted up to the entry's value 23; always false while
     * suspended.
     */
    public final boolean isReady() {
        if (Game.isSuspended()) {
            return false;
        }
        ResourceEntry entry = Game.getEntry(16, this.params[0]);
        if (this.isPhaseThree() && this.params[2] >= entry.getInt(23)) {
            return true;
        }
        return false;
    }

    /**
     * Phase 4 moves away from the point at speed 20 for up to 500 ms; when the actor stands on the
     * point, a random direction is used.
     */
    public final void launchToward(int tx, int ty) {
        this.setPhase(4);
        int dx = this.posX - tx;
        int dy = this.posY - ty;
        if (dx == 0 && dy == 0) {
            dx = Game.randomRange(-128, 128);
            dy = Game.randomRange(-128, 128);
        }
        int dist = Game.sqrt(dx * dx + dy * dy, 24);
        this.velX = dist == 0 ? 0 : (int) (((long) (20 * dx << 8) << 8 << 1) / dist + 1L) >> 1;
        this.velY = dist == 0 ? 0 : (int) (((long) (20 * dy << 8) << 8 << 1) / dist + 1L) >> 1;
    }

    /**
     * Phase 5 throws in an arc. velX carries the full dx with 8 fraction bits, and velY starts at
     * dy less 1024, half of the 2048 gravity that stepPhase adds. Over one unit of Game.scale time
     * the rise and fall cancel, so the vertical travel is about dy.
     */
    public final void launchAt(int tx, int ty) {
        this.setPhase(5);
        int dx = tx - this.posX;
        this.velX = dx << 8;
        int dy = ty - this.posY;
        this.velY = (dy << 8) - (2048 << 8) / 2;
    }

    public final void stepPhase(int delta) {
        // The timer in params[2] drops by delta on every update, before the phase runs.
        this.params[2] -= delta;
        switch (this.params[1]) {
            case 4: {
                // Positions are advanced with 8 fraction bits and rounded back to whole units. The
                // speeds of aimAt and launchToward carry 16 fraction bits, as characters' do.
                this.posX = (this.posX << 8) + Game.fixedMul(this.velX, delta) + 128 >> 8;
                this.posY = (this.posY << 8) + Game.fixedMul(this.velY, delta) + 128 >> 8;
                // Phase 4 ends when the actor leaves the game area or its 500 ms pass.
                if (Game.isInside(this.posX, this.posY) && this.params[2] > 0) {
                    break;
                }
                Game.unregisterActor(this.handle);
                break;
            }
            case 0: {
                // Phase 0 unregisters once its 5000 ms are used up.
                if (this.params[2] > 0) break;
                Game.unregisterActor(this.handle);
                break;
            }
            case 5: {
                this.velY += Game.scale(2048 << 8, delta);
                this.posX = (this.posX << 8) + Game.scale(this.velX, delta) + 128 >> 8;
                this.posY = (this.posY << 8) + Game.scale(this.velY, delta) + 128 >> 8;
                // Phase 5 unregisters once within 1024 of the player by Game.distanceBetween.
                if (this.distanceTo(Game.player) > 1024) break;
                Game.unregisterActor(this.handle);
                break;
            }
            case 3: {
                if (Game.isRunning()) {
                    // Together with the subtraction above, a running game raises the timer by
                    // delta per update and never lets it go below 0; otherwise it falls, and the
                    // game ends at -1000. Worked example: from 0 with delta 50, running gives 50
                    // and not running gives -50, reaching -1000 after 1000 ms.
                    this.params[2] = 0 > this.params[2] + 2 * delta ? 0 : this.params[2] + 2 * delta;
                }
                if (this.params[2] > -1000) break;
                Game.endGame();
                break;
            }
            case 2: {
                // Phase 2 ends the game after its 3000 ms plus 1000 more, 4000 ms in all; the
                // fast-mode timer needs more than 2^31 ms.
                if (this.params[2] > -1000) break;
                Game.endGame();
                break;
            }
            case 1: {
                if (this.distanceToPoint(Game.cursorX, Game.cursorY) > 576) {
                    // A step is about a pixel, so its parts below a pixel are kept in params[3]
                    // and params[4] (8 fraction bits) until they add up, or the fish would only
                    // move along its main axis and miss the bait.
                    this.params[3] += Game.fixedMul(this.velX, delta);
                    this.params[4] += Game.fixedMul(this.velY, delta);
                    this.posX += this.params[3] >> 8;
                    this.posY += this.params[4] >> 8;
                    this.params[3] &= 255;
                    this.params[4] &= 255;
                }
                // Within 576 of the cursor: with time left, the velocity is re-aimed straight at
                // the cursor with 8 fraction bits; otherwise the selection is cleared and movement
                // stops.
                if (this.distanceToPoint(Game.cursorX, Game.cursorY) > 576) break;
                if (this.params[2] <= 0) {
                    Game.clearSelection();
                    this.velX = 0;
                    this.velY = 0;
                    break;
                }
                this.velX = (Game.cursorX - this.posX) << 8;
                this.velY = (Game.cursorY - this.posY) << 8;
                break;
            }
        }
    }

    public final void updateWithPhase() {
        int screenX = this.anchorX;
        int screenY = this.anchorY;
        switch (this.params[1]) {
            case 0: {
                // Phase 0 fades: in the first 256 ms of the 5000 brightness rises with elapsed
                // time, and in the last 256 ms it equals the time left. Worked example: timer 4900
                // gives 100, timer 100 gives 100, and timer 3000 gives -1.
                if (this.params[2] < 256) {
                    this.sprite.brightness = this.params[2];
                    break;
                }
                if (this.params[2] + 256 >= 5000) {
                    this.sprite.brightness = 5000 - this.params[2];
                    break;
                }
                this.sprite.brightness = -1;
                break;
            }
            case 3: {
                // Phase 3 circles: the angle turns 512 units per second of timer, and the radius
                // shrinks from 16 to 0 as the timer rises to 2000 (8 at 1000). The products are
                // shifted down by 8 with rounding.
                int turn = 512 * this.params[2] / 1000;
                int radius = 16 - (0 > this.params[2] * 16 / 2000 ? 0 : this.params[2] * 16 / 2000);
                int offsetX = radius * Game.sine(turn);
                int offsetY = radius * Game.sine(Game.QUARTER_TURN - turn);
                screenX += offsetX + 128 >> 8;
                screenY += offsetY + 128 >> 8;
                break;
            }
            case 1: {
                this.sprite.brightness = -1;
                // Near the cursor the sprite is nudged against its velocity, scaled by the size of
                // sine(QUARTER_TURN - turn), where turn grows by 256 per second of timer.
                if (this.distanceToPoint(Game.cursorX, Game.cursorY) <= 576) {
                    int stepX = this.velX + 128 >> 8;
                    int wobbleX = Game.sine(Game.QUARTER_TURN - 256 * this.params[2] / 1000) < 0 ? -Game.sine(Game.QUARTER_TURN - 256 * this.params[2] / 1000) : Game.sine(Game.QUARTER_TURN - 256 * this.params[2] / 1000);
                    int offsetX = stepX * -wobbleX;
                    int stepY = this.velY + 128 >> 8;
                    int wobbleY = Game.sine(Game.QUARTER_TURN - 256 * this.params[2] / 1000) < 0 ? -Game.sine(Game.QUARTER_TURN - 256 * this.params[2] / 1000) : Game.sine(Game.QUARTER_TURN - 256 * this.params[2] / 1000);
                    int offsetY = stepY * -wobbleY;
                    screenX += offsetX + 128 >> 8;
                    screenY += offsetY + 128 >> 8;
                }
                break;
            }
            case 4: {
                // Phase 4 brightness follows the remaining time, floored at 0.
                this.sprite.brightness = 0 > this.params[2] ? 0 : this.params[2];
                break;
            }
        }
        this.sprite.anchorX = screenX;
        this.sprite.anchorY = screenY;
        this.sprite.applyPosition();
    }

    /**
     * Maps 1000 plus the timer over 1000 plus the entry's value 23 onto 0 to count - 1. Worked
     * example with value 2000 and count 4: timer -500 gives 500 × 4 / 3000 = 0, and timer 2000
     * gives 4, clamped to 3.
     */
    public final int findTargetIndex(int count) {
        ResourceEntry entry = Game.getEntry(16, this.params[0]);
        int base = 1000 + this.params[2];
        return 0 > (base * count / (1000 + entry.getInt(23)) < count - 1 ? base * count / (1000 + entry.getInt(23)) : count - 1) ? 0 : (base * count / (1000 + entry.getInt(23)) < count - 1 ? base * count / (1000 + entry.getInt(23)) : count - 1);
    }

    /**
     * Same mapping without the 1000 shift: value 2000, count 4 and timer 1000 give 2, and negative
     * results are clamped to 0.
     */
    public final int findIndex(int count) {
        ResourceEntry entry = Game.getEntry(16, this.params[0]);
        int cur = this.params[2];
        return 0 > (cur * count / entry.getInt(23) < count - 1 ? cur * count / entry.getInt(23) : count - 1) ? 0 : (cur * count / entry.getInt(23) < count - 1 ? cur * count / entry.getInt(23) : count - 1);
    }

    static Actor createStatusBar(int px, int py, int value, int layer) {
        return Actor.newActor(9, new int[]{Actor.nextId(), px, py, layer, value});
    }

    /**
     * params holds current and maximum, both starting at the given value; setParam0 later changes
     * the current one.
     */
    final void initStatusBar(int[] args) {
        this.owner = args[0];
        this.actorType = 9;
        this.setPosition(args[1], args[2]);
        this.layer = args[3];
        this.sceneIndex = 25;
        this.frame = 13;
        this.setMode(2);
        this.handle = Game.registerActor(this);
        this.params = new int[]{args[4], args[4]};
        this.updateBounds(true);
    }

    final void setParam0(int value) {
        this.params[0] = value;
    }

    final void drawStatus() {
        this.drawFrame(Game.images[this.sceneIndex], this.frame, this.posX, this.posY, 0);
        int cur = this.params[0];
        int max = this.params[1];
        // The bar is given a width of 50 and drawn from 25 left of the anchor, so a full bar is
        // centred on it.
        int barWidth = Game.barWidth(cur, max, 50, false);
        // Colour by fill: full, above a half, above a third, else the last. Worked example with
        // maximum 90: 90 picks the first, 50 the second, 40 the third and 30 the last.
        if (this.params[0] == this.params[1]) {
            Game.graphics.setColor(3403264);
        } else if (this.params[0] > this.params[1] / 2) {
            Game.graphics.setColor(16768290);
        } else if (this.params[0] > this.params[1] / 3) {
            Game.graphics.setColor(16746496);
        } else {
            Game.graphics.setColor(13369344);
        }
        Game.fillRect(Game.graphics, this.anchorX - 25, this.anchorY, barWidth, 6);
    }

    final void recycle() {
        Game.unregisterActor(this.handle);
    }

    static Actor createDummy(int px, int py) {
        return Actor.newActor(10, new int[]{Actor.nextId(), px, py, 1});
    }

    final void initDummy(int[] args) {
        this.owner = args[0];
        this.setPosition(args[1], args[2]);
        this.layer = args[3];
        // Type 10 is kept from create. sceneIndex must be set before setStage, because setAnimation
        // builds the sprite from it.
        this.sceneIndex = 29;
        this.setMode(2);
        this.setStage(0);
        // params[0] is the elapsed time that stage 1 reads; stage 0 never touches it, so creating
        // it after setStage is soon enough.
        this.params = new int[1];
    }

    final void setStage(int stage) {
        switch (stage) {
            case 0: {
                this.setAnimation(2, 1);
                break;
            }
            case 1: {
                this.setAnimation(1, -1);
                break;
            }
        }
        this.phase = stage;
    }

    /**
     * Stage 0 waits for the opening animation to complete, then switches to the looping stage 1.
     * In stage 1 the elapsed time in params[0] sets both the angle, 256 units per second, and the
     * speed, so the path widens as it turns.
     */
    final void stepStage(int delta) {
        switch (this.phase) {
            case 0: {
                if (this.sprite.isComplete()) {
                    this.setStage(1);
                    return;
                }
                break;
            }
            case 1: {
                this.params[0] += delta;
                int turn = 256 * this.params[0] / 1000;
                this.velX = this.params[0] * -Game.sine(Game.QUARTER_TURN - turn);
                this.velY = this.params[0] * Game.sine(turn);
                // The shift applies to the whole sum, rounding the step from 8 fraction bits
                // before it is added.
                this.posX += this.velX * delta / 1000 + 128 >> 8;
                this.posY += this.velY * delta / 1000 + 128 >> 8;
                break;
            }
        }
    }

    final void syncSprite() {
        this.sprite.anchorX = this.anchorX;
        this.sprite.anchorY = this.anchorY;
        this.sprite.applyPosition();
    }

    /**
     * Always returns a new Actor; an unknown kind yields one with actorType -1 rather than null.
     */
    public static Actor newActor(int kind, int[] args) {
        Actor actor;
        (actor = new Actor()).create(kind, args);
        return actor;
    }

    /**
     * Sets type, mode, handle, slot and image indexes to -1, so the actor has no image, sprite,
     * registration or slot. Because boundsValid becomes false, bounds are recomputed on next use.
     */
    protected final void reset() {
        this.params = null;
        this.sprite = null;
        this.actorType = -1;
        this.posX = 0;
        this.posY = 0;
        this.layer = 0;
        this.velX = 0;
        this.velY = 0;
        this.anchorX = 0;
        this.anchorY = 0;
        this.sortKey = 0;
        this.stateFlags = 0;
        this.sceneIndex = -1;
        this.frame = -1;
        this.spriteIndex = -1;
        this.variant = 0;
        this.mode = -1;
        this.boundsValid = false;
        this.handle = -1;
        this.target = null;
        this.slotIndex = -1;
    }

    public void setDirection(int[] args) {
    }

    public void onEvent(int delta) {
    }

    /**
     * The end of a command aimed at this actor; objects and characters act on it.
     */
    public void onInit(int[] action) {
    }
}
