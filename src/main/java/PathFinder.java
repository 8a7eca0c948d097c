/**
 * Grid A* search over a byte map in which a tile is blocked when its byte shares a bit with
 * blockMask. init fixes the map size, step costs and 4- or 8-way movement and allocates per-tile
 * arrays. Each runAStar resets them, expands tiles from an open list kept as a doubly linked list
 * sorted by f = g + h, and on reaching the goal writes the tile chain into pathTiles, which
 * getPathLength, getPathX and getPathY read goal first and start last.
 */
final class PathFinder
{
    /**
     * Pairs of (dx, dy) per direction: 0 is y-1, 1 is y+1, 2 is x-1, 3 is x+1, then diagonals 4
     * (-1,-1), 5 (1,-1), 6 (-1,1) and 7 (1,1); with neighborCount 4 only the first four are tried.
     */
    private static int[] DIRECTION_OFFSETS = { 0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1 };
    /**
     * These parallel arrays are indexed by the window-local tile index y * subWidth + x, so a
     * searched window may hold at most 12000 tiles.
     */
    private short[] parent;
    private short[] openPrev;
    private short[] openNext;
    /**
     * A gCost of -1 marks a closed tile that is never revisited.
     */
    private short[] gCost;
    private short[] hCost;
    private int straightCost;
    private int diagonalCost;
    private int turnCost;
    private int neighborCount;
    private int mapWidth;
    private int mapHeight;
    private byte[] blockedMap;
    /**
     * init sets -1, so any nonzero byte blocks; a narrower mask tests only chosen bits.
     */
    int blockMask;
    short[] pathTiles;
    int pathLength;
    private int openHead;
    private boolean initialized = false;
    
    public PathFinder() {
    }
    
    public final void init(final int width, final int height, final byte[] blocked, final int straight, final int diagonal, final int turn, final int neighbors) {
        this.setup(width, height, blocked, straight, diagonal, turn, neighbors, -1);
    }
    
    private void setup(final int width, final int height, final byte[] blocked, final int straight, final int diagonal, final int turn, final int neighbors, final int mask) {
        this.mapWidth = width;
        this.mapHeight = height;
        this.blockedMap = blocked;
        this.blockMask = mask;
        this.straightCost = straight;
        this.diagonalCost = diagonal;
        this.turnCost = turn;
        this.neighborCount = neighbors;
        this.parent = new short[12000];
        this.openPrev = new short[12000];
        this.openNext = new short[12000];
        this.gCost = new short[12000];
        this.hCost = new short[12000];
        this.openHead = -1;
        this.pathTiles = new short[12000];
        this.pathLength = -1;
        this.initialized = true;
    }
    
    public final void search(final int startX, final int startY, final int anchorDir, final int goalX, final int goalY) {
        this.runAStar(startX, startY, anchorDir, goalX, goalY, 0, 0, this.mapWidth, this.mapHeight);
    }
    
    /**
     * Searches only the window starting at (x0, y0) of size subWidth by subHeight, working in
     * local coordinates but reading blockedMap with full-map ones; anchorDir is the heading the
     * turn penalty compares against on the start's moves, and pathLength ends as -1 when the goal
     * is unreachable.
     */
    public final void runAStar(final int startX, final int startY, final int anchorDir, final int goalX, final int goalY, final int x0, final int y0, final int subWidth, final int subHeight) {
        int currentDir = anchorDir;
        // Every call clears all 12000 entries, so parents and open links from an earlier search
        // never carry over.
        for (int i = 0; i < this.parent.length; ++i) {
            this.parent[i] = -1;
            this.openPrev[i] = -1;
            this.openNext[i] = -1;
            this.gCost[i] = 0;
            this.hCost[i] = 0;
            this.pathTiles[i] = 0;
        }
        this.openHead = -1;
        int localIndex = (startY - y0) * subWidth + (startX - x0);
        final int localGoalX = goalX - x0;
        final int localGoalY = goalY - y0;
        while (localIndex != -1) {
            // Pops the current tile; for the start, which was never linked, this only resets its
            // links.
            this.removeFromOpen(localIndex);
            // g is read before the closed mark overwrites it.
            final int currentG = this.gCost[localIndex];
            this.gCost[localIndex] = -1;
            this.hCost[localIndex] = -1;
            final int currentX = localIndex % subWidth;
            final int currentY = localIndex / subWidth;
            if (currentX == localGoalX && currentY == localGoalY) {
                break;
            }
            for (int dir = 0; dir < this.neighborCount; ++dir) {
                final int nx = currentX + PathFinder.DIRECTION_OFFSETS[(dir << 1) + 0];
                final int ny = currentY + PathFinder.DIRECTION_OFFSETS[(dir << 1) + 1];
                if (nx < 0 || nx >= subWidth || ny < 0 || ny >= subHeight) {
                    continue;
                }
                final int neighborIndex = ny * subWidth + nx;
                if (this.gCost[neighborIndex] == -1) {
                    continue;
                }
                // Diagonal moves cost diagonalCost and are refused when either orthogonal tile
                // beside the corner is blocked, so paths never cut a blocked corner; for dir 4,
                // going to (x-1, y-1), both (x-1, y) and (x, y-1) must be open.
                int moveCost = this.straightCost;
                if (dir >= 4) {
                    moveCost = this.diagonalCost;
                    final int cx = localIndex % subWidth;
                    final int cy = localIndex / subWidth;
                    if (dir == 4) {
                        if ((this.blockedMap[(cy + y0) * this.mapWidth + (cx - 1 + x0)] & this.blockMask) != 0x0) {
                            continue;
                        }
                        if ((this.blockedMap[(cy - 1 + y0) * this.mapWidth + (cx + x0)] & this.blockMask) != 0x0) {
                            continue;
                        }
                    }
                    else if (dir == 5) {
                        if ((this.blockedMap[(cy + y0) * this.mapWidth + (cx + 1 + x0)] & this.blockMask) != 0x0) {
                            continue;
                        }
                        if ((this.blockedMap[(cy - 1 + y0) * this.mapWidth + (cx + x0)] & this.blockMask) != 0x0) {
                            continue;
                        }
                    }
                    else if (dir == 6) {
                        if ((this.blockedMap[(cy + y0) * this.mapWidth + (cx - 1 + x0)] & this.blockMask) != 0x0) {
                            continue;
                        }
                        if ((this.blockedMap[(cy + 1 + y0) * this.mapWidth + (cx + x0)] & this.blockMask) != 0x0) {
                            continue;
                        }
                    }
                    else if (dir == 7) {
                        if ((this.blockedMap[(cy + y0) * this.mapWidth + (cx + 1 + x0)] & this.blockMask) != 0x0) {
                            continue;
                        }
                        if ((this.blockedMap[(cy + 1 + y0) * this.mapWidth + (cx + x0)] & this.blockMask) != 0x0) {
                            continue;
                        }
                    }
                }
                if ((this.blockedMap[(ny + y0) * this.mapWidth + (nx + x0)] & this.blockMask) != 0x0) {
                    continue;
                }
                // turnCost is added whenever dir differs from the current heading; after the first
                // expansion headings are only 0 to 3, so from then on every diagonal step pays it.
                final int g = currentG + moveCost + ((currentDir == dir) ? 0 : this.turnCost);
                final int dx = Math.abs(nx - localGoalX);
                final int dy = Math.abs(ny - localGoalY);
                int h;
                // Manhattan distance for 4-way moves, otherwise diagonal steps over the shorter
                // axis plus straight steps for the rest; with dx 5, dy 2, straight 10 and diagonal
                // 14 that is 14*2 + 10*3 = 58.
                if (this.neighborCount == 4) {
                    h = this.straightCost * (dx + dy);
                }
                else if (dx > dy) {
                    h = this.diagonalCost * dy + this.straightCost * (dx - dy);
                }
                else {
                    h = this.diagonalCost * dx + this.straightCost * (dy - dx);
                }
                // A tile is open when it has a link or is the head; a cheaper route rewires its
                // parent and re-sorts it, while its h is kept since it depends only on the tile.
                if (this.openPrev[neighborIndex] != -1 || this.openNext[neighborIndex] != -1 || this.openHead == neighborIndex) {
                    if (this.gCost[neighborIndex] > g) {
                        this.parent[neighborIndex] = (short)localIndex;
                        this.gCost[neighborIndex] = (short)g;
                        this.removeFromOpen(neighborIndex);
                        this.addToOpen(neighborIndex);
                    }
                }
                else {
                    this.parent[neighborIndex] = (short)localIndex;
                    this.gCost[neighborIndex] = (short)g;
                    this.hCost[neighborIndex] = (short)h;
                    this.addToOpen(neighborIndex);
                }
            }
            // The head holds the lowest f; an empty list makes the loop exit with -1, reported as
            // no path.
            if ((localIndex = this.openHead) == -1) {
                continue;
            }
            // Heading comes from the parent step: 3 when x grows, 2 when x shrinks, else 1 when y
            // grows and 0 when it shrinks or stays.
            final short parentIndex = this.parent[localIndex];
            if (localIndex % subWidth != parentIndex % subWidth) {
                if (localIndex % subWidth > parentIndex % subWidth) {
                    currentDir = 3;
                }
                else {
                    currentDir = 2;
                }
            }
            else if (localIndex / subWidth > parentIndex / subWidth) {
                currentDir = 1;
            }
            else {
                currentDir = 0;
            }
        }
        if (localIndex == -1) {
            this.pathLength = -1;
            return;
        }
        // Follows parents from the goal back to the start, whose parent is -1, storing full-map
        // indices, so pathTiles[0] is the goal and the start comes last.
        for (this.pathLength = 0; localIndex != -1; localIndex = this.parent[localIndex]) {
            final int px = localIndex % subWidth + x0;
            final int py = localIndex / subWidth + y0;
            this.pathTiles[this.pathLength++] = (short)(py * this.mapWidth + px);
        }
        // pathLength ends as the last valid index: a start next to the goal stores two tiles and
        // leaves 1, and getPathLength gives 2.
        --this.pathLength;
    }
    
    public final int getPathLength() {
        return this.pathLength + 1;
    }
    
    public final int getPathX(final int index) {
        // pathTiles holds full-map indices, so x is the remainder and y the quotient by mapWidth.
        return this.pathTiles[index] % this.mapWidth;
    }
    
    public final int getPathY(final int index) {
        return this.pathTiles[index] / this.mapWidth;
    }
    
    /**
     * Inserts before the first tile whose f is strictly greater, so a tile queues behind existing
     * equals; with list f values 10, 20, 20 a new 20 goes to the tail.
     */
    private void addToOpen(final int nodeIndex) {
        if (this.openHead == -1) {
            this.openHead = nodeIndex;
            return;
        }
        final int f = this.gCost[nodeIndex] + this.hCost[nodeIndex];
        int cursor = this.openHead;
        while (cursor != -1) {
            if (f < this.gCost[cursor] + this.hCost[cursor]) {
                if (this.openPrev[cursor] == -1) {
                    this.openHead = nodeIndex;
                }
                else {
                    this.openNext[this.openPrev[cursor]] = (short)nodeIndex;
                }
                this.openPrev[nodeIndex] = this.openPrev[cursor];
                this.openNext[nodeIndex] = (short)cursor;
                this.openPrev[cursor] = (short)nodeIndex;
                return;
            }
            if (this.openNext[cursor] == -1) {
                this.openNext[cursor] = (short)nodeIndex;
                this.openPrev[nodeIndex] = (short)cursor;
                return;
            }
            cursor = this.openNext[cursor];
        }
    }
    
    /**
     * Unlinks a tile and resets its links to -1; a tile not in the list only has its links reset.
     */
    private void removeFromOpen(final int nodeIndex) {
        if (this.openNext[nodeIndex] != -1) {
            this.openPrev[this.openNext[nodeIndex]] = this.openPrev[nodeIndex];
        }
        if (this.openHead == nodeIndex) {
            this.openHead = this.openNext[nodeIndex];
        }
        else if (this.openPrev[nodeIndex] != -1) {
            this.openNext[this.openPrev[nodeIndex]] = this.openNext[nodeIndex];
        }
        this.openPrev[nodeIndex] = -1;
        this.openNext[nodeIndex] = -1;
    }
}
