/*
 * Keeps an ordered array of sprites that is drawn as one layer, shifted by an offset. The array
 * grows or shrinks by exactly one slot per add or remove and becomes null when the last sprite
 * goes. Draw order follows array order, which sortSprites rearranges by each sprite's y.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteLayer {
    private short offsetX, offsetY;
    public Sprite[] sprites;


    /**
     * Each add copies the whole array into one a slot longer, and the new sprite goes last, so it
     * is drawn on top.
     */
    public final void addSprite(Sprite sprite) {
        if (this.sprites == null) {
            this.sprites = new Sprite[1];
        } else {
            Sprite sprites[] = new Sprite[this.sprites.length + 1];
            System.arraycopy(this.sprites, 0, sprites, 0, this.sprites.length);
            this.sprites = sprites;
        }
        this.sprites[this.sprites.length - 1] = sprite;
    }


    /**
     * Later entries shift down over the first match by reference only; further duplicates stay. If
     * nothing matches, the array is unchanged, but the garbage collection and the 20 ms sleep
     * still run.
     */
    public final void removeSprite(Sprite sprite) {
        if (sprites == null){ return;}
        boolean flag = false;
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            Sprite sprite1 = sprites[i];
            if (flag) {
                if (i < sprites.length - 1){
                    sprites[i] = sprites[i + 1];
                }
            }
            else if (sprite1 == sprite) {
                flag = true;
                if (i < sprites.length - 1){
                    sprites[i] = sprites[i + 1];
                }
            }
        }
        if (flag) {
            if (sprites.length <= 1) {
                sprites = null;
            } else {
                Sprite[] sprites1 = new Sprite[sprites.length - 1];
                System.arraycopy(sprites, 0, sprites1, 0, sprites.length - 1);
                sprites = sprites1;
            }
        }
        System.gc();
        try {
            Thread.sleep(20L);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        return;
    }






    /**
     * Drawing stops at the first null entry, and only visible sprites draw. The vertical shift is
     * j minus offsetY, and the translate is undone afterwards so the caller's origin is restored.
     */
    public final void draw(Graphics graphics, int i, int j) {
        if (sprites == null) {
            return;
        }
        graphics.translate(0 - offsetX, j - offsetY);
        for (int k = 0; sprites != null && k < sprites.length && sprites[k]!=null; k++) {
            Sprite sprite = sprites[k];
            if (sprite.visible) {
                sprite.draw(graphics);
            }
        }

        graphics.translate(-(0 - offsetX), -(j - offsetY));
    }

    public final void setOffset(int i, int j) {
        this.offsetX = (short) i;
        this.offsetY = (short) j;
    }

    /**
     * Compares pairs a gap apart, halving the gap each pass, and swaps them when the earlier
     * sprite has the larger y, walking back by the gap after each swap. Equal y values are never
     * swapped.
     */
    public final void sortSprites() {
        if (sprites == null) {
            return;
        }
        int i = sprites.length + 1;
        int j = i / 2;
        for (; j > 0; j /= 2) {
            for (int k = j; k < i; k++) {
                for (int l = k - j; l >= j;){
                    Sprite sprite = sprites[l - 1];
                    Sprite sprite1 = sprites[(l + j) - 1];
                    int i1;
                    if (sprite.y < sprite1.y) {
                        i1 = -1;
                    }else if (sprite.y > sprite1.y) {
                        i1 = 1;
                    }else {
                        i1 = 0;
                    }
                    if (i1 > 0) {
                        sprite = sprites[l - 1];
                        sprites[l - 1] = sprites[(l + j) - 1];
                        sprites[(l + j) - 1] = sprite;
                        l -= j;
                    }else{
                        l = 0;
                    }
                }
            }
        }
    }
}
