/*
 * Full-screen canvas that copies an off-screen Image buffer to the display and tracks keys as
 * bitmasks. The constructor snaps the device size up to a fixed logical size and seeds the
 * GameData screen size if unset. It then allocates the buffer at that size. getWidth and getHeight
 * report the logical size, not the device's. flushGraphics sets a clip and forces an immediate
 * repaint. Each key action mapped by KeyCodes is one bit of heldKeys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends Canvas {

    protected int heldKeys;

    protected int pendingKeys;

    public Image buffer;

    private int clipX;

    private int clipY;

    private int clipW;

    private int clipH;

    private boolean clipDirty;

    private int width;

    private int height;

    protected BaseCanvas() {

            setFullScreenMode(true);
            //如果设备具有触屏功能，或者config.txt设置了useLRImg
            if (GameData.useTouchScreen || GameData.useLRImg) {
                 // This is decided only when one of the two config flags is set; otherwise
                 // touchScreen keeps its previous value. A useLRImg setting turns touch mode on
                 // even without pointer events.
                 if (this.hasPointerEvents() || GameData.useLRImg) {
                GameMIDlet.self.touchScreen = true;
            } else {
                GameMIDlet.self.touchScreen = false;
            }
        }

        this.width = super.getWidth();
        this.height = super.getHeight();
        
        // Widths up to 128 become 128 and widths up to 176 become 176, with minimum heights of 149
        // and 208. For example, 128 by 128 becomes 128 by 149, and 240 by 300 becomes 240 by 320.
        // Other wider screens keep their size.
        if (this.width <= 128) {
            this.width = 128;
            if (this.height < 149) {
                this.height = 149;
            } else if (this.height < 160) {
                this.height = 160;
            }
        } else if (this.width > 128 && this.width <= 176) {
            this.width = 176;
            if (this.height < 208) {
                this.height = 208;
            }
        } else if (this.width > 176) {
            if (this.width == 240) {
                if (this.height < 320) {
                    this.height = 320;
                }
            }
        }
        // Zero means unset, so a size already held in GameData wins over the device size.
        if (GameData.screenWidth == 0) {
            GameData.screenWidth = (short) this.width;
        }
        if (GameData.screenHeight == 0) {
            GameData.screenHeight = (short) this.height;
        }

        // The buffer can be taller than the real display. Because it is drawn at the top-left, the
        // excess is cut off at the bottom.
        this.buffer = Image.createImage(width, height);
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    protected void sizeChanged(int w, int h) {
    }

    /**
     * Returns the held bits, then drops the bits of actions whose release is pending.
     */
    private int consumeKeys() {
        int keys = this.heldKeys;
        this.heldKeys &= ~this.pendingKeys;
        this.pendingKeys = 0;
        return keys;
    }

    public void paint(Graphics g) {
        if (clipDirty) {
            g.clipRect(clipX, clipY, clipW, clipH);
            clipDirty = false;
        }
        g.drawImage(this.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * The x and y arguments are ignored, so the clip always starts at the origin. serviceRepaints
     * blocks until paint has run, so the buffer is on screen when this returns.
     */
    public final void flushGraphics(int x, int y, int width, int height) {
        this.clipDirty = true;
        this.clipX = 0;
        this.clipY = 0;
        this.clipW = width;
        this.clipH = height;
        this.repaint();
        this.serviceRepaints();
    }

    protected void keyPressed(int code) {
		int action;
		// Action 0 means the key is unmapped. A press also clears any pending release of the same
		// action, so consumeKeys keeps that bit held.
		if ((action = KeyCodes.toAction(code)) != 0) {
			this.heldKeys |= 1 << action;
			this.pendingKeys &= ~(1 << action);
			this.consumeKeys();
		}
    }

    public void setFullScreenMode(boolean mode) {
        super.setFullScreenMode(mode);
    }

    protected void keyReleased(int code) {
		int action;
		if ((action = KeyCodes.toAction(code)) != 0) {
			// A release of action 3 sets pending bit 8, and consumeKeys at once clears bit 8 of
			// heldKeys.
			this.pendingKeys |= 1 << action;
			this.consumeKeys();
		}
    }

}
