import java.util.Hashtable;

/**
 * Reads .ani animation files. A .ani file is plain UTF-8 text in the TextUtil format:
 *
 *   image=body.png[,more.png]      image files, read from the image directory given with the file
 *   cells:                         one cell per line, numbered 0, 1, ... in order:
 *   0,0,0,16,24,-8,-24             image index, x, y, width, height of the region in that image,
 *   ...                            then dx, dy: where the region's top-left sits from the anchor
 *   end                            point (the feet); 4 more values give the cell a collision box
 *                                  x, y, width, height, also from the anchor (optional)
 *   sequences:                     one sequence per line: the cells of its frames in order
 *   0,1
 *   end
 *
 * Walk bodies have the sequences 0 down, 1 up, 2 left, 3 right (facingMode 2 uses 8 to 11), frame 0
 * standing and the others stepping. Battle bodies have 0 idle, 1 weak, 2 down, then the attack poses
 * that actStep rows name.
 */
final class AnimationLoader {

    /**
     * Loaded animations by .ani path, shared by every sprite with the same body. GameScene drops it
     * when a scene is released.
     */
    static Hashtable cache;

    static Animation load(String aniFile, String imageDir) {
        if (cache == null) {
            cache = new Hashtable();
        }
        Animation animation = (Animation) cache.get(aniFile);
        if (animation == null) {
            animation = new Animation();
            animation.setFile(aniFile);
            animation.setImagePath(imageDir);
            if (GameMIDlet.self.cutSpLibImg) {
                animation.cutImages();
            }
            cache.put(aniFile, animation);
        }
        return animation;
    }
}
