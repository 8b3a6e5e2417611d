/**
 * Plain record of a sprite's position, tile set, size, transform, cell and kind.
 */
public final class SpriteInfo {
	public short x;
	public short y;
	public short tileSet;
	public short width;
	public short height;
	public byte transform;
	public byte cell;
	public byte kind;
}
