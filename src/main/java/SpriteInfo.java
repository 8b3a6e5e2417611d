/**
 * Plain record of a sprite's position, layer, size, facing, frame and kind.
 */
public final class SpriteInfo {
	public short x;
	public short y;
	public short layer;
	public short width;
	public short height;
	public byte direction;
	public byte frame;
	public byte kind;
}
