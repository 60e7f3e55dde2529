/*
 * Drives CropActivity end to end under Robolectric, using real clips from Flow.clip. It covers
 * opening a video by share or by pick, transcoding it to a chosen size, naming around existing
 * output, failure, interrupting, pausing, and acting on the result. The tests read the activity's
 * fields and the static CalviTec fields directly. They step through its numeric state, which reads
 * 101 right after a size is chosen and changes when the run ends, so polling with Flow.idleUntil
 * on that state is the usual way to wait. Shadows of toasts, dialogs, the package manager and
 * started activities stand in for what the user would see.
 */
package cn.calvitec.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.calvitec.crop.activity.CalviTec;
import cn.calvitec.crop.activity.CropActivity;
import cn.calvitec.crop.splash.ScreenSplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TranscodeTest {

    private static void assertLoaded(CropActivity activity) {
        // String.matches needs the whole text to fit, so the field must read exactly like
        // /cn.calvitec/cropvout/clip_123456.mp4, with six digits. The clip size is read from
        // static CalviTec fields, which every load overwrites.
        assertTrue(activity.outputPathEdit.getText().toString().matches("/cn\\.calvitec/cropvout/clip_\\d{6}\\.mp4"));
        assertEquals(25, activity.frameRate);
        assertEquals(3000, activity.durationMs);
        assertEquals(640, CalviTec.videoWidth);
        assertEquals(480, CalviTec.videoHeight);
        assertEquals(View.INVISIBLE, activity.previewImage.getVisibility());
        assertEquals(640, activity.cropView.getDrawable().getIntrinsicWidth());
    }

    /**
     * The 101 check proves the run started at once. Use this helper only where no existing-file
     * dialog is expected, such as the first output of a fresh load.
     */
    private static void transcode(CropActivity activity, int entryId) throws InterruptedException {
        Flow.choose(activity, entryId);
        assertEquals(101, activity.state);
        Flow.idleUntil(() -> activity.state != 101);
    }

    /**
     * A 60-second clip loaded and transcoding, once ffmpeg has reported progress.
     */
    private static CropActivity running() throws Exception {
        // Sixty seconds keeps ffmpeg busy long enough for the interrupt and pause tests to act
        // mid-run. Waiting for progress above 0 shows the run has really begun.
        CropActivity activity = Flow.loaded(Flow.clip("long", 640, 480, 60));
        Flow.choose(activity, R.id.resolution_popup_window_original_text_view_id);
        Flow.idleUntil(() -> activity.progressBar.getProgress() > 0);
        return activity;
    }

    private static Dialog confirmInterrupt(CropActivity activity) {
        // Asserts that the latest dialog is showing and asks whether to interrupt the transcode,
        // then hands it back so the caller can press or dismiss it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.crop_activity_dialog_interrupt_transcode), ((TextView) dialog.findViewById(R.id.custom_dialog_message_text_view_id)).getText().toString());
        return dialog;
    }

    private static boolean ffmpegRunning() {
        // Looks for any descendant process of the test JVM whose command ends in ffmpeg. A process
        // with an unknown command counts as an empty string and never matches.
        return ProcessHandle.current().descendants().anyMatch(p -> p.info().command().orElse("").endsWith("ffmpeg"));
    }

    @Test
    public void sharedVideoShowsSplashThenLoads() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(Flow.clip("clip", 640, 480, 3)));
        // A shared video first starts ScreenSplash on top. The URI waits in pendingUri and is
        // loaded afterwards, and the null check at the end shows it was consumed.
        CropActivity activity = Flow.start(share);
        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenSplash.class.getName(), splash.getComponent().getClassName());
        ScreenSplash screen = Robolectric.buildActivity(ScreenSplash.class, splash).setup().get();
        // Two seconds of main-looper time are enough for the splash to finish itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());
        Flow.idleUntil(() -> activity.durationMs > 0 && activity.outputPathEdit.getText().length() > 0);
        assertNull(activity.pendingUri);
        assertLoaded(activity);
    }

    @Test
    public void pickedVideoIsProbedAndShown() throws Exception {
        CropActivity activity = Flow.start(new Intent(Intent.ACTION_MAIN));
        activity.prevButton.performClick();
        activity.previewImage.performClick();
        for (int i = 0; i < 2; i++) {
            org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(31415, pick.requestCode);
            assertEquals("video/*", pick.intent.getType());
        }
        // A plain http URI cannot be opened: a failure toast shows and noInputFile is true.
        activity.onActivityResult(31415, -1, new Intent().setData(Uri.parse("http://localhost/clip.mp4")));
        assertEquals(activity.getString(R.string.main_activity_open_video_failure_toast_text), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.noInputFile);
        // A documents provider is registered under the downloads authority, so a document URI with
        // id msf:42 points at it. It still fails with the same toast.
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new android.content.pm.ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        // Reset so the next check cannot pass on the toast left by the http case.
        ShadowToast.reset();
        activity.onActivityResult(31415, -1, new Intent().setData(DocumentsContract.buildDocumentUri(downloads.providerInfo.authority, "msf:42")));
        assertEquals(activity.getString(R.string.main_activity_open_video_failure_toast_text), ShadowToast.getTextOfLatestToast());

        // Only the real file URI loads, ending in the same state as the shared path.
        activity.onActivityResult(31415, -1, new Intent().setData(Uri.fromFile(Flow.clip("clip", 640, 480, 3))));
        Flow.idleUntil(() -> activity.durationMs > 0 && activity.outputPathEdit.getText().length() > 0);
        assertLoaded(activity);
    }

    @Test
    public void transcodeOffersSmallerSizesAndWritesThem() throws Exception {
        CropActivity activity = Flow.loaded(Flow.clip("clip", 640, 480, 3));
        // For a 640x480 clip the size popup offers 360p but hides 480p. Choosing the original
        // entry starts at once, since no output exists yet.
        PopupWindow popup = Flow.choose(activity, R.id.resolution_popup_window_original_text_view_id);
        View sizes = popup.getContentView();
        assertEquals(View.VISIBLE, sizes.findViewById(R.id.resolution_popup_window_360p_text_view_id).getVisibility());
        assertEquals(View.GONE, sizes.findViewById(R.id.resolution_popup_window_480p_text_view_id).getVisibility());
        Flow.idleUntil(() -> activity.state != 101);
        // A finished run shows 100 on the bar and the done text, and writes 512x384 for the
        // original entry with the default crop. It also passes the path to the media scanner,
        // vibrates, and sets window flag 128.
        assertEquals(100, activity.progressBar.getProgress());
        assertEquals(activity.getString(R.string.crop_activity_done_transcoding_text), activity.statusText.getText().toString());
        assertEquals("512x384", Flow.size(activity.outputPath));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(activity.outputPath));
        assertTrue(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(shadowOf(activity.getWindow()).getFlag(128));

        // At 240p, 4:3 gives 320x240 and 3:4 gives 240x320. The earlier output already exists, so
        // the dialog that appears must be confirmed before waiting.
        String[][] crops = {{"4:3", "320x240"}, {"3:4", "240x320"}};
        int[] radios = {R.id.crop_activity_43_radiobutton_id, R.id.crop_activity_34_radiobutton_id};
        for (int i = 0; i < radios.length; i++) {
            activity.findViewById(radios[i]).performClick();
            Flow.choose(activity, R.id.resolution_popup_window_240p_text_view_id);
            ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_confirm_button_id).performClick();
            Flow.idleUntil(() -> activity.state != 101);
            assertEquals(crops[i][0], crops[i][1], Flow.size(activity.outputPath));
        }
    }

    @Test
    public void transcodeRefusedWithoutParsedInput() throws Exception {
        CropActivity activity = Flow.start(new Intent(Intent.ACTION_MAIN));
        activity.transcodeButton.performClick();
        assertEquals(activity.getString(R.string.transcode_activity_infile_null_toast_text), ShadowToast.getTextOfLatestToast());
        // A text file named .mp4 is accepted as input but fails parsing.
        File notVideo = new File(Files.createTempDirectory("in").toFile(), "notes.mp4");
        Files.write(notVideo.toPath(), "not a video".getBytes());
        // CalviTec.fileType is static and may still be set by an earlier test. Clearing it makes
        // the wait end only on this file's parse result.
        CalviTec.fileType = null;
        activity.onActivityResult(31415, -1, new Intent().setData(Uri.fromFile(notVideo)));
        Flow.idleUntil(() -> CalviTec.fileType != null);
        activity.transcodeButton.performClick();
        assertEquals(activity.getString(R.string.main_activity_parse_failure_toast), ShadowToast.getTextOfLatestToast());
        // The state stays 100, so no transcode began.
        assertEquals(100, activity.state);
    }

    @Test
    public void existingOutputGetsNumberedName() throws Exception {
        CropActivity activity = Flow.loaded(Flow.clip("clip", 640, 480, 3));
        transcode(activity, R.id.resolution_popup_window_original_text_view_id);
        String first = activity.outputPath;
        for (int i = 1; i <= 2; i++) {
            // Choosing again finds the file, shows the existing-file dialog and holds state at
            // 102. Cancel takes a numbered name built from the first path, so clip_123456.mp4
            // becomes clip_123456(1).mp4 and then clip_123456(2).mp4.
            Flow.choose(activity, R.id.resolution_popup_window_original_text_view_id);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.transcode_activity_dialog_file_exist), ((TextView) dialog.findViewById(R.id.custom_dialog_message_text_view_id)).getText().toString());
            assertEquals(102, activity.state);
            dialog.findViewById(R.id.custom_dialog_cancel_button_id).performClick();
            Flow.idleUntil(() -> activity.state != 101);
            assertEquals(first.replace(".mp4", "(" + i + ").mp4"), activity.outputPath);
            assertTrue(activity.outputPathEdit.getText().toString().endsWith("(" + i + ").mp4"));
            assertEquals("512x384", Flow.size(activity.outputPath));
        }
        // The first output is left in place.
        assertTrue(new File(first).exists());
    }

    @Test
    public void failedTranscodeSaysSoAndRemovesEmptyOutput() throws Exception {
        // A copy is used so the source can be deleted after loading without removing the file
        // Flow.clip returned.
        File copy = new File(Files.createTempDirectory("in").toFile(), "clip.mp4");
        Files.copy(Flow.clip("clip", 640, 480, 3).toPath(), copy.toPath());
        CropActivity activity = Flow.loaded(copy);
        assertTrue(copy.delete());
        // An empty file at the output path brings up the existing-file dialog. Confirming it runs
        // ffmpeg against the deleted source, which fails, and the failure leaves no file at the
        // output path.
        assertTrue(new File(activity.outputPath).createNewFile());
        Flow.choose(activity, R.id.resolution_popup_window_original_text_view_id);
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_confirm_button_id).performClick();
        Flow.idleUntil(() -> activity.state != 101);
        assertEquals(activity.getString(R.string.crop_activity_transcode_failure_text), activity.statusText.getText().toString());
        assertFalse(new File(activity.outputPath).exists());
    }

    @Test
    public void runningTranscodeRefusesAndCanBeInterrupted() throws Exception {
        CropActivity activity = running();
        String doing = activity.getString(R.string.crop_activity_doing_toast_text);
        // While a job runs, each result button and the transcode button answer with the same busy
        // toast. The reset before each click means every button must raise its own toast.
        for (Button button : new Button[]{activity.playButton, activity.shareButton, activity.manageButton, activity.transcodeButton}) {
            ShadowToast.reset();
            button.performClick();
            assertEquals(doing, ShadowToast.getTextOfLatestToast());
        }
        // The back image, the prev button and system back each ask to interrupt. Cancel, dismiss,
        // or simply leaving the dialog open keeps the activity alive and ffmpeg running.
        activity.backImage.performClick();
        confirmInterrupt(activity).findViewById(R.id.custom_dialog_cancel_button_id).performClick();
        activity.prevButton.performClick();
        confirmInterrupt(activity).dismiss();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(ffmpegRunning());
        // Confirming stops the run: the status shows the failure text and no ffmpeg child remains.
        confirmInterrupt(activity).findViewById(R.id.custom_dialog_confirm_button_id).performClick();
        Flow.idleUntil(() -> activity.state != 101);
        assertEquals(activity.getString(R.string.crop_activity_transcode_failure_text), activity.statusText.getText().toString());
        assertFalse(ffmpegRunning());
    }

    @Test
    public void pauseWhileRunningShowsNotification() throws Exception {
        CropActivity activity = running();
        // Pausing mid-run puts Flow.service in the foreground with a notification that reopens
        // CropActivity. Resuming stops the foreground state.
        Flow.controller.pause();
        android.app.Notification notification = shadowOf(Flow.service).getLastForegroundNotification();
        assertEquals(CropActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(shadowOf(Flow.service).isForegroundStopped());
        Flow.controller.resume();
        assertTrue(shadowOf(Flow.service).isForegroundStopped());
        // Stops ffmpeg and waits, so the 60-second run does not outlive this test.
        activity.transcodeBinder.exitFFmpegTranscode();
        Flow.idleUntil(() -> activity.state != 101);
    }

    @Test
    public void resultButtonsActOnOutput() throws Exception {
        CropActivity activity = Flow.loaded(Flow.clip("clip", 640, 480, 3));
        activity.playButton.performClick();
        // Play before any output only asks the user to crop first.
        assertEquals(activity.getString(R.string.crop_activity_crop_first_toast_text), ShadowToast.getTextOfLatestToast());
        transcode(activity, R.id.resolution_popup_window_original_text_view_id);

        activity.playButton.performClick();
        // With no app resolving the view intent, play shows the not-found toast. The intent
        // registered next uses the fileprovider content URI for the output's name under cropvout,
        // and once it resolves, play starts it with that URI.
        assertEquals(activity.getString(R.string.transcode_activity_not_found_player_toast_text), ShadowToast.getTextOfLatestToast());
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://cn.calvitec.crop.fileprovider/cropvout/" + new File(activity.outputPath).getName()), "video/*");
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new android.content.pm.ActivityInfo();
        player.activityInfo.packageName = "player";
        player.activityInfo.name = "player.Play";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, player);
        activity.playButton.performClick();
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(view.getData(), played.getData());
        Flow.assertHandsOn(played, played.getData(), activity.outputPath);

        activity.videoInfoButton.performClick();
        // The info labels are filled after 200 ms of looper time. The bitrate may contain
        // thousands separators.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("分辨率：512x384", activity.resolutionText.getText().toString());
        assertEquals("时长：00:00:03", activity.durationView.getText().toString());
        assertTrue(activity.bpsText.getText().toString().matches("码率：[\\d,]+ bit/s"));
        assertEquals("路径：" + activity.outputPath, activity.pathText.getText().toString());

        activity.shareButton.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
        Flow.assertHandsOn(send, view.getData(), activity.outputPath);

        // Replacing the output with text bytes makes the bitrate unreadable, and it shows as 0
        // bit/s.
        Files.write(new File(activity.outputPath).toPath(), "no video".getBytes());
        activity.videoInfoButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("码率：0 bit/s", activity.bpsText.getText().toString());
    }
}
