import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The project's sprite sheet: frames, animations made of frames with a time each, and a font. The
 * art is missing, so every frame is a blank placeholder: a plain outlined box of the frame's size,
 * with its frame number, in the sheet's colour. Text is drawn with MIDP's Font.
 */
final class Image {
	/** Size of the text measured by the last setText. */
	static int width;
	static int height;
	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	/** Text colours, chosen with setPalette. */
	static final int[] TEXT_COLOURS = {0x202020, 0xffffff, 0xffe040, 0xff4040};

	/** Transform flags used for the bounds of still frames. */
	int anchor;
	/** Per frame: x offset, y offset, width and height, relative to the drawing point. */
	int[][] frames;
	int framesPerAnim;
	int animCount;
	int frameTime;
	int colour;
	int palette;

	Image(int frameCount, int w, int h, int ox, int oy, int animCount, int framesPerAnim, int frameTime, int colour) {
		frames = new int[frameCount][];
		setFrames(0, frameCount - 1, w, h, ox, oy);
		this.animCount = animCount;
		this.framesPerAnim = framesPerAnim;
		this.frameTime = frameTime;
		this.colour = colour;
	}

	final void setFrames(int first, int last, int w, int h, int ox, int oy) {
		for (int i = first; i <= last && i < frames.length; i++) {
			frames[i] = new int[] {ox, oy, w, h};
		}
	}

	/**
	 * Animation anim runs over framesPerAnim consecutive frames, wrapping round the sheet.
	 */
	final int frameIndexOf(int anim, int index) {
		if (anim < 0 || frames.length == 0) {
			return -1;
		}
		return (anim * framesPerAnim + index) % frames.length;
	}

	final int frameCount(int anim) {
		return anim < 0 || anim >= animCount ? 0 : framesPerAnim;
	}

	/**
	 * The number of hit slots of a frame: each placeholder frame has one, its own box.
	 */
	final int frameCountOf(int frame) {
		return frame < 0 || frame >= frames.length ? 0 : 1;
	}

	final void fetchSlot(int frame, int slot, int[] out, int flags) {
		int[] f = frames[frame];
		out[0] = (flags & 2) != 0 ? -f[0] - f[2] : f[0];
		out[1] = f[1];
		out[2] = f[2];
		out[3] = f[3];
	}

	final int frameWidth(int frame) {
		return frame < 0 || frame >= frames.length ? 0 : frames[frame][2];
	}

	final int frameHeight(int frame) {
		return frame < 0 || frame >= frames.length ? 0 : frames[frame][3];
	}

	final int frameOffsetX(int frame) {
		return frame < 0 || frame >= frames.length ? 0 : frames[frame][0];
	}

	/**
	 * Fills left, top, right and bottom of the frame drawn at (x, y); flag 2 mirrors it.
	 */
	final void getBounds(int[] r, int frame, int x, int y, int flags) {
		if (frame < 0 || frame >= frames.length) {
			r[0] = r[2] = x;
			r[1] = r[3] = y;
			return;
		}
		int[] f = frames[frame];
		r[0] = x + ((flags & 2) != 0 ? -f[0] - f[2] : f[0]);
		r[1] = y + f[1];
		r[2] = r[0] + f[2];
		r[3] = r[1] + f[3];
	}

	final void getBounds(int[] r, int anim, int index, int x, int y, int flags) {
		getBounds(r, frameIndexOf(anim, index), x, y, flags);
	}

	final void setPalette(int palette) {
		this.palette = palette;
	}

	final void paint(Graphics g, int anim, int index, int x, int y, int flags, int palette, int shade) {
		paint(g, frameIndexOf(anim, index), x, y, flags, palette, shade);
	}

	/**
	 * Draws the placeholder of a frame. The palette shifts the sheet's colour, shade 0..256
	 * darkens it (0 not at all), and Game's effects 12 (grey) and 13 (lighter) change it while on.
	 */
	final void paint(Graphics g, int frame, int x, int y, int flags, int palette, int shade) {
		if (g == null || frame < 0 || frame >= frames.length) {
			return;
		}
		int[] r = new int[4];
		getBounds(r, frame, x, y, flags);
		int c = colour ^ (palette * 0x302010 & 0xffffff);
		if (shade > 0) {
			c = scaleColour(c, 256 - shade);
		}
		if (Game.effects[12][0] != 0) {
			int grey = ((c >> 16 & 0xff) + (c >> 8 & 0xff) + (c & 0xff)) / 3 * Game.effects[12][1] / 255;
			c = grey << 16 | grey << 8 | grey;
		}
		if (Game.effects[13][0] != 0) {
			c = 0xffffff - scaleColour(0xffffff - c, 100 - Game.effects[13][1]) ;
		}
		g.setColor(c);
		g.drawRect(r[0], r[1], r[2] - r[0] - 1, r[3] - r[1] - 1);
		if (r[2] - r[0] >= 24 && r[3] - r[1] >= 16) {
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.drawString("" + frame, r[0] + 2, r[1] + 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static int scaleColour(int c, int scale) {
		return ((c >> 16 & 0xff) * scale / 256) << 16 | ((c >> 8 & 0xff) * scale / 256) << 8 | (c & 0xff) * scale / 256;
	}

	/**
	 * Measures text, after filling its %0, %1 ... placeholders from args when given, into width
	 * and height.
	 */
	final void setText(String text, String[] args) {
		if (args != null) {
			text = Game.formatString(text, args);
		}
		width = font.stringWidth(text);
		height = font.getHeight();
	}

	/**
	 * Draws text with MIDP's anchor bits: 1 centres on x, 8 aligns right, 2 centres on y, 32 puts
	 * the bottom on y; otherwise x and y are the top left.
	 */
	final void drawString(Graphics g, String text, int x, int y, int anchor) {
		if (g == null || text == null) {
			return;
		}
		setText(text, null);
		int left = (anchor & 1) != 0 ? x - width / 2 : (anchor & 8) != 0 ? x - width : x;
		int top = (anchor & 2) != 0 ? y - height / 2 : (anchor & 32) != 0 ? y - height : y;
		g.setFont(font);
		g.setColor(TEXT_COLOURS[palette % TEXT_COLOURS.length]);
		g.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
	}
}
