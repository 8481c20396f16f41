import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Images and animations from the jar. Images loaded with flag 0 are cached until checkMemory(0);
 * flag -1 loads a one-off image without caching.
 */
public final class ImageLoader {
    private static final Hashtable cache = new Hashtable();

    /** Image from a resource, null if it is missing or not an image. */
    public static Image loadImage(String path, int flag) {
        if (path == null) {
            return null;
        }
        Image img = (Image) cache.get(path);
        if (img != null) {
            return img;
        }
        img = loadImage(path);
        if (img != null && flag != -1) {
            cache.put(path, img);
        }
        return img;
    }

    /** Plain image resource (the /ui/*.gf images have no decoder): null on failure. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** Chapter background given as a .map file: loaded as a plain image, null if it is none. */
    public static Image loadMapImage(String path) {
        return loadImage(path);
    }

    /**
     * Loads an animation file and its sprites. A relative pics directory ("pics") is taken
     * relative to the directory of the animation file.
     */
    public static SpriteSheet loadAnimation(String animFile, String picsDir, String[] spritePaths, String[] spriteNames,
            int[] xs, int[] ys, int n, boolean mirrored, boolean b, int layer) {
        SpriteSheet s = new SpriteSheet();
        if (!s.loadFile(animFile)) {
            return null;
        }
        if (picsDir != null && !picsDir.startsWith("/")) {
            int slash = animFile.lastIndexOf('/');
            picsDir = animFile.substring(0, slash + 1) + picsDir;
        }
        s.loadSprites(picsDir, spritePaths, spriteNames, xs, ys, n, mirrored, b, layer);
        return s;
    }

    /** Encrypted audio is not supported: always null. */
    public static byte[] readEncrypted(String path, String key) {
        return null;
    }

    /** Releases the cached images (group 0) and collects garbage. */
    public static void checkMemory(int group) {
        if (group == 0) {
            cache.clear();
        }
        System.gc();
    }
}
