/*
 * Receives the result of a media probe one value at a time, each value tagged by its type code.
 */
package app.crop.core.callback;

/**
 * One value of a probe: type tells which (11 format, 12 frame rate, 14 size, 17 duration in ms,
 * 20 video stream, 21 width, 22 height, 30 audio stream).
 */
public interface MediaInfoCallback {
    void onMessage(int type, String message);
}
