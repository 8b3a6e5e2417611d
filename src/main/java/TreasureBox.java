import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A treasure box (zOrder 2), placed by its bottom centre. The sheet holds the closed picture and
 * the opened one side by side, one frame each.
 */
public final class TreasureBox extends Sprite {
	public byte type;
	public short id;
	public byte opened;
	public short money;
	public short[] items;
	public short[] equips;
	private Image sheet;
	private byte frame;

	public TreasureBox(final Image sheet, final int frameWidth, final int frameHeight) {
		this.sheet = sheet;
		this.width = (short) frameWidth;
		this.height = (short) frameHeight;
	}

	/**
	 * A box with no picture. It still blocks the way and can be opened.
	 */
	public TreasureBox(final int frameWidth, final int frameHeight) {
		this(null, frameWidth, frameHeight);
	}

	/**
	 * Shows the frame that matches opened, so it must be called after opened is set.
	 */
	public final void updateFrame() {
		this.frame = this.opened;
	}

	public final void draw(final Graphics g) {
		if (this.sheet != null) {
			g.drawRegion(this.sheet, this.frame * this.width, 0, this.width, this.height, 0, this.x, this.y,
					Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	public final Rect getStage() {
		return new Rect(this.x - this.width / 2, this.y - this.height, this.width, this.height);
	}
}
