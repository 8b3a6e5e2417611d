import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads a .map file. Use: load(path); set tileSets[i].image from the tile directory plus
 * tileSets[i].fileName; buildLayers(); then draw layers (and objects) in order.
 *
 * The .map format is TextUtil's plain text (key=value lines, "," lists, marker blocks):
 *
 *   columns=20                  map size in tiles
 *   rows=16
 *   tileWidth=16                tile size in pixels
 *   tileHeight=16
 *   tileSets=ground.png,wall.png    tile set images (file names under the tile directory), each a
 *                                   grid of tileWidth x tileHeight cells
 *   layerTypes=1,1,2            one entry per slot: 1 = the next map layer in file order, 2 = the
 *                               split after which the layers are drawn in front of the sprites
 *   layer1:                     one block per map layer, numbered from 1
 *   tileSet=1                   the layer's tile set, 1-based
 *   tiles:                      one line per tile row, cells separated by ","; 0 is empty and
 *   1,1,1,1,...                 n is cell n of the tile set, counted left to right, top to bottom
 *   tilesEnd
 *   layer1End
 *   blocks:                     block areas: one "x,y,width,height" per line, in pixels
 *   0,0,320,16
 *   end
 *   objects:                    map objects (CutSprite, zOrder 5), one per line:
 *   120,96,2,16,32,0,1,0        x,y (bottom centre),tileSet,width,height,transform,cell,kind
 *   end                         (the picture is cell n of the tile set cut at width x height;
 *                               kind 0 blocks the way)
 *
 * blocks and objects may be left out.
 */
public final class SceneLoader {

	/** A tile set image; GameScene and TextUtil.loadMapImage fill in image. */
	public static final class TileSet {
		public String fileName;
		public Image image;
	}

	/** map size in pixels */
	public short width, height;
	public TileSet[] tileSets;
	public MapLayer[] layers;
	public byte[] layerTypes;
	public Rect[][] blockAreas;
	/** built by buildLayers */
	public CutSprite[] objects;
	private SpriteInfo[] objectInfo;

	public final void load(final String path) {
		final String text = TextUtil.readText(path);
		final short tileWidth = TextUtil.getShort(text, "tileWidth");
		final short tileHeight = TextUtil.getShort(text, "tileHeight");
		this.width = (short) (TextUtil.getShort(text, "columns") * tileWidth);
		this.height = (short) (TextUtil.getShort(text, "rows") * tileHeight);
		final String[] names = TextUtil.getStrings(text, "tileSets");
		this.tileSets = new TileSet[names.length];
		for (int i = 0; i < names.length; i++) {
			this.tileSets[i] = new TileSet();
			this.tileSets[i].fileName = names[i];
		}
		this.layerTypes = TextUtil.getByteArray(text, "layerTypes");
		final Vector v = new Vector();
		String layerText;
		while ((layerText = TextUtil.getBlock(text, "layer" + (v.size() + 1) + ":", "layer" + (v.size() + 1) + "End")) != null) {
			v.addElement(new MapLayer(TextUtil.getInt(layerText, "tileSet"),
					TextUtil.parseShortRows(layerText, "tiles:", "tilesEnd", ","), tileWidth, tileHeight));
		}
		this.layers = new MapLayer[v.size()];
		v.copyInto(this.layers);
		final short[][] blocks = TextUtil.parseShortRows(text, "blocks:", "end", ",");
		if (blocks != null) {
			this.blockAreas = new Rect[1][blocks.length];
			for (int i = 0; i < blocks.length; i++) {
				this.blockAreas[0][i] = new Rect(blocks[i][0], blocks[i][1], blocks[i][2], blocks[i][3]);
			}
		}
		final short[][] rows = TextUtil.parseShortRows(text, "objects:", "end", ",");
		if (rows != null) {
			this.objectInfo = new SpriteInfo[rows.length];
			for (int i = 0; i < rows.length; i++) {
				final SpriteInfo info = new SpriteInfo();
				info.x = rows[i][0];
				info.y = rows[i][1];
				info.tileSet = rows[i][2];
				info.width = rows[i][3];
				info.height = rows[i][4];
				info.transform = (byte) rows[i][5];
				info.cell = (byte) rows[i][6];
				info.kind = (byte) rows[i][7];
				this.objectInfo[i] = info;
			}
		}
	}

	/**
	 * Gives each layer and map object the image of its tile set. The tile set images must be set
	 * before.
	 */
	public final void buildLayers() {
		for (int i = 0; i < this.layers.length; i++) {
			this.layers[i].image = this.tileSets[this.layers[i].tileSet - 1].image;
		}
		if (this.objectInfo != null) {
			this.objects = new CutSprite[this.objectInfo.length];
			for (int i = 0; i < this.objectInfo.length; i++) {
				this.objects[i] = new CutSprite(this.tileSets[this.objectInfo[i].tileSet - 1].image, this.objectInfo[i]);
			}
			this.objectInfo = null;
		}
	}
}
