/*
 * Groups attribute ID arrays with constants giving each attribute's position within its array.
 */
package app.gif.attrs;

public final class GifStyleables {
    /**
     * These indices select the first and second GifTextureView entries.
     */
    public static final int GifTextureView_gifSource = 0;
    public static final int GifTextureView_isOpaque = 1;
    public static final int[] GifTextureView = {2130903191,
            2130903205};


    public static final int GifView_freezesAnimation = 0;
    public static final int[] GifView = {2130903189};
}
