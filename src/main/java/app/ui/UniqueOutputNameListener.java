/*
 * Dialog handler that avoids overwriting: it looks for a numbered output name that does not exist
 * yet, shows that path in the edit field, and starts transcoding under the same storage condition
 * as the confirm handler. When no free name is found, the dialog is only dismissed.
 */
package app.ui;

import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import app.widget.CustomDialog;
import cn.calvitec.crop.R;
import cn.calvitec.crop.activity.CropActivity;
import cn.calvitec.crop.activity.CalviTec;

import java.io.File;

public class UniqueOutputNameListener implements View.OnClickListener {

    public final CropActivity activity;
    public final CustomDialog dialog;

    public UniqueOutputNameListener(final CropActivity activity, final CustomDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Log.v("CropActivity", "mDialogButtonCancel onClick");
        dialog.dismiss();
        // stays true until a free output name has been found
        boolean mFileExist = true;
        // Suffixes 1 to 99 are tried: with outputName "/m/clip" it checks "/m/clip(1).mp4", then
        // "/m/clip(2).mp4", and takes the first path that does not exist.
        for (int i = 1; i < 100; i++) {
            String newOutputName = activity.outputName + "(" + i + ")";
            String mediaType = activity.mediaType;
            CalviTec.prepare();
            String newOutputPath = newOutputName + ".mp4";
            File f = new File(newOutputPath);
            if (f.exists()) {
                Log.d("CropActivity", "File : " + newOutputPath + " exist, try another");
            } else {
                activity.outputPath = newOutputPath;
                mFileExist = false;

                String sdRoot = Environment.getExternalStorageDirectory().toString();
                String sdMovieDir = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();
                String newPathText = activity.outputPath;
                // The app movies directory is tested before the storage root so that, when it lies
                // under the root, the longer prefix is stripped from the displayed text.
                if (activity.outputPath.contains(sdMovieDir)) {
                    newPathText = activity.outputPath.replace(sdMovieDir, "");
                } else if (activity.outputPath.contains(sdRoot)) {
                    newPathText = activity.outputPath.replace(sdRoot, "");
                }

                activity.outputPathEdit.setText(newPathText);
                break;
            }
        }

        // When all 99 names exist, the state and status text stay unchanged and nothing is
        // transcoded.
        if (!mFileExist) {
            activity.statusText.setText(R.string.crop_activity_transcoding_text);
            activity.state = 101;
            // above Android 10 with app storage, transcoding is not started here
            if (Build.VERSION.SDK_INT <= 29 || !activity.useAppStorage) {
                activity.doTranscode(activity.inputPath, activity.outputPath);
            }
        }
    }
}
