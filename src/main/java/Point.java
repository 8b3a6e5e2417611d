/**
 * 点或方向。
 */
public final class Point {
	public short x;
	public short y;

	/**
	 * Arguments are narrowed to short, so values outside -32768..32767 wrap.
	 */
	public Point(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}
}
