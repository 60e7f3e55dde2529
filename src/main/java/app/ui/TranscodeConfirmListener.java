/*
 * Confirm handler for the transcode dialog in CropActivity: it dismisses the dialog and marks the
 * activity as transcoding with status text and state 101. On Android 10 and below, or when app
 * storage is off, it deletes a leftover cache file for the output name and starts doTranscode with
 * the activity's input and output paths.
 */
package app.ui;

import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import app.util.FileUtil;
import app.widget.CustomDialog;
import cn.calvitec.crop.R;
import cn.calvitec.crop.activity.CropActivity;
import lib.text.StringUtil;

import java.io.File;

public class TranscodeConfirmListener implements View.OnClickListener {

    public final CropActivity activity;
    public final CustomDialog dialog;

    public TranscodeConfirmListener(final CropActivity activity, final CustomDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Log.v("CropActivity", "mDialogButtonConfirm onClick");
        dialog.dismiss();
        activity.statusText.setText(R.string.crop_activity_transcoding_text);
        // The status text and state 101 are set on both branches, even when transcoding is not
        // started by this handler.
        activity.state = 101;
        // above Android 10 with app storage, transcoding is not started here
        if (Build.VERSION.SDK_INT <= 29 || !activity.useAppStorage) {
            String outputPath = activity.outputPath;
            // temp transcode cache file lives in sdcard/cn.calvitec/cropcache
            File transcodeCacheDir = new File(Environment.getExternalStorageDirectory(), "cn.calvitec/cropcache");
            String fileName = FileUtil.getFileName(outputPath);
            fileName = StringUtil.concat(fileName, ".cache");
            // If getFileName yields "clip.mp4", the cache path is the external storage root
            // followed by /cn.calvitec/cropcache/clip.mp4.cache, which is removed before the new
            // transcode begins.
            String cachePath = transcodeCacheDir.getPath() + "/" + fileName;
            if (cachePath != null) {
                FileUtil.deleteFile(cachePath); // remove
            }
            activity.doTranscode(activity.inputPath, activity.outputPath);
            return;
        }
    }
}
