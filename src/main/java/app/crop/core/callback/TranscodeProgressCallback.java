/*
 * Receives transcode progress as one integer per report while a transcode runs.
 */
package app.crop.core.callback;

/**
 * Progress of a transcode: 0 to 99 while it runs, 100 when it is done, -200 when it failed.
 */
public interface TranscodeProgressCallback {
    void onProgress(int progress);
}
