/**
 * Cumulative offsets: 1 + 4n, then + 8n, then + n, for n = Game.entryCount.
 */
interface Layout {
	int firstOffset = 
		1
		+ 4 * 
		Game.entryCount;
	int secondOffset = 
		firstOffset 
		+ 8 * 
		Game.entryCount;
	int thirdOffset = 
		secondOffset 
		+ Game.entryCount;
}
