/*
 * Bound service that runs ffprobe and ffmpeg as child processes, each on a new thread, and turns
 * their text output into callback calls. A client binds, sets a callback through the binder, then
 * starts a probe or a transcode. The callback is read from its field when the job starts, so
 * setting it afterwards does not reach a running job. Probe results arrive as numbered messages,
 * and transcode progress arrives as percentages ending in 100 or -200. The ffmpeg field links a
 * running transcode to exitFFmpegTranscode, and the foreground methods show a notification while
 * work runs.
 */
package cn.calvitec.crop.transcode;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.crop.core.callback.MediaInfoCallback;
import app.crop.core.callback.TranscodeProgressCallback;
import cn.calvitec.crop.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs ffprobe and ffmpeg as processes on background threads and reports what they say.
 */
public class Transcode extends Service {
    /**
     * hh:mm:ss.xx as ffmpeg prints it after "Duration: " and "time=".
     */
    private static final Pattern TIME = Pattern.compile("(\\d+):(\\d{2}):(\\d{2}(?:\\.\\d+)?)");
    /**
     * Notification channel id used by startServiceForeground; creating the channel again on each
     * call with the same id does not make a duplicate channel.
     */
    private static final String CHANNEL_ID = "transcode";

    /**
     * One binder per service instance, returned to every client that binds.
     */
    private final TranscodeBinder binder = new TranscodeBinder();
    private MediaInfoCallback mediaInfoCallback;
    private TranscodeProgressCallback progressCallback;
    /**
     * Set by the transcode thread once ffmpeg has started and cleared when it ends; it is volatile
     * so the binder thread calling exitFFmpegTranscode sees the current process. It holds only the
     * latest process, so a second transcode replaces the first as the one that can be stopped.
     */
    private volatile Process ffmpeg;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class TranscodeBinder extends Binder implements TranscodeBinderInterface {
        @Override
        public void setMediaInfoCallback(MediaInfoCallback callback) {
            mediaInfoCallback = callback;
        }

        @Override
        public void doFFmpegProbe(String[] args, int count) {
            // Only the first count entries form the command: for example, args of length 8 with
            // count 5 runs five words. A negative count throws here, on the caller's thread.
            probe(Arrays.copyOf(args, count), mediaInfoCallback);
        }

        @Override
        public void setProgressCallback(TranscodeProgressCallback callback) {
            progressCallback = callback;
        }

        @Override
        public void doFFmpegTranscode(String[] args, int count) {
            transcode(Arrays.copyOf(args, count), progressCallback);
        }

        @Override
        public void exitFFmpegTranscode() {
            // Copied to a local so the null check and destroy act on the same process, even if the
            // transcode thread clears the field between them.
            Process process = ffmpeg;
            if (process != null) {
                // Killing ffmpeg ends its output stream, so the transcode thread leaves its read
                // loop, sees a nonzero exit and reports -200.
                process.destroy();
            }
        }

        @Override
        public void startServiceForeground(Class<?> activityClass) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.transcode_notification_channel), NotificationManager.IMPORTANCE_LOW));
            // Tapping the notification opens activityClass; FLAG_IMMUTABLE keeps whoever fires the
            // PendingIntent from filling in the wrapped intent.
            PendingIntent open = PendingIntent.getActivity(Transcode.this, 0, new Intent(Transcode.this, activityClass), PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(Transcode.this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_menu_crop)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.transcode_notification_text))
                    .setContentIntent(open)
                    .build();
            // Notification id 1 is the one stopServiceForeground removes with
            // STOP_FOREGROUND_REMOVE; a second call updates this notification rather than adding
            // another.
            startForeground(1, notification);
        }

        @Override
        public void stopServiceForeground() {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
    }

    /**
     * Reads ffprobe's -show_format -show_streams sections (the first video and the first audio
     * stream) and reports them in the order the callers rely on: 21 before 22.
     */
    private static void probe(String[] command, MediaInfoCallback callback) {
        // The callback runs on this new thread, not the main thread, so a callback that touches
        // views must post to the main thread itself.
        new Thread(() -> {
            Map<String, String> format = new HashMap<>();
            Map<String, String> video = null;
            Map<String, String> audio = null;
            try {
                // stderr is discarded so only ffprobe's section output is read, and closing stdin
                // means ffprobe never waits for input.
                Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                process.getOutputStream().close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                // Starts as a throwaway map, so key=value lines before the first header are
                // dropped. After [FORMAT], keys go into format; after each [STREAM], they go into
                // a fresh map for that stream.
                Map<String, String> section = new HashMap<>();
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.equals("[FORMAT]")) {
                        section = format;
                    } else if (line.equals("[STREAM]")) {
                        section = new HashMap<>();
                    } else if (line.equals("[/STREAM]")) {
                        // Only the first video stream and the first audio stream are kept; later
                        // streams of the same type are parsed and then discarded.
                        if (video == null && "video".equals(section.get("codec_type"))) {
                            video = section;
                        } else if (audio == null && "audio".equals(section.get("codec_type"))) {
                            audio = section;
                        }
                    } else if (line.indexOf('=') > 0) {
                        // Splits at the first '=', so a value may itself contain '='. A line
                        // starting with '=' is skipped, and a repeated key keeps its last value.
                        section.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
                    }
                }
                process.waitFor();
            } catch (IOException | InterruptedException e) {
                // A failed start or an interrupt still falls through to the callback, which then
                // gets whatever was parsed, possibly nothing, so messages 11 and 14 carry null.
                Log.e("Transcode", "probe " + Arrays.toString(command), e);
            }
            if (callback == null) {
                return;
            }
            // Messages 11 and 14 are always sent, with null when ffprobe gave no such key.
            // Messages 12 and 20 to 22 need a video stream, and 30 needs an audio stream.
            callback.onMessage(11, format.get("format_name"));
            String frameRate = null;
            if (video != null) {
                // Computed once and reused in message 20: for example, an r_frame_rate of
                // 30000/1001 gives "30".
                frameRate = String.valueOf(frameRate(video.get("r_frame_rate")));
                callback.onMessage(12, frameRate);
            }
            callback.onMessage(14, format.get("size"));
            String seconds = format.get("duration");
            // N/A is skipped because parseDouble would reject it; a duration of "3.000000" seconds
            // becomes "3000" ms through rounding.
            if (seconds != null && !seconds.equals("N/A")) {
                callback.onMessage(17, String.valueOf(Math.round(Double.parseDouble(seconds) * 1000)));
            }
            if (video != null) {
                callback.onMessage(20, video.get("codec_name") + ", " + video.get("width") + "x" + video.get("height") + ", " + frameRate + " fps");
                callback.onMessage(21, video.get("width"));
                callback.onMessage(22, video.get("height"));
            }
            if (audio != null) {
                callback.onMessage(30, audio.get("codec_name") + ", " + audio.get("sample_rate") + " Hz, " + audio.get("channels") + " channels");
            }
        }).start();
    }

    /**
     * "25/1" gives 25 and "30000/1001" gives 30; an unknown rate ("0/0") gives 0.
     */
    static int frameRate(String ratio) {
        // No ratio, or one without exactly one slash, gives 0 rather than an exception: "25" alone
        // splits into one part.
        String[] parts = ratio == null ? new String[0] : ratio.split("/");
        if (parts.length != 2 || Double.parseDouble(parts[1]) == 0) {
            return 0;
        }
        // Rounds to the nearest whole rate: 24000/1001 is 23.976, giving 24.
        return (int) Math.round(Double.parseDouble(parts[0]) / Double.parseDouble(parts[1]));
    }

    /**
     * Runs ffmpeg, reporting the share of "time=" in "Duration:" as 0 to 99, then 100 when it
     * exits with 0 and -200 otherwise, also when it was stopped.
     */
    private void transcode(String[] command, TranscodeProgressCallback callback) {
        new Thread(() -> {
            // Stays -200 unless waitFor returns exit code 0, so a failed start, an interrupt or a
            // killed ffmpeg all report -200.
            int result = -200;
            Process process = null;
            try {
                // stderr is merged into stdout because ffmpeg writes its Duration and time= lines
                // to stderr.
                process = new ProcessBuilder(command).redirectErrorStream(true).start();
                // Published before any reading so that exitFFmpegTranscode can stop the process at
                // once.
                ffmpeg = process;
                process.getOutputStream().close();
                InputStreamReader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
                StringBuilder line = new StringBuilder();
                // 0 means not yet known. It is set from the first line that has a readable
                // Duration and then kept.
                long durationMs = 0;
                int c;
                // ffmpeg ends its progress lines with \r, so both \r and \n end a line.
                while ((c = reader.read()) != -1) {
                    if (c != '\r' && c != '\n') {
                        line.append((char) c);
                        continue;
                    }
                    // For example, "Duration: 00:00:03.00" gives 3000. Later lines are never
                    // searched again, so with several inputs only the first printed duration
                    // counts.
                    if (durationMs == 0) {
                        durationMs = timeAfter(line, "Duration: ");
                    }
                    long doneMs = timeAfter(line, "time=");
                    if (durationMs > 0 && doneMs > 0 && callback != null) {
                        // For example, time=00:00:01.50 against 3000 ms gives 1500*100/3000 = 50.
                        // The cap at 99 leaves 100 for a clean exit, even when time= reaches or
                        // passes the duration. The empty piece between \r and \n matches nothing
                        // and sends no progress.
                        callback.onProgress((int) Math.min(99, doneMs * 100 / durationMs));
                    }
                    line.setLength(0);
                }
            } catch (IOException e) {
                // Also when exitFFmpegTranscode closed the output; the exit code still decides.
                Log.w("Transcode", "transcode " + Arrays.toString(command), e);
            }
            try {
                // process is null only when start failed, which leaves -200.
                if (process != null && process.waitFor() == 0) {
                    result = 100;
                }
            } catch (InterruptedException e) {
                Log.e("Transcode", "transcode " + Arrays.toString(command), e);
            }
            // Cleared before the final report, so a stop request that arrives after completion
            // finds nothing to destroy.
            ffmpeg = null;
            if (callback != null) {
                // The final value is sent once, after every progress value from the loop.
                callback.onProgress(result);
            }
        }).start();
    }

    /**
     * The time in ms that follows key in line, or 0 when there is none (as in "time=N/A").
     */
    static long timeAfter(CharSequence line, String key) {
        // Only the first occurrence of key is examined; toString is needed because CharSequence
        // has no indexOf.
        int at = line.toString().indexOf(key);
        if (at < 0) {
            return 0;
        }
        // The region starts right after key and lookingAt anchors there, so the time must follow
        // key directly: "time=N/A" or "time= 00:00:01.00" gives 0.
        Matcher matcher = TIME.matcher(line).region(at + key.length(), line.length());
        if (!matcher.lookingAt()) {
            return 0;
        }
        // For example, 01:02:03.5 gives (3600 + 120 + 3.5) * 1000 = 3723500 ms; the hours part may
        // have more than two digits.
        return Math.round((Long.parseLong(matcher.group(1)) * 3600 + Long.parseLong(matcher.group(2)) * 60 + Double.parseDouble(matcher.group(3))) * 1000);
    }
}
