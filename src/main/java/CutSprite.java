import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map object (zOrder 5): a picture cut from a tile set and placed by its bottom centre. Kind 0
 * blocks the way.
 */
public final class CutSprite extends Sprite {
	public byte kind;
	private Image image;
	private byte cell;
	private byte transform;

	/**
	 * info.cell is the 1-based cell of the tile set, cut at info.width by info.height, and
	 * info.transform the transform it is drawn with.
	 */
	public CutSprite(final Image image, final SpriteInfo info) {
		this.image = image;
		this.setPosition(info.x, info.y);
		this.width = info.width;
		this.height = info.height;
		this.cell = info.cell;
		this.transform = info.transform;
		this.kind = info.kind;
		this.zOrder = 5;
	}

	public final void draw(final Graphics g) {
		if (this.image != null) {
			final int columns = this.image.getWidth() / this.width;
			g.drawRegion(this.image, (this.cell - 1) % columns * this.width, (this.cell - 1) / columns * this.height,
					this.width, this.height, this.transform, this.x, this.y, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	public final Rect getStage() {
		return new Rect(this.x - this.width / 2, this.y - this.height, this.width, this.height);
	}
}
