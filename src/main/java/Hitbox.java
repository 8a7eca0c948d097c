/**
 * A collision shape of up to six boxes, each stored as x, y, width and height, plus a type and a
 * set of flag bits; reset and setType discard all boxes first, and intersects tests a point
 * against each box moved by an offset.
 */
class Hitbox {
	public int type;
	int[][] boxes;
	int count;
	int flags;

	public Hitbox() {
		this(-1, 0, 0, 0, 0);
	}

	public Hitbox(
		int type, 
		int x1, 
		int y1, 
		int width, 
		int height)
	{
		super();
		reset(type, x1, y1, width, height);
	}

	public final void setType(int type) {
		clearBoxes();
		this.type = type;
	}

	public final void reset(
		int type, 
		int x1, 
		int y1, 
		int width, 
		int height)
	{
		clearBoxes();
		this.type = type;
		addBox(x1, y1, width, height);
	}

	public final void clearBoxes() {
		count = 0;
		boxes = new int[6][];
	}

	public final void addFlag(
		int flag)
	{
		flags |= flag;
	}

	public final void removeFlag(
		int flag)
	{
		flags &= ~flag;
	}

	public final boolean hasFlag(
		int flag)
	{
		return (flags & flag) != 0;
	}

	public final void addBox(int[] box) {
		addBox(box[0], box[1], box[2],	box[3]);
	}

	public final void addBox(
		int x1, 
		int y1, 
		int width, 
		int height)
	{
		// A seventh or later box is dropped without notice, keeping count at six.
		if (count >= 6) {
			return;
		}
		setBox(
			count++, 
			x1, 
			y1, 
			width, 
			height);
	}

	final void setBox(
		int index, 
		int x1, 
		int y1, 
		int width, 
		int height)
	{
		boxes[index] = new int[4];
		boxes[index][0] = x1;
		boxes[index][1] = y1;
		boxes[index][2] = width;
		boxes[index][3] = height;
	}

	public final boolean intersects(
		int x, 
		int y, 
		int dx, 
		int dy)
	{
		for (int i = 0; i < count; i++) {
			// Boxes are relative: a box at (2, 3) tested with dx 10 and dy 20 is checked at (12,
			// 23).
			if (Game.pointInRect(x, y, 
					boxes[i][0] + dx, 
					boxes[i][1] + dy,
					boxes[i][2], 
					boxes[i][3])) {
				return true;
			}
		}
		return false;
	}

	public void onActivate() {
	}

	public void onDeactivate() {
	}
}
