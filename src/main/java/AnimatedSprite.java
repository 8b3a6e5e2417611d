/*
 * Plays an animation from an Animation object for a Role. It tracks which sequence is shown in
 * animationIndex and which frame of that sequence in frameIndex. A facing direction picks the
 * sequence through initAnimation, according to facingMode. nextFrame loops a sequence and
 * advanceFrame holds on its last frame. advanceOrFinish counts loopsLeft down and, when the last
 * pass ends, clears actionPlaying and steps the game scene's event. Only draw and initHitBox check
 * for a missing frame set, so setFrameSet must come before the other methods.
 */
import javax.microedition.lcdui.Graphics;

final class AnimatedSprite extends Role {

    private Animation frames;

    private byte animationIndex;

    private short frameIndex;

    public int loopsLeft;

    public byte facingMode = 1;

    public AnimatedSprite() {
        super(0, 0);
        resetState();
    }

    public final void draw(Graphics g) {
        if (this.frames != null) {
            this.frames.drawFrame(g, this.animationIndex, this.frameIndex, ((Sprite) this).x, ((Sprite) this).y);
        }
    }

    public final void initHitBox(boolean flag) {
        if (this.frames != null) {
            // The returned array is read as x offset, y offset, width and height at positions 0 to
            // 3. The box belongs to the current sequence and frame, so it is only valid after
            // those are set.
            short[] b = this.frames.getCollisionBox(this.animationIndex, this.frameIndex, 0, 0, 0);
            short boxWidth;
            short boxHeight;
            if (b != null) {
                boxWidth = b[2];
                boxHeight = b[3];
                this.setHitBox(b[0], b[1], boxWidth, boxHeight);
            } else {
                // With no box for this frame, a 14 by 14 box is used. Offsets of -7 and -14 put
                // the sprite's (x, y) at the middle of the box's bottom edge.
                boxWidth = 14;
                boxHeight = 14;
                this.setHitBox(-7, -14, 14, 14);
            }

            ((Sprite) this).width = boxWidth;
            // The Sprite width and height take the box size, so code that reads the sprite's
            // dimensions sees its collision extent.
            this.height = boxHeight;
        }
    }

    public final int getFrameLength(int i) {
        return this.frames.frameCounts[i];
    }

    public final byte getSequenceCount() {
        return (byte) this.frames.sequences.length;
    }

    /**
     * Directions 0 to 3 map to sequences. In facing mode 1 the sequence index equals the
     * direction. In mode 2 it is the direction plus 8, so direction 2 gives sequence 10. Any other
     * direction or mode leaves both the sequence and the direction unchanged.
     */
    public final void initAnimation(int direction) {
        if (this.facingMode == 1) {
            if (direction == 1) {
                this.animationIndex = 1;
                this.direction = 1;
                return;
            }
            if (direction == 2) {
                this.animationIndex = 2;
                this.direction = 2;
                return;
            }
            if (direction == 3) {
                this.animationIndex = 3;
                this.direction = 3;
                return;
            }
            if (direction == 0) {
                this.animationIndex = 0;
                this.direction = 0;
                return;
            }
        } else if (this.facingMode == 2) {
            if (direction == 1) {
                this.animationIndex = 9;
                this.direction = 1;
                return;
            }
            if (direction == 2) {
                this.animationIndex = 10;
                this.direction = 2;
                return;
            }
            if (direction == 3) {
                this.animationIndex = 11;
                this.direction = 3;
                return;
            }
            if (direction == 0) {
                this.animationIndex = 8;
                this.direction = 0;
                return;
            }
        }
    }

    public final void setDirection(int i) {
        this.initAnimation(i);
    }

    /**
     * An index past the last sequence is ignored without notice. A negative index passes the test.
     */
    public final void setAnimationIndex(int i) {
        if (i <= this.getSequenceCount() - 1) {
            this.animationIndex = (byte) i;
        }
    }

    /**
     * Moves to the next sequence and wraps to 0 after the last one. The frame is reset to 0 so
     * that it stays within the new sequence's length.
     */
    public final void updateCell() {
        if (this.animationIndex < this.getSequenceCount() - 1) {
            this.animationIndex = (byte) (this.animationIndex + 1);
        } else {
            this.animationIndex = 0;
        }

        this.frameIndex = 0;
    }

    /**
     * Loops the sequence. With 4 frames the index runs 0, 1, 2, 3, 0.
     */
    public final void nextFrame() {
        if (this.frameIndex < this.getFrameLength(this.animationIndex) - 1) {
            this.frameIndex = (short) (this.frameIndex + 1);
        } else {
            this.frameIndex = 0;
        }

    }

    /**
     * Stops at the last frame. With 4 frames it stays at 3 however often it is called.
     */
    public final void advanceFrame() {
        if (this.frameIndex < this.getFrameLength(this.animationIndex) - 1) {
            ++this.frameIndex;
        }

    }

    /**
     * An out-of-range frame leaves the current frame unchanged and prints a message with the frame
     * set's name.
     */
    public final void setFrame(int i) {
        if (i <= this.getFrameLength(this.animationIndex) - 1) {
            this.frameIndex = (short) i;
        } else {
            System.out.println(new StringBuffer().append("\u52a8\u753b").append(this.frames.name).append("\u5e27\u8d8a\u754c").toString());
        }
    }

    public final Animation getFrameSet() {
        return this.frames;
    }

    public final void setFrameSet(Animation animation) {
        this.frames = animation;
    }

    public final byte getAnimationIndex() {
        return this.animationIndex;
    }

    public final short getFrame() {
        return this.frameIndex;
    }

    /**
     * Worked example with 3 frames and loopsLeft of 2: frames 0, 1 and 2 play, loopsLeft drops to
     * 1 and the frame restarts at 0. At frame 2 again the action ends and scene event step 2 is
     * advanced. A loopsLeft of 0 or less also ends after one pass.
     */
    public final void advanceOrFinish() {
        if (this.frameIndex < this.getFrameLength(this.animationIndex) - 1) {
            this.advanceFrame();
        } else if (this.loopsLeft <= 1) {
            this.actionPlaying = false;
            GameCanvas.instance.gameScene.advanceEventStep(2);
        } else {
            --this.loopsLeft;
            this.frameIndex = 0;
        }
    }
}
