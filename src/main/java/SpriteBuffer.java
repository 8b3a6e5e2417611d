/*
 * Caches sprites in an offscreen image. redraw creates the image on first use, fills it black and
 * paints each sprite at its position minus the offset. draw then copies that image to another
 * graphics, shifted back by the scroll values. Nothing is drawn until redraw has run once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteBuffer {
  public Image image;
  private Graphics graphics;
  public short width;
  public short height;
  public Sprite[] sprites;
  public short scrollX;
  public short scrollY;
  private short offsetX;
  private short offsetY;

  public SpriteBuffer(int width, int height) {
    this.width = (short)width;
    this.height = (short)height;
  }

  public final void setOffset(int x, int y) {
    this.offsetX = (short)x;
    this.offsetY = (short)y;
  }

  public final int getOffsetX() {
    return this.offsetX;
  }

  public final int getOffsetY() {
    return this.offsetY;
  }

  public final void redraw() {
    if(this.image == null) {
      this.image = Image.createImage(this.width, this.height);
      this.graphics = null;
      this.graphics = this.image.getGraphics();
    }

    if(GameMIDlet.self.debug) {
      System.out.println("重绘");
    }

    this.graphics.setClip(0, 0, this.width, this.height);
    this.graphics.setColor(0);
    this.graphics.fillRect(0, 0, this.width, this.height);

    // A null sprite array leaves the buffer plain black.
    for(int i = 0; this.sprites != null && i < this.sprites.length; ++i) {
      this.graphics.translate(this.sprites[i].x - this.offsetX, this.sprites[i].y - this.offsetY);
      this.sprites[i].draw(this.graphics);
      // Undoing the shift returns the origin to the image corner for the next sprite.
      this.graphics.translate(-(this.sprites[i].x - this.offsetX), -(this.sprites[i].y - this.offsetY));
    }

  }

  // Only the vertical shift is applied; the horizontal argument is ignored.
  public final void draw(Graphics g, int x, int y) {
    if(this.image != null) {
      // The scroll translation is reverted afterwards, leaving the caller's origin unchanged.
      g.translate(-this.scrollX, -this.scrollY);
      // Anchor 20 is TOP|LEFT.
      g.drawImage(this.image, this.offsetX, this.offsetY + y, 20);
      g.translate(this.scrollX, this.scrollY);
    }

  }
}
