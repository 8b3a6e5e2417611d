/**
 * 触摸按钮：种类（1 确定，2 返回，3 其他）和区域。
 */
public final class ClickArea {
	public byte type;
	public Rect area;
}
