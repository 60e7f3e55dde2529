/*
 * Tests the screens reached from CropActivity. These are the manage screen, which lists output
 * MP4s from the cropvout folder, with its delete, play, info and share actions, and also the more
 * menu, the settings switches and the about page. Files are made on Robolectric's external storage
 * from the cached test clip. The manage screen is built from the intent that CropActivity's manage
 * button starts, so it is reached the same way a user reaches it.
 */
package cn.calvitec.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import cn.calvitec.crop.activity.AboutActivity;
import cn.calvitec.crop.activity.CropActivity;
import cn.calvitec.crop.activity.ManageVoutActivity;
import cn.calvitec.crop.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ManageScreensTest {

    /**
     * The most recent popup shown anywhere in the app.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Two outputs, older.mp4 then newer.mp4, and a file that is no MP4; then the manage screen as
     * the manage button opens it.
     */
    private static ManageVoutActivity manageScreen() throws Exception {
        // The folder the manage screen lists; mkdirs does nothing when it already exists.
        File dir = new File(Environment.getExternalStorageDirectory(), "cn.calvitec/cropvout");
        dir.mkdirs();
        String[] names = {"older.mp4", "newer.mp4"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            Files.copy(Flow.clip("clip", 640, 480, 3).toPath(), file.toPath());
            // Modification times one minute apart make newer.mp4 the later file, which the list
            // shows first.
            file.setLastModified(1_700_000_000_000L + i * 60_000);
        }
        // Must not be listed, since it is not an MP4.
        new File(dir, "notes.txt").createNewFile();
        CropActivity crop = Flow.start(new Intent(Intent.ACTION_MAIN));
        crop.manageButton.performClick();
        // The manage button only starts an intent here; the screen is then built from that intent
        // by hand.
        Intent intent = shadowOf(crop).getNextStartedActivity();
        return Robolectric.buildActivity(ManageVoutActivity.class, intent).setup().get();
    }

    @Test
    public void listsOutputsNewestFirstWithThumbnails() throws Exception {
        // Built before any files exist, the screen lists nothing.
        assertTrue(Robolectric.buildActivity(ManageVoutActivity.class).setup().get().fileItems.isEmpty());
        ManageVoutActivity activity = manageScreen();
        assertEquals(2, activity.fileItems.size());
        // Rows are maps keyed by gridview_file_name, gridview_image and gridview_file_url.
        assertEquals("newer.mp4", activity.fileItems.get(0).get("gridview_file_name"));
        assertEquals("older.mp4", activity.fileItems.get(1).get("gridview_file_name"));
        assertTrue(activity.fileItems.get(0).get("gridview_image") instanceof Bitmap);
        // The thumbnail Bitmap reaches the grid's first cell as a BitmapDrawable.
        ImageView thumbnail = activity.gridView.getChildAt(0).findViewById(R.id.manage_vout_item_image_view_id);
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void deletesOnlyCheckedFilesAfterConfirm() throws Exception {
        ManageVoutActivity activity = manageScreen();
        String older = (String) activity.fileItems.get(1).get("gridview_file_url");
        String newer = (String) activity.fileItems.get(0).get("gridview_file_url");
        // Long clicks toggle a mark: older.mp4 at position 1 is marked, and newer.mp4 at position
        // 0 is marked then unmarked, leaving only older.mp4.
        activity.gridView.getOnItemLongClickListener().onItemLongClick(activity.gridView, null, 1, 1);
        activity.gridView.getOnItemLongClickListener().onItemLongClick(activity.gridView, null, 0, 0);
        activity.gridView.getOnItemLongClickListener().onItemLongClick(activity.gridView, null, 0, 0);
        activity.findViewById(R.id.manage_vout_delete_btn_id).performClick();
        // Cancel in the confirm dialog deletes nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_cancel_button_id).performClick();
        assertTrue(new File(older).exists());

        activity.findViewById(R.id.manage_vout_delete_btn_id).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.manage_vout_delete_message), ((TextView) dialog.findViewById(R.id.custom_dialog_message_text_view_id)).getText().toString());
        dialog.findViewById(R.id.custom_dialog_confirm_button_id).performClick();
        assertFalse(new File(older).exists());
        assertTrue(new File(newer).exists());
        // Both the list and the adapter shrink to the one remaining file.
        assertEquals(1, activity.fileItems.size());
        assertEquals(1, activity.gridAdapter.getCount());
        // The deleted path is also handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(older));
    }

    @Test
    public void itemPopupPlaysShowsInfoAndShares() throws Exception {
        ManageVoutActivity activity = manageScreen();
        String path = (String) activity.fileItems.get(0).get("gridview_file_url");
        // The item is clicked before every action, so latestPopup reads a freshly opened popup
        // each time.
        activity.gridView.performItemClick(activity.gridView.getChildAt(0), 0, 0);
        latestPopup().getContentView().findViewById(R.id.result_popup_play_text_view_id).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // Files are exposed through the FileProvider authority cn.calvitec.crop.fileprovider under
        // the root name cropvout, not as file URIs.
        Uri content = Uri.parse("content://cn.calvitec.crop.fileprovider/cropvout/newer.mp4");
        assertEquals(content, play.getData());
        // The viewer gets read access, and the URI yields the file's bytes.
        Flow.assertHandsOn(play, content, path);

        activity.gridView.performItemClick(activity.gridView.getChildAt(0), 0, 0);
        latestPopup().getContentView().findViewById(R.id.result_popup_info_text_view_id).performClick();
        // The info dialog is only checked after the main looper has run for 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Dialog info = ShadowDialog.getLatestDialog();
        // The first column is the assertion message naming the field, and the second is the
        // expected text, with the duration as hh:mm:ss.
        String[][] rows = {{"file_name", "文件名：newer.mp4"}, {"resolution", "分辨率：640x480"}, {"duration", "时长：00:00:03"}, {"file_path", "路径：" + path}};
        int[] ids = {R.id.video_info_popup_file_name_text_view_id, R.id.video_info_popup_resolution_text_view_id, R.id.video_info_popup_duration_text_view_id, R.id.video_info_popup_file_path_text_view_id};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(rows[i][0], rows[i][1], ((TextView) info.findViewById(ids[i])).getText().toString());
        }
        // The bit rate depends on the encoder, so only its form is checked: digits with group
        // commas, followed by bit/s.
        assertTrue(((TextView) info.findViewById(R.id.video_info_popup_bps_text_view_id)).getText().toString().matches("码率：[\\d,]+ bit/s"));

        activity.gridView.performItemClick(activity.gridView.getChildAt(0), 0, 0);
        latestPopup().getContentView().findViewById(R.id.result_popup_share_text_view_id).performClick();
        // Sharing goes through a chooser, and the send intent is its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(content, send.getParcelableExtra(Intent.EXTRA_STREAM));
        Flow.assertHandsOn(send, content, path);
    }

    @Test
    public void moreMenuOpensEachEntry() {
        CropActivity activity = Flow.start(new Intent(Intent.ACTION_MAIN));
        // With this on, an intent no activity resolves makes startActivity throw, so each entry
        // must name a real activity or start none.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Object[][] entries = {
                {R.id.popup_window_vout_text_view_id, ManageVoutActivity.class},
                {R.id.popup_window_join_qq_text_view_id, null},
                {R.id.popup_window_settings_text_view_id, SettingsActivity.class},
                {R.id.popup_window_about_text_view_id, AboutActivity.class}};
        for (Object[] entry : entries) {
            activity.moreImage.performClick();
            PopupWindow menu = latestPopup();
            menu.getContentView().findViewById((Integer) entry[0]).performClick();
            // Every entry closes the menu.
            assertFalse(menu.isShowing());
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (entry[1] == null) {
                // The QQ entry starts no activity.
                assertNull(started);
            } else {
                assertEquals(((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
            }
        }
    }

    @Test
    public void settingsSwitchesOffVibrationAndKeepScreenOn() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Both switches start on, and one click turns each off before CropActivity is created.
        for (int id : new int[]{R.id.settings_vibrator_switch_id, R.id.settings_keep_screen_on_switch_id}) {
            Switch toggle = settings.findViewById(id);
            assertTrue(toggle.isChecked());
            toggle.performClick();
        }
        CropActivity activity = Flow.loaded(Flow.clip("clip", 640, 480, 3));
        // A full transcode at the original resolution.
        Flow.choose(activity, R.id.resolution_popup_window_original_text_view_id);
        // The wait ends as soon as state is no longer 101; a progress of 100 then shows the run
        // succeeded.
        Flow.idleUntil(() -> activity.state != 101);
        assertEquals(100, activity.progressBar.getProgress());
        assertFalse(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
        // 128 is FLAG_KEEP_SCREEN_ON; with its switch off, the window leaves it unset, and with
        // the vibration switch off, no vibration runs.
        assertFalse(shadowOf(activity.getWindow()).getFlag(128));
    }

    @Test
    public void aboutShowsVersion() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version text as the about page formats it.
        assertEquals("版本：1.0", ((TextView) about.findViewById(R.id.about_version_text_view_id)).getText().toString());
    }
}
