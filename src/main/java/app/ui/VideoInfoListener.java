/*
 * Shows details of the transcoded result: a null path gives a file-missing toast; otherwise it
 * opens a dialog, stores the dialog's text views on the holder, hides two of them, and posts a
 * delayed message to the holder's handler.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvitec.crop.R;

public class VideoInfoListener implements View.OnClickListener {

    public final TranscodeResultHolder owner;

    public VideoInfoListener(TranscodeResultHolder owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.popupWindow.dismiss();
        if (owner.path == null) {
            Toast.makeText(owner.context, R.string.transcode_activity_file_not_exist_toast_text, Toast.LENGTH_SHORT).show();
        } else {
            Dialog dialog = new AlertDialog.Builder(owner.context, R.style.MyAlertDialog).show();
            // The layout replaces the content of the already shown dialog's window, and every
            // findViewById below searches that layout, so this step has to come first.
            dialog.getWindow().setContentView(R.layout.transcode_activity_video_info);
            dialog.setCanceledOnTouchOutside(true);

            // The views are kept in the holder's fields rather than in locals, so code outside
            // this method can reach them.
            owner.fileNameText = (TextView) dialog.getWindow().findViewById(R.id.video_info_popup_file_name_text_view_id);
            owner.fileSizeText = (TextView) dialog.getWindow().findViewById(R.id.video_info_popup_file_size_text_view_id);

            owner.reduceRateText = (TextView) dialog.getWindow().findViewById(R.id.video_info_popup_reduce_rate_text_view_id);
            owner.resolutionText = (TextView) dialog.getWindow().findViewById(R.id.video_info_popup_resolution_text_view_id);
            owner.frameRateText = (TextView) dialog.getWindow().findViewById(R.id.video_info_popup_framerate_text_view_id);
            // The frame-rate row is hidden here and the reduce-rate row further down, so eight of
            // the ten looked-up views stay visible.
            owner.frameRateText.setVisibility(View.GONE);
            owner.durationText = (TextView) dialog.getWindow().findViewById(R.id.video_info_popup_duration_text_view_id);
            owner.bpsText = (TextView) dialog.getWindow().findViewById(R.id.video_info_popup_bps_text_view_id);
            owner.loopCountText = (TextView) dialog.getWindow().findViewById(R.id.video_info_popup_loop_count_text_view_id);


            owner.fileDateText = (TextView) dialog.getWindow().findViewById(R.id.video_info_popup_file_date_text_view_id);
            owner.filePathText = (TextView) dialog.getWindow().findViewById(R.id.video_info_popup_file_path_text_view_id);

            owner.reduceRateText.setVisibility(View.GONE);

            // Message -100 is posted 100 ms later, only after all the views are assigned, so the
            // holder's handler finds every field set.
            owner.handler.sendEmptyMessageDelayed(-100, 100);
        }
    }
}
