/*
 * Base for drawable objects, holding position, size, visibility and two ordering bytes. Subclasses
 * supply draw and getStage. Coordinates are shorts, so setPosition and move keep only 16 bits; for
 * example, 40000 wraps to -25536.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

    public short x;
    public short y;
    public short width;
    public short height;
    public boolean visible = true;
    public byte zOrder;
    public byte priority;

    public final void setPosition(int xx, int yy)
    {
        this.x = (short) xx;
        this.y = (short) yy;
    }

    public final void move(int dx, int dy)
    {
        this.x = (short) (this.x + dx);
        this.y = (short) (this.y + dy);
    }

    public abstract void draw(Graphics g);
    public abstract Rect getStage();

}
