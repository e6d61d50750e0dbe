/*
 * Buffer being filled, with a write offset that starts at zero and the chunk part numbers it
 * holds.
 */
package com.zalvovan.sknightsmmo.cdn;

import java.util.ArrayList;

class PendingChunkData
{
	int offset = 0;
	byte[] buffer;
	ArrayList<Integer> chunkPartNumber;
}
