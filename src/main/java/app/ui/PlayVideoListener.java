package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.util.FileUtil;
import cn.calvitec.crop.R;

import java.io.File;

public class PlayVideoListener implements View.OnClickListener {

    public final TranscodeResultHolder owner;

    public PlayVideoListener(TranscodeResultHolder owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.popupWindow.dismiss();
        if (owner.path == null) {
            Toast.makeText(owner.context, R.string.transcode_activity_file_not_exist_toast_text, Toast.LENGTH_SHORT).show();
        } else {
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(FileUtil.getContentUri(owner.context, new File(owner.path)), "video/*");
            // The read grant lets whichever viewer handles the intent open the content URI that
            // FileUtil built for the file.
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            owner.context.startActivity(it);
        }
    }
}
