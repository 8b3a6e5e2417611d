/**
 * 矩形：位置和大小。
 */
public final class Rect {
	public short x;
	public short y;
	public short width;
	public short height;

	public Rect() {
	}

	/**
	 * Each argument is narrowed to short, so for example 40000 is stored as -25536.
	 */
	public Rect(int x, int y, int width, int height) {
		this.x = (short) x;
		this.y = (short) y;
		this.width = (short) width;
		this.height = (short) height;
	}
}
