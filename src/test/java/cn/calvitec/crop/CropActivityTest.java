/*
 * Drives CropActivity through its first-run guide dialog, help links, finish broadcast and
 * permission results under Robolectric. State is read from the activity's fields and from its
 * SharedPreferences file CalviTecPreference. Each test starts a fresh activity with the Transcode
 * service bound through Flow.start. Permission results are fed straight into
 * onRequestPermissionsResult with request code 1, where 0 means granted and -1 denied.
 */
package cn.calvitec.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.calvitec.crop.activity.CropActivity;
import cn.calvitec.crop.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {
    /**
     * Permission names as plain strings, compared with what the activity asked for.
     */
    private static final String READ = "android.permission.READ_EXTERNAL_STORAGE";
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String LOCATION = "android.permission.ACCESS_FINE_LOCATION";

    /**
     * The guide is the latest dialog Robolectric recorded, and it must already be showing.
     */
    private static Dialog guide() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static List<String> requested(CropActivity activity) {
        // Robolectric records nothing until a request is made, so null becomes an empty list.
        String[] permissions = shadowOf(activity).getLastRequestedPermission() == null ? new String[0] : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        return Arrays.asList(permissions);
    }

    @Test
    public void startShowsTitleBarGuideAndBindsService() {
        CropActivity activity = Flow.start(new Intent(Intent.ACTION_MAIN));
        assertNotNull(activity.findViewById(R.id.crop_activity_more_image_view));
        assertNotNull(activity.transcodeBinder);
        TextView text = guide().findViewById(R.id.main_activity_fist_guide_text_view_id);
        assertTrue(text.getText().toString().contains("《权限说明》"));
        // On a first run, the guide comes before any permission request.
        assertTrue(requested(activity).isEmpty());
    }

    @Test
    public void guideAcceptRemembersAndAsksPermissions() {
        CropActivity activity = Flow.start(new Intent(Intent.ACTION_MAIN));
        Dialog dialog = guide();
        dialog.findViewById(R.id.main_activity_fist_guide_accept_btn_id).performClick();
        assertFalse(dialog.isShowing());
        SharedPreferences sp = activity.getSharedPreferences("CalviTecPreference", 0);
        // Accepting writes isAppFirstGuide as false, which the next start reads to skip the guide.
        assertFalse(sp.getBoolean("isAppFirstGuide", true));
        assertTrue(requested(activity).containsAll(Arrays.asList(READ, WRITE, LOCATION)));

        // A second activity built after acceptance asks for storage at once and shows no new
        // dialog, so the latest dialog is still the first one.
        CropActivity next = Robolectric.buildActivity(CropActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(requested(next).contains(READ));
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
    }

    @Test
    public void guideDenyClosesApp() {
        CropActivity activity = Flow.start(new Intent(Intent.ACTION_MAIN));
        guide().findViewById(R.id.main_activity_fist_guide_deny_btn_id).performClick();
        assertTrue(activity.isFinishing());
        // Denying leaves the preference unwritten, so the default true comes back and the guide
        // would show again.
        assertTrue(activity.getSharedPreferences("CalviTecPreference", 0).getBoolean("isAppFirstGuide", true));
    }

    @Test
    public void guideLinksOpenHelpPages() {
        CropActivity activity = Flow.start(new Intent(Intent.ACTION_MAIN));
        TextView text = guide().findViewById(R.id.main_activity_fist_guide_text_view_id);
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // Each row holds the link text in the guide, the asset URL passed as HELP_URI, and the
        // title WebViewActivity shows.
        String[][] pages = {{"《权限说明》", "file:///android_asset/permission.html", "权限说明"}, {"《隐私政策》", "file:///android_asset/privacy.html", "隐私政策"}};
        for (String[] help : pages) {
            // Takes the span covering the first character of the link text, so each text maps to
            // its own link.
            ClickableSpan link = spanned.getSpans(spanned.toString().indexOf(help[0]), spanned.toString().indexOf(help[0]) + 1, ClickableSpan.class)[0];
            link.onClick(text);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(help[1], intent.getStringExtra("HELP_URI"));
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            assertEquals(help[2], web.getTitle().toString());
            // The WebView is the first child of the content frame, that is, the activity's content
            // view.
            WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(help[1], shadowOf(page).getLastLoadedUrl());
        }
    }

    @Test
    public void finishBroadcastClosesActivity() {
        CropActivity activity = Flow.start(new Intent(Intent.ACTION_MAIN));
        activity.sendBroadcast(new Intent("cn.calvitec.crop.finish.activity"));
        // Idling the main looper delivers the broadcast to the activity's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storageDenialBlocksPickAndTranscode() {
        CropActivity activity = Flow.start(new Intent(Intent.ACTION_MAIN));
        // WRITE denied while READ is granted is enough to clear permissionGranted.
        activity.onRequestPermissionsResult(1, new String[]{READ, WRITE}, new int[]{0, -1});
        assertFalse(activity.permissionGranted);
        String denied = activity.getString(R.string.main_activity_permission_deny_toast);
        activity.prevButton.performClick();
        assertEquals(denied, ShadowToast.getTextOfLatestToast());
        // The pick button shows the toast instead of starting another activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Reset so the next assertion sees a toast from the transcode button, not the earlier one.
        ShadowToast.reset();
        activity.transcodeButton.performClick();
        assertEquals(denied, ShadowToast.getTextOfLatestToast());

        activity.requestStoragePermissions();
        // Requesting again sets the flag here; empty result arrays, as Android sends when a
        // request is interrupted, clear it again.
        assertTrue(activity.permissionGranted);
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertFalse(activity.permissionGranted);
    }

    @Test
    public void locationDenialIsAskedAtMostThreeTimes() {
        CropActivity activity = Flow.start(new Intent(Intent.ACTION_MAIN));
        for (int i = 0; i < 4; i++) {
            // Four denials of location alone.
            activity.onRequestPermissionsResult(1, new String[]{LOCATION}, new int[]{-1});
        }
        // A location denial leaves permissionGranted set.
        assertTrue(activity.permissionGranted);
        // The counter stops at 3 although four denials came in.
        assertEquals(3, activity.getSharedPreferences("CalviTecPreference", 0).getInt("locationPermissionTimes", 0));
        activity.requestStoragePermissions();
        assertTrue(requested(activity).contains(READ));
        // After three denials, location is no longer requested, while storage still is.
        assertFalse(requested(activity).contains(LOCATION));
    }
}
