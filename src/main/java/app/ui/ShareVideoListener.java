/*
 * Shares the transcoded result: after dismissing the holder's popup, a null path gives a
 * file-missing toast, an existing file is offered through a chooser as an ACTION_SEND stream, and
 * a path whose file does not exist leads to no action and no message.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.util.FileUtil;
import cn.calvitec.crop.R;

import java.io.File;

public class ShareVideoListener implements View.OnClickListener {

    public final TranscodeResultHolder owner;

    public ShareVideoListener(TranscodeResultHolder owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.popupWindow.dismiss();
        if (owner.path == null) {
            Toast.makeText(owner.context, R.string.transcode_activity_file_not_exist_toast_text, Toast.LENGTH_SHORT).show();
        } else {
            if (owner.path == null) {
                Toast.makeText(owner.context, R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
                return;
            }

            File file = new File(owner.path);
            if (file.exists()) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // The file goes out as a content URI built by FileUtil, and the read grant lets
                // the receiving app open it.
                intent.putExtra(Intent.EXTRA_STREAM, FileUtil.getContentUri(owner.context, file));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("video/*");
                // The chooser is titled with the share button's text.
                owner.context.startActivity(Intent.createChooser(intent, owner.context.getResources().getText(R.string.transcode_activity_result_share_btn_text)));
            }
        }
    }
}
