/*
 * Calls a client makes on the Transcode service once bound. Set the matching callback before each
 * do method, because the job reads it when it starts and reports through it on a background
 * thread.
 */
package cn.calvitec.crop.transcode;

import app.crop.core.callback.MediaInfoCallback;
import app.crop.core.callback.TranscodeProgressCallback;

/**
 * What the Transcode service's binder offers. A command is the first count entries of args,
 * starting with the program's name.
 */
public interface TranscodeBinderInterface {
    void setMediaInfoCallback(MediaInfoCallback callback);

    void doFFmpegProbe(String[] args, int count);

    void setProgressCallback(TranscodeProgressCallback callback);

    void doFFmpegTranscode(String[] args, int count);

    void exitFFmpegTranscode();

    void startServiceForeground(Class<?> activityClass);

    void stopServiceForeground();
}
