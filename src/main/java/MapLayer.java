import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One tile layer of a map. It stays at 0,0 and covers the whole map; only the tiles inside the
 * clip are drawn.
 */
public final class MapLayer extends Sprite {
	/** 1-based index into SceneLoader.tileSets */
	public byte tileSet;
	public Image image;
	private short[][] tiles;
	private short tileWidth, tileHeight;

	/**
	 * tiles holds one row per tile row: 0 is empty, n is cell n of the tile set, counted left to
	 * right and top to bottom.
	 */
	public MapLayer(final int tileSet, final short[][] tiles, final int tileWidth, final int tileHeight) {
		this.tileSet = (byte) tileSet;
		this.tiles = tiles;
		this.tileWidth = (short) tileWidth;
		this.tileHeight = (short) tileHeight;
		this.width = (short) (tiles[0].length * tileWidth);
		this.height = (short) (tiles.length * tileHeight);
	}

	public final void draw(final Graphics g) {
		if (this.image == null) {
			return;
		}
		final int columns = this.image.getWidth() / this.tileWidth;
		final int top = Math.max(0, (g.getClipY() - this.y) / this.tileHeight);
		final int bottom = Math.min(this.tiles.length - 1, (g.getClipY() + g.getClipHeight() - 1 - this.y) / this.tileHeight);
		final int left = Math.max(0, (g.getClipX() - this.x) / this.tileWidth);
		final int right = (g.getClipX() + g.getClipWidth() - 1 - this.x) / this.tileWidth;
		for (int r = top; r <= bottom; r++) {
			for (int c = left; c <= right && c < this.tiles[r].length; c++) {
				final int cell = this.tiles[r][c] - 1;
				if (cell >= 0) {
					g.drawRegion(this.image, cell % columns * this.tileWidth, cell / columns * this.tileHeight,
							this.tileWidth, this.tileHeight, 0, this.x + c * this.tileWidth, this.y + r * this.tileHeight,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	public final Rect getStage() {
		return new Rect(this.x, this.y, this.width, this.height);
	}
}
