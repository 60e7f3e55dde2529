/*
 * Lists the output folder's MP4 files in a grid. Each file becomes a map whose keys the
 * SimpleAdapter binds to an image, a name and a checkbox, plus a path key that is not bound.
 * fileItems is the adapter's own list, so grid positions index it directly and changes show after
 * notifyDataSetChanged. Deleting is handed to DeleteCheckedListener with this activity and the
 * dialog.
 */
package cn.calvitec.crop.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.ui.BitmapViewBinder;
import app.ui.DeleteCheckedListener;
import app.ui.LastModifiedComparator;
import app.ui.ManageCancelListener;
import app.ui.TranscodeResultHolder;
import app.widget.CustomDialog;
import cn.calvitec.crop.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The MP4 files of the output folder, newest first, with a thumbnail each. A long press checks
 * or unchecks an item, a tap opens its result popup, and the delete button deletes the checked
 * ones after a confirm.
 */
public class ManageVoutActivity extends Activity {
    public List<Map<String, Object>> fileItems = new ArrayList<>();
    public SimpleAdapter gridAdapter;
    public GridView gridView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_vout);
        // The name test is case-sensitive, so a file ending in .MP4 is left out.
        File[] files = new File(Environment.getExternalStorageDirectory(), "cn.calvitec/cropvout").listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".mp4");
            }
        });
        // listFiles gives null when the folder is missing or cannot be read, which leaves the grid
        // empty.
        if (files != null) {
            Arrays.sort(files, new LastModifiedComparator());
            for (File file : files) {
                Map<String, Object> item = new HashMap<>();
                // Thumbnails are made here, one per file, before the grid is shown.
                item.put("gridview_image", thumbnail(file.getPath()));
                item.put("gridview_file_name", file.getName());
                item.put("gridview_file_url", file.getPath());
                // Every item starts unchecked, and a long press flips this Boolean.
                item.put("gridview_checkbox", Boolean.FALSE);
                fileItems.add(item);
            }
        }
        this.gridAdapter = new SimpleAdapter(this, fileItems, R.layout.manage_vout_grid_item,
                new String[]{"gridview_image", "gridview_file_name", "gridview_checkbox"},
                new int[]{R.id.manage_vout_item_image_view_id, R.id.manage_vout_item_name_text_view_id, R.id.manage_vout_item_check_box_id});
        // SimpleAdapter's default binding takes only a resource id or a string for an ImageView,
        // so the Bitmap values need this binder.
        gridAdapter.setViewBinder(new BitmapViewBinder(this));
        this.gridView = findViewById(R.id.manage_vout_grid_view_id);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> item = ManageVoutActivity.this.fileItems.get(position);
                // Flips the stored value and redraws, so the checkbox follows the map.
                item.put("gridview_checkbox", !(Boolean) item.get("gridview_checkbox"));
                ManageVoutActivity.this.gridAdapter.notifyDataSetChanged();
                // Returning true consumes the long press, so no tap follows it.
                return true;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The unbound path key gives the file to open.
                String path = (String) ManageVoutActivity.this.fileItems.get(position).get("gridview_file_url");
                new TranscodeResultHolder(ManageVoutActivity.this, path).show(view);
            }
        });
        findViewById(R.id.manage_vout_delete_btn_id).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CustomDialog dialog = new CustomDialog(ManageVoutActivity.this);
                dialog.show();
                ((TextView) dialog.findViewById(R.id.custom_dialog_title_text_view_id)).setText(R.string.activity_dialog_alert_title);
                ((TextView) dialog.findViewById(R.id.custom_dialog_message_text_view_id)).setText(R.string.manage_vout_delete_message);
                Button cancelBtn = dialog.findViewById(R.id.custom_dialog_cancel_button_id);
                Button confirmBtn = dialog.findViewById(R.id.custom_dialog_confirm_button_id);
                cancelBtn.setText(R.string.activity_dialog_cancel);
                confirmBtn.setText(R.string.activity_dialog_confirm);
                cancelBtn.setOnClickListener(new ManageCancelListener(ManageVoutActivity.this, dialog));
                confirmBtn.setOnClickListener(new DeleteCheckedListener(ManageVoutActivity.this, dialog));
            }
        });
    }

    /**
     * The video's first frame, 160 pixels wide, or null when it has none.
     */
    private static Bitmap thumbnail(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        // OPTION_CLOSEST asks for the frame at exactly time 0 rather than the nearest key frame.
        // The result is null when no frame can be read.
        Bitmap frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
        try {
            retriever.release();
        } catch (IOException e) {
            Log.e("ManageVoutActivity", "release", e);
        }
        // The height keeps the aspect ratio in integer math: a 1920x1080 frame gives 160x90.
        return frame == null ? null : Bitmap.createScaledBitmap(frame, 160, 160 * frame.getHeight() / frame.getWidth(), true);
    }
}
