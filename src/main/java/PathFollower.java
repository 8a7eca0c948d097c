/**
 * Plays one animation of an Image, the sprites' animation player; the static one in MapCharacter
 * also marks a walk's destination. Drawing happens at anchorX, anchorY on the screen.
 */
final class PathFollower {
	/** The animation id that means none; play(LOOP, ...) stops, so the next play starts afresh. */
	static final int LOOP = -1;
	/** Per layer view offsets: [layer][13] is the scroll x and [layer][12] the scroll y. */
	static int[][] offsets = new int[1][14];

	Image image;
	/** The animation playing, -1 for none. */
	int animIndex = -1;
	/** The frame within the animation. */
	int frameNo;
	/** Plays left; -1 loops forever. */
	int loops;
	int elapsed;
	boolean complete;
	/** Transform: 2 mirrors. */
	int flags;
	/** 0..256 fades the frame; -1 draws it at full brightness. */
	int brightness = -1;
	int variant;
	int anchorX;
	int anchorY;

	PathFollower(Image image, int x, int y) {
		this.image = image;
		anchorX = x;
		anchorY = y;
	}

	PathFollower() {
		this(null, 0, 0);
	}

	static int scrollY(int layer) {
		return offsets[layer][12];
	}

	final void setImage(Image image) {
		this.image = image;
	}

	/**
	 * Starts an animation for loops plays (-1 forever). Asking again for the animation already
	 * playing keeps it running; stop first (play(LOOP, ...)) to start it over.
	 */
	final void play(int anim, int loops) {
		if (anim == animIndex && anim > -1) {
			return;
		}
		animIndex = anim;
		this.loops = loops;
		rewind();
	}

	final void rewind() {
		frameNo = 0;
		elapsed = 0;
		complete = animIndex < 0;
	}

	final void stop() {
		play(LOOP, -1);
	}

	final void advance(int ms) {
		if (complete || image == null) {
			return;
		}
		int count = image.frameCount(animIndex);
		if (count == 0) {
			complete = true;
			return;
		}
		elapsed += ms;
		while (elapsed >= image.frameTime) {
			elapsed -= image.frameTime;
			if (++frameNo < count) {
				continue;
			}
			if (loops > 0 && --loops == 0) {
				frameNo = count - 1;
				complete = true;
				return;
			}
			frameNo = 0;
		}
	}

	final boolean isComplete() {
		return complete;
	}

	final int currentFrame() {
		return image == null ? -1 : image.frameIndexOf(animIndex, frameNo);
	}

	/**
	 * Frames of the animation playing, or of the whole sheet.
	 */
	final int getFrameCount(boolean ofAnimation) {
		if (image == null) {
			return 0;
		}
		return ofAnimation ? image.frameCount(animIndex) : image.frames.length;
	}

	final void setDirection(int transform) {
		flags = transform;
	}

	/**
	 * Draws the current frame at anchorX, anchorY.
	 */
	final void applyPosition() {
		if (image != null && animIndex > -1) {
			image.paint(Game.graphics, animIndex, frameNo, anchorX, anchorY, flags, variant, brightness < 0 ? 0 : 256 - brightness);
		}
	}

	/**
	 * Draws a frame at a world position onto a layer: layer 0 is the map's ground, kept in
	 * Game.activeMap.
	 */
	static void drawSprite(int layer, Image img, int frame, int px, int py, int flags) {
		img.paint(Game.mapGraphics, frame, px - offsets[layer][13], py - offsets[layer][12], flags, img.palette, 0);
	}
}
