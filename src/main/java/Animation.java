import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frames of one .ani file (format: see AnimationLoader). Frame f of sequence s draws the cell
 * sequences[s][f] with its anchor point at the given x, y.
 */
public final class Animation {

    /**
     * The .ani path given to setFile.
     */
    public String name;

    public short[][] sequences;

    public short[] frameCounts;

    /**
     * Draws every frame mirrored around the anchor.
     */
    public boolean flipped;

    private String[] imageFiles;

    private Image[] images;

    /**
     * Rows [image, x, y, width, height, dx, dy(, box x, box y, box width, box height)].
     */
    private short[][] cells;

    /**
     * The cells cut out of the images by cutImages, or null.
     */
    private Image[] cellImages;

    public final void setFile(String file) {
        this.name = file;
        String text = TextUtil.readText(file);
        this.imageFiles = TextUtil.getStrings(text, "image");
        this.cells = TextUtil.parseShortRows(text, "cells:", "end", ",");
        this.sequences = TextUtil.parseShortRows(text, "sequences:", "end", ",");
        this.frameCounts = new short[this.sequences.length];
        for (int i = 0; i < this.sequences.length; i++) {
            this.frameCounts[i] = (short) this.sequences[i].length;
        }
    }

    public final void setImagePath(String dir) {
        this.images = new Image[this.imageFiles.length];
        for (int i = 0; i < this.imageFiles.length; i++) {
            this.images[i] = TextUtil.loadImage(dir + this.imageFiles[i]);
        }
    }

    /**
     * Cuts every cell into its own image and drops the source images.
     */
    public final void cutImages() {
        this.cellImages = new Image[this.cells.length];
        for (int i = 0; i < this.cells.length; i++) {
            short[] c = this.cells[i];
            this.cellImages[i] = Image.createImage(this.images[c[0]], c[1], c[2], c[3], c[4], 0);
        }
        this.images = null;
    }

    public final void drawFrame(Graphics g, int seq, int frame, int x, int y) {
        int cell = this.sequences[seq][frame];
        short[] c = this.cells[cell];
        // Transform 2 is Sprite.TRANS_MIRROR; mirrored, the region lies on the other side of the
        // anchor.
        int dx = this.flipped ? -c[5] - c[3] : c[5];
        int transform = this.flipped ? 2 : 0;
        if (this.cellImages != null) {
            g.drawRegion(this.cellImages[cell], 0, 0, c[3], c[4], transform, x + dx, y + c[6], Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(this.images[c[0]], c[1], c[2], c[3], c[4], transform, x + dx, y + c[6], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The collision box {x, y, width, height} of the frame's cell, moved by x and y, or null when
     * the cell has none. The last argument is not used.
     */
    public final short[] getCollisionBox(int seq, int frame, int x, int y, int unused) {
        short[] c = this.cells[this.sequences[seq][frame]];
        if (c.length < 11) {
            return null;
        }
        return new short[]{(short) (c[7] + x), (short) (c[8] + y), c[9], c[10]};
    }
}
