package com.dralatec.group.base;

import com.dralatec.bin.BinArchive;

/**
 * Serves the archives that the map and sprite classes draw from.
 */
public interface ResourceLoader {
	/**
	 * which 0 is the map archive, 2 the tile set index; GameScreen serves its cover sheet.
	 */
	BinArchive getArchive(int which, int index);

	/**
	 * The first entry of a section of the map archive.
	 */
	int getOffset(int which);
}
