/*
 * Holds a chunk's type byte and its data bytes, with a length that starts at zero.
 */
package unnamed;

final class ChunkInfo {

	byte type;

	byte data[]= null;

	short length= 0;

	ChunkInfo() {
		super();
	}
}
