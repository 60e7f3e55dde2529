/*
 * Builds the action popup for one output file and fills its info dialog. show inflates the popup
 * and gives each of the play, info and share listeners this holder, so they share its path,
 * context and popup. The info TextViews start out null. Once a listener has set them, a -100
 * message on handler runs fillInfo on the main thread, where the views may be changed.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.util.FileUtil;
import cn.calvitec.crop.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The result popup of one output file: play, info and share. VideoInfoListener stores the info
 * dialog's views here, and the handler's -100 message fills them from the file.
 */
public class TranscodeResultHolder {
    public Context context;
    public String path;
    public PopupWindow popupWindow;

    public TextView fileNameText;
    public TextView fileSizeText;
    public TextView reduceRateText;
    public TextView resolutionText;
    public TextView frameRateText;
    public TextView durationText;
    public TextView bpsText;
    public TextView loopCountText;
    public TextView fileDateText;
    public TextView filePathText;

    /**
     * Bound to the main looper, so a message posted from any thread still updates the views on the
     * UI thread. Other message codes are ignored.
     */
    public Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        public boolean handleMessage(Message message) {
            if (message.what == -100) {
                TranscodeResultHolder.this.fillInfo();
            }
            return false;
        }
    });

    public TranscodeResultHolder(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    /**
     * Each call inflates a new popup and replaces popupWindow, so listeners holding this holder
     * see the latest one.
     */
    public void show(View anchor) {
        View popupView = LayoutInflater.from(context).inflate(R.layout.result_popup_window_layout, null);
        // The last argument makes the popup focusable, so it takes key events such as back.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupView.findViewById(R.id.result_popup_play_text_view_id).setOnClickListener(new PlayVideoListener(this));
        popupView.findViewById(R.id.result_popup_info_text_view_id).setOnClickListener(new VideoInfoListener(this));
        popupView.findViewById(R.id.result_popup_share_text_view_id).setOnClickListener(new ShareVideoListener(this));
        // The popup is shown below the anchor, which in the output grid is the tapped item.
        popupWindow.showAsDropDown(anchor);
    }

    /**
     * Name, size, date, path, then duration (hh:mm:ss), resolution and bitrate as the media
     * decoder reads them.
     */
    private void fillInfo() {
        File file = new File(path);
        fileNameText.setText(context.getString(R.string.video_info_popup_file_name_text) + file.getName());
        fileSizeText.setText(context.getString(R.string.main_activity_filesize_text) + FileUtil.formatFileSize(file.length()));
        fileDateText.setText(context.getString(R.string.video_info_popup_file_date_text) + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified())));
        filePathText.setText(context.getString(R.string.video_info_popup_file_path_text) + path);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        // The duration comes in milliseconds and is cut to whole seconds: 3725400 ms gives 3725 s,
        // which is shown below as 01:02:05.
        long seconds = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
        String resolution = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) + "x" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String bps = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // A file without bitrate metadata shows 0 bit/s, as in CropActivity's info dialog.
        int bitrate = bps == null ? 0 : Integer.parseInt(bps);
        // release sits in a try because it is declared to throw IOException. A failure is only
        // logged.
        try {
            retriever.release();
        } catch (IOException e) {
            Log.e("TranscodeResultHolder", "release", e);
        }
        durationText.setText(context.getString(R.string.video_info_popup_duration_text) + String.format("%02d:%02d:%02d", seconds / 3600 % 24, seconds / 60 % 60, seconds % 60));
        resolutionText.setText(context.getString(R.string.video_info_popup_resolution_text) + resolution);
        // Digits are grouped by the default locale: 1500000 prints as 1,500,000 bit/s in an
        // English locale.
        bpsText.setText(context.getString(R.string.video_info_popup_bps_text) + String.format("%,d", bitrate) + " bit/s");
    }
}
