package cn.calvitec.crop.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.calvitec.crop.activity.CropActivity;
import cn.calvitec.crop.transcode.Transcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone's part under Robolectric: starts CropActivity as the launcher would, with the
 * real Transcode service bound, or, given -Dvideo=FILE, as another app sharing that video. Then
 * prints what the screen shows. Its name does not end in Test, so only -Dtest=Launcher runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Binds the real Transcode service for the next bindService, as the phone would.
     */
    public static Transcode bindTranscode() {
        Application app = RuntimeEnvironment.getApplication();
        Transcode service = Robolectric.setupService(Transcode.class);
        Intent intent = new Intent(app, Transcode.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, Transcode.class), service.onBind(intent));
        return service;
    }

    /**
     * Runs the main looper until done says so or timeoutMs passes; returns done's last answer.
     */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // Polls in wall-clock time, idling the main looper and sleeping 50 ms each round, so work
        // on other threads or in child processes can finish. done is asked once more on exit, so
        // the answer is fresh even past the deadline.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > deadline) {
                return done.getAsBoolean();
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void start() throws InterruptedException {
        bindTranscode();
        String video = System.getProperty("video", "");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (!video.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(video)));
        }
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        idleUntil(() -> video.isEmpty() || activity.outputPathEdit.getText().length() > 0, 20000);
        System.out.println("== CropActivity");
        System.out.println("status: " + activity.statusText.getText());
        System.out.println("output path: " + activity.outputPathEdit.getText());
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("started on top: " + started.getComponent().getShortClassName());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
