import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one action of an Animation (battle bodies, .ani effects), or the frames of a sheet cut
 * into width x height cells, numbered left to right and top to bottom (.png effects). A sheet cell
 * is drawn with its bottom centre at the given point; a null sheet draws nothing.
 */
final class Animator {

    Animation animation;

    /**
     * Frames of the current action, at least 1.
     */
    int frameCount = 1;

    private Image sheet;

    private int cellWidth;

    private int cellHeight;

    private int action;

    private int frame;

    Animator(Animation animation) {
        this.animation = animation;
        setAction(0);
    }

    Animator(Image sheet, int width, int height) {
        this.sheet = sheet;
        this.cellWidth = width;
        this.cellHeight = height;
        if (sheet != null) {
            this.frameCount = (sheet.getWidth() / width) * (sheet.getHeight() / height);
        }
    }

    /**
     * Picks the Animation sequence to play; a sheet has only one.
     */
    final void setAction(int action) {
        if (this.animation != null) {
            this.action = action;
            this.frameCount = this.animation.frameCounts[action];
        }
    }

    final void setFrame(int frame) {
        this.frame = frame % this.frameCount;
    }

    final void draw(Graphics g, int x, int y) {
        if (this.animation != null) {
            this.animation.drawFrame(g, this.action, this.frame, x, y);
        } else if (this.sheet != null) {
            int columns = this.sheet.getWidth() / this.cellWidth;
            g.drawRegion(this.sheet, this.frame % columns * this.cellWidth, this.frame / columns * this.cellHeight,
                    this.cellWidth, this.cellHeight, 0, x, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
}
