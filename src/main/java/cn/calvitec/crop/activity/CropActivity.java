/*
 * Lets the user pick a video, preview one frame of it inside a crop view, choose an aspect ratio
 * and a target resolution, and then have a bound service run ffmpeg to crop and re-encode that
 * region. Picking a video goes through loadVideoFromUri, which resolves a file path, opens a frame
 * retriever, shows the first frame and sends an ffprobe command to the service binder. Probe
 * results come back through onMessage into messageHandler, which fills frameRate, durationMs, the
 * source size and outputPath. Progress and the info dialog share progressHandler. The integer
 * state field moves from 100 (idle) to 101 while a transcode runs and to 102 after it ends, and
 * most buttons check it first.
 */
package cn.calvitec.crop.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import app.ui.GuideAcceptListener;
import app.ui.GuideDenyListener;
import app.ui.PermissionPolicySpan;
import app.ui.PrivacyPolicySpan;
import app.ui.Resolution240Listener;
import app.ui.Resolution360Listener;
import app.ui.Resolution480Listener;
import app.ui.ResolutionListener576;
import app.ui.ResolutionListener720;
import app.ui.ResolutionListener960;
import app.ui.ResolutionListener1080;
import app.ui.OriginalSizeListener;
import app.ui.UniqueOutputNameListener;
import app.ui.TranscodeConfirmListener;
import app.ui.MoreMenu;

import cn.calvitec.crop.R;
import cn.calvitec.crop.crop.CropImageView;
import cn.calvitec.crop.splash.ScreenSplash;
import cn.calvitec.crop.transcode.Transcode;
import cn.calvitec.crop.transcode.TranscodeBinderInterface;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import app.util.FileUtil;
import app.crop.core.callback.MediaInfoCallback;
import app.crop.core.callback.TranscodeProgressCallback;
import app.widget.CustomDialog;
import app.crop.core.common.MediaScanHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Both callback interfaces are served by relaying into Handlers. Those Handlers are built during
 * field initialisation, so they bind to the thread that creates the activity, and that is where
 * their UI work runs.
 */
public class CropActivity extends Activity implements TranscodeProgressCallback, MediaInfoCallback {
    /**
     * Core count, floored at 1, passed as the -threads value to both ffprobe and ffmpeg.
     */
    public static final int threadCount = Math.max(1, Runtime.getRuntime().availableProcessors());
    public String videoPath = null;
    public String inputPath;
    public boolean noInputFile = false;
    /**
     * While true, doTranscode emits only the crop filter. When false, it appends a scale filter
     * that uses CalviTec.outputWidth and CalviTec.outputHeight.
     */
    public boolean keepOriginalSize = true;
    /**
     * One 256-slot buffer is reused for both the probe command and the transcode command. Only the
     * first commandIndex entries belong to the current command, and slots past it may still hold
     * an older, longer command.
     */
    public String[] commandArgs = new String[256];
    public int commandIndex;
    /**
     * Full output file path from buildOutputPath. It stays null until a probe reports the file
     * size (message 14), and the play, info and share buttons check that null first.
     */
    public String outputPath;
    public String outputName;
    public int width;
    public int height;
    public int videoWidth;
    public int videoHeight;
    public String widthText;
    public String durationText;
    public String bitrate;
    /**
     * Set by probe message 12. A value above 0 is what the transcode button takes as proof that
     * probing succeeded.
     */
    public int frameRate;
    public TranscodeBinderInterface transcodeBinder;
    public TranscodeServiceConnection serviceConnection;
    public String mediaType;
    /**
     * Starts true. requestStoragePermissions also sets it true before asking, and
     * onRequestPermissionsResult clears it when a storage permission is refused. The picker and
     * the transcode button refuse to act while it is false.
     */
    public boolean permissionGranted = true;
    public CalviTec calviTec;
    /**
     * Only matters above SDK 29. There it moves output into the app's Movies directory, makes the
     * probe use a file descriptor instead of a path, skips the media scan, and keeps
     * showOverwriteDialog from calling doTranscode directly.
     */
    public boolean useAppStorage = false;
    /**
     * Holds a URI shared in through ACTION_SEND until the service connects, because loading needs
     * the binder to probe. onServiceConnected loads it and clears it.
     */
    public Uri pendingUri;
    /**
     * 100 is set at the end of onCreate, 101 when a transcode is started, and 102 on completion or
     * failure in progressHandler.
     */
    public int state;
    public MediaMetadataRetriever frameRetriever;
    /**
     * Position in milliseconds read by frameUpdater. It is multiplied by 1000 there because
     * getFrameAtTime takes microseconds.
     */
    public long frameTimeMs;
    /**
     * True for a fresh load: the crop frame is reset to FREE after the new frame is drawn. False
     * for a seek, which carries the current crop rectangle across.
     */
    public boolean restoreCrop;
    /**
     * The crop rectangle captured at the start of showFrameAt, before the bitmap changes, so that
     * a seek can put it back.
     */
    public RectF cropRect = null;
    /**
     * Integer crop box fed to the ffmpeg crop filter. The transcode button fills it from
     * getActualCropRect with left and top rounded up and width and height rounded down. For
     * example, left 10.2 and width 99.7 give x 11 and width 99.
     */
    public int cropX;
    public int cropY;
    public int cropWidth;
    public int cropHeight;
    /**
     * Clip length in milliseconds from probe message 17. While it is still 0, any seek position
     * maps to time 0.
     */
    public int durationMs = 0;
    public CropImageView cropView;
    public Handler frameHandler;
    public Runnable frameUpdater;
    public ImageView previewImage;
    public SeekBar timeSeekBar;
    public RadioGroup radioGroup;
    public RadioButton radio43;
    public RadioButton radio34;
    public RadioButton radio169;
    public RadioButton radio916;
    public RadioButton radio11;
    public RadioButton radioAny;
    public TextView statusText;
    public ProgressBar progressBar;
    public ImageView backImage;
    public ImageView moreImage;

    /**
     * Set true when the user confirms cancel in showCancelDialog, and reset to false when a
     * progress message of 100 or more arrives.
     */
    public boolean transcodeCancelled;
    public EditText outputPathEdit;

    public Button prevButton;
    public Button transcodeButton;
    public Button playButton;
    public Button videoInfoButton;
    public Button shareButton;

    public Button manageButton;

    /**
     * Any broadcast with action "cn.calvitec.crop.finish.activity" finishes this activity. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.d("CropActivity", "onReceive: " + intent);
            CropActivity.this.finish();
        }
    };

    /**
     * Wires up every view and listener, binds the transcode service, handles a shared-in video,
     * and shows either the first-launch guide or the permission request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before anything else and stays registered until onDestroy, so
        // a finish broadcast can close the activity at any point.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.calvitec.crop.finish.activity");
        registerReceiver(this.finishReceiver, intentFilter);
        this.serviceConnection = new TranscodeServiceConnection();
        // Binding is asynchronous, so transcodeBinder stays null until
        // onServiceConnected.
        bindService(new Intent(this, Transcode.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // The custom title must be requested before setContentView, and setFeatureInt
        // must come after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_crop);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.crop_activity_title_bar);
        // Possibly cleared after a transcode finishes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Preferences file name and mode 0 (private) match every other read of
        // "CalviTecPreference" in this class.
        SharedPreferences sharedPreferences = getSharedPreferences("CalviTecPreference", 0);
        this.calviTec = CalviTec.instance;
        // The shared input path is reset here and then read straight back. A new activity
        // therefore starts with noInputFile true until loadVideoFromUri sets a path.
        CalviTec.inputFilePath = null;
        this.outputPathEdit = (EditText) findViewById(R.id.crop_activity_outfile_path_edit_text_id);
        this.inputPath = CalviTec.inputFilePath;
        if (this.inputPath == null) {
            this.noInputFile = true;
        } else {
            this.noInputFile = false;
            this.outputPath = buildOutputPath(this.inputPath);
            String rootDir = Environment.getExternalStorageDirectory().toString();
            String ModiesPath = getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();
            // Strips the app Movies directory prefix, or failing that the external storage root,
            // so the edit text shows a shorter relative path. With root R,
            // "R/cn.calvitec/cropvout/clip_123456.mp4" is shown as
            // "/cn.calvitec/cropvout/clip_123456.mp4".
            String cutOutputPath = this.outputPath.contains(ModiesPath) ? this.outputPath.replace(ModiesPath, "") : this.outputPath.contains(rootDir) ? this.outputPath.replace(rootDir, "") : this.outputPath;
            this.outputPathEdit.setText(cutOutputPath);
        }
        this.cropView = findViewById(R.id.cropImageView);
        this.cropView.setDebug(false);
        this.cropView.setGuideShowMode(CropImageView.GuideShowMode.SHOW_ON_TOUCH);
        // The crop view takes the full screen width and a 4:3 height (width × 12 / 16). For
        // example, 1080 px wide gives 810 px tall.
        ViewGroup.LayoutParams layoutParams = this.cropView.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        layoutParams.height = (layoutParams.width * 12) / 16;
        this.cropView.setLayoutParams(layoutParams);
        this.previewImage = (ImageView) findViewById(R.id.crop_activity_video_image_view_id);
        // The preview image reuses the same params object, so the placeholder covers exactly the
        // box the crop view will use.
        previewImage.setLayoutParams(layoutParams);
        this.previewImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.v("CropActivity", "mMoreImageView onClick");
                // A tap opens the picker only while the placeholder drawable is showing, judged by
                // comparing constant states. After a load, the image is made invisible and gets no
                // taps.
                if (CropActivity.this.previewImage.getDrawable().getConstantState().equals(CropActivity.this.getResources().getDrawable(R.drawable.shipin).getConstantState())) {
                    CropActivity.this.chooseVidBtnonClick(view);
                }
            }
        });
        this.timeSeekBar = (SeekBar) findViewById(R.id.crop_activity_video_time_seekbar_id);
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. setProgress(0) in loadVideoFromUri comes through with
                // fromUser false and is ignored. Progress 0–100 maps linearly onto durationMs, so
                // 25 on a 60000 ms clip shows the frame at 15000 ms.
                if (fromUser) {
                    CropActivity.this.showFrameAt(false, CropActivity.this.durationMs * progress / 100);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.radioGroup = (RadioGroup) findViewById(R.id.crop_activity_radiogroup_id);
        this.radio43 = (RadioButton) findViewById(R.id.crop_activity_43_radiobutton_id);
        this.radio34 = (RadioButton) findViewById(R.id.crop_activity_34_radiobutton_id);
        this.radio169 = (RadioButton) findViewById(R.id.crop_activity_169_radiobutton_id);
        this.radio916 = (RadioButton) findViewById(R.id.crop_activity_916_radiobutton_id);
        this.radio11 = (RadioButton) findViewById(R.id.crop_activity_11_radiobutton_id);
        this.radioAny = (RadioButton) findViewById(R.id.crop_activity_any_radiobutton_id);
        this.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Reads the group's checked id instead of the callback argument. Any id not
                // matched here, including the "any" button, falls through to FREE.
                if (CropActivity.this.radio43.getId() == CropActivity.this.radioGroup.getCheckedRadioButtonId()) {
                    CropActivity.this.cropView.setCropMode(CropImageView.CropMode.RATIO_4_3);
                } else if (CropActivity.this.radio34.getId() == CropActivity.this.radioGroup.getCheckedRadioButtonId()) {
                    CropActivity.this.cropView.setCropMode(CropImageView.CropMode.RATIO_3_4);
                } else if (CropActivity.this.radio169.getId() == CropActivity.this.radioGroup.getCheckedRadioButtonId()) {
                    CropActivity.this.cropView.setCropMode(CropImageView.CropMode.RATIO_16_9);
                } else if (CropActivity.this.radio916.getId() == CropActivity.this.radioGroup.getCheckedRadioButtonId()) {
                    CropActivity.this.cropView.setCropMode(CropImageView.CropMode.RATIO_9_16);
                } else if (CropActivity.this.radio11.getId() == CropActivity.this.radioGroup.getCheckedRadioButtonId()) {
                    CropActivity.this.cropView.setCropMode(CropImageView.CropMode.SQUARE);
                } else {
                    CropActivity.this.cropView.setCropMode(CropImageView.CropMode.FREE);
                }
            }
        });
        this.statusText = (TextView) findViewById(R.id.crop_activity_transcoding_text_view_id);
        this.progressBar = (ProgressBar) findViewById(R.id.crop_activity_progressbar);
        progressBar.setProgress(0);
        this.backImage = (ImageView) findViewById(R.id.crop_activity_back_image_view);
        this.moreImage = (ImageView) findViewById(R.id.crop_activity_more_image_view);
        this.prevButton = (Button) findViewById(R.id.crop_activity_prev_btn_id);
        this.transcodeButton = (Button) findViewById(R.id.crop_activity_do_transcode_btn_id);
        this.playButton = (Button) findViewById(R.id.crop_activity_result_play_video_btn_id);
        this.videoInfoButton = (Button) findViewById(R.id.crop_activity_result_video_info_btn_id);
        this.shareButton = (Button) findViewById(R.id.crop_activity_result_share_btn_id);
        this.manageButton = (Button) findViewById(R.id.crop_activity_manage_vout_btn_id);
        this.backImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.v("CropActivity", "mBackImageView onClick");
                // During a transcode (state 101) back asks whether to cancel rather than leaving.
                if (CropActivity.this.state == 101) {
                    CropActivity.this.showCancelDialog();
                } else {
                    CropActivity.this.finish();
                }
            }
        });
        this.moreImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.v("CropActivity", "mMoreImageView onClick");
                new MoreMenu(CropActivity.this, CropActivity.this.moreImage).show();
            }
        });
        // Same three checks as chooseVidBtnonClick, in the same order: permission, running
        // transcode, then open the picker.
        this.prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.v("CropActivity", "mChooseVidBtn onClick");
                if (!CropActivity.this.permissionGranted) {
                    Toast.makeText(CropActivity.this.getApplicationContext(), CropActivity.this.getString(R.string.main_activity_permission_deny_toast), 1).show();
                } else if (CropActivity.this.state == 101) {
                    CropActivity.this.showCancelDialog();
                } else {
                    // The result comes back to onActivityResult under request code 31415.
                    Intent intent = new Intent("android.intent.action.GET_CONTENT");
                    intent.setType("video/*");
                    CropActivity.this.startActivityForResult(intent, 31415);
                }
            }
        });
        this.transcodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.v("CropActivity", "mDoTranscodeBtn onClick");
                if (!CropActivity.this.permissionGranted) {
                    Toast.makeText(CropActivity.this.getApplicationContext(), CropActivity.this.getString(R.string.main_activity_permission_deny_toast), 1).show();
                    return;
                }
                // Checks in priority order: a running transcode, no input file, then frameRate
                // above 0 as the sign that the probe finished. Only the third case goes on to the
                // resolution popup.
                boolean hasInputFile = false;
                if (CropActivity.this.state == 101) {
                    Toast.makeText(CropActivity.this.getApplicationContext(), R.string.crop_activity_doing_toast_text, 0).show();
                } else if (CropActivity.this.noInputFile) {
                    Toast.makeText(CropActivity.this.getApplicationContext(), R.string.transcode_activity_infile_null_toast_text, 0).show();
                } else if (CropActivity.this.frameRate > 0) {
                    hasInputFile = true;
                } else {
                    Toast.makeText(CropActivity.this.getApplicationContext(), R.string.main_activity_parse_failure_toast, 0).show();
                }
                if (hasInputFile) {
                    // The crop box is captured when the button is pressed, so later moves of the
                    // crop frame do not affect the command built for this run.
                    RectF actualCropRect = CropActivity.this.cropView.getActualCropRect();
                    CropActivity.this.cropX = (int) Math.ceil((double) actualCropRect.left);
                    CropActivity.this.cropY = (int) Math.ceil((double) actualCropRect.top);
                    CropActivity.this.cropWidth = (int) Math.floor((double) (actualCropRect.right - actualCropRect.left));
                    CropActivity.this.cropHeight = (int) Math.floor((double) (actualCropRect.bottom - actualCropRect.top));
                    View resolutionView = LayoutInflater.from(CropActivity.this).inflate(R.layout.resolution_popup_window_layout, null);
                    final PopupWindow resolutionPopup = new PopupWindow(resolutionView, -2, -2, true);
                    resolutionPopup.setContentView(resolutionView);
                    resolutionPopup.setTouchable(true);
                    resolutionPopup.setOutsideTouchable(true);
                    resolutionPopup.setBackgroundDrawable(new BitmapDrawable());
                    // The short edge of the crop box decides which target resolutions are offered.
                    int shortEdge = CropActivity.this.cropWidth;
                    if (shortEdge > CropActivity.this.cropHeight) {
                        shortEdge = CropActivity.this.cropHeight;
                    }
                    // Only offer target resolutions below the short edge of the crop area
                    TextView textView240p = resolutionView.findViewById(R.id.resolution_popup_window_240p_text_view_id);
                    ImageView imageView240p = resolutionView.findViewById(R.id.resolution_popup_window_blank_image240_view_id);
                    // The test is strictly greater, so a 480-pixel short edge offers 240 and 360
                    // but not 480. setVisibility(0) is View.VISIBLE, and rows that fail the test
                    // keep whatever visibility the layout gives them.
                    if (shortEdge > 240) {
                        textView240p.setVisibility(0);
                        imageView240p.setVisibility(0);
                    }
                    TextView textView360p = resolutionView.findViewById(R.id.resolution_popup_window_360p_text_view_id);
                    ImageView imageView360p = resolutionView.findViewById(R.id.resolution_popup_window_blank_image360_view_id);
                    if (shortEdge > 360) {
                        textView360p.setVisibility(0);
                        imageView360p.setVisibility(0);
                    }
                    TextView textView480p = resolutionView.findViewById(R.id.resolution_popup_window_480p_text_view_id);
                    ImageView imageView480p = resolutionView.findViewById(R.id.resolution_popup_window_blank_image480_view_id);
                    if (shortEdge > 480) {
                        textView480p.setVisibility(0);
                        imageView480p.setVisibility(0);
                    }
                    TextView textView576p = resolutionView.findViewById(R.id.resolution_popup_576p_text_view_id);
                    ImageView imageView576p = resolutionView.findViewById(R.id.resolution_popup_window_blank_image576_view_id);
                    if (shortEdge > 576) {
                        textView576p.setVisibility(0);
                        imageView576p.setVisibility(0);
                    }
                    TextView textView720p = resolutionView.findViewById(R.id.resolution_popup_window_720p_text_view_id);
                    ImageView imageView720p = resolutionView.findViewById(R.id.resolution_popup_window_blank_image720_view_id);
                    if (shortEdge > 720) {
                        textView720p.setVisibility(0);
                        imageView720p.setVisibility(0);
                    }
                    TextView textView960p = resolutionView.findViewById(R.id.resolution_popup_window_960p_text_view_id);
                    ImageView imageView960p = resolutionView.findViewById(R.id.resolution_popup_window_blank_image960_view_id);
                    if (shortEdge > 960) {
                        textView960p.setVisibility(0);
                        imageView960p.setVisibility(0);
                    }
                    TextView textView1080p = resolutionView.findViewById(R.id.resolution_popup_window_1080p_text_view_id);
                    ImageView imageView1080p = resolutionView.findViewById(R.id.resolution_popup_window_blank_image1080_view_id);
                    if (shortEdge > 1080) {
                        textView1080p.setVisibility(0);
                        imageView1080p.setVisibility(0);
                    }
                    // The original-size entry is set up regardless of the short edge.
                    TextView textViewOriginal = resolutionView.findViewById(R.id.resolution_popup_window_original_text_view_id);
                    textViewOriginal.setText(CropActivity.this.getString(R.string.crop_activity_original_res_text));
                    // Each row's listener gets the activity and the popup, so it can reach the
                    // activity's fields and dismiss the popup.
                    textView240p.setOnClickListener(new Resolution240Listener(CropActivity.this, resolutionPopup));
                    textView360p.setOnClickListener(new Resolution360Listener(CropActivity.this, resolutionPopup));
                    textView480p.setOnClickListener(new Resolution480Listener(CropActivity.this, resolutionPopup));
                    textView576p.setOnClickListener(new ResolutionListener576(CropActivity.this, resolutionPopup));
                    textView720p.setOnClickListener(new ResolutionListener720(CropActivity.this, resolutionPopup));
                    textView960p.setOnClickListener(new ResolutionListener960(CropActivity.this, resolutionPopup));
                    textView1080p.setOnClickListener(new ResolutionListener1080(CropActivity.this, resolutionPopup));
                    textViewOriginal.setOnClickListener(new OriginalSizeListener(CropActivity.this, resolutionPopup));
                    // Gravity 85 is Gravity.BOTTOM | Gravity.RIGHT. The popup sits 2 px from the
                    // right edge and 55 dp above the bottom of the window that holds the button.
                    resolutionPopup.showAtLocation(CropActivity.this.transcodeButton, 85, 2, FileUtil.dpToPx(55.0f));
                }
            }
        });
        // The order of checks is: running transcode, then no output path yet, then output file not
        // yet written. Each case shows its own toast.
        this.playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.v("CropActivity", "mResultPlayVideoBtn onClick");
                if (CropActivity.this.state == 101) {
                    Toast.makeText(CropActivity.this.getApplicationContext(), R.string.crop_activity_doing_toast_text, 0).show();
                } else if (CropActivity.this.outputPath != null) {
                    if (FileUtil.fileExists(CropActivity.this.outputPath)) {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        // A content URI with a read grant: a file URI leaving the app throws on
                        // Android 7 and newer.
                        intent.setDataAndType(FileUtil.getContentUri(CropActivity.this, new File(CropActivity.this.outputPath)), "video/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // 65536 is PackageManager.MATCH_DEFAULT_ONLY. A null result means no
                        // player can take the intent, so a toast is shown instead of an
                        // ActivityNotFoundException.
                        if (CropActivity.this.getPackageManager().resolveActivity(intent, 65536) != null) {
                            CropActivity.this.startActivity(intent);
                        } else {
                            Toast.makeText(CropActivity.this.getApplicationContext(), R.string.transcode_activity_not_found_player_toast_text, 0).show();
                        }
                    } else {
                        Toast.makeText(CropActivity.this.getApplicationContext(), R.string.crop_activity_crop_first_toast_text, 1).show();
                    }
                } else {
                    Toast.makeText(CropActivity.this.getApplicationContext(), R.string.transcode_activity_infile_null_toast_text, 0).show();
                }
            }
        });
        this.videoInfoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.v("CropActivity", "mResultVideoInfoBtn onClick");
                if (CropActivity.this.state == 101) {
                    Toast.makeText(CropActivity.this.getApplicationContext(), R.string.transcode_activity_doing_toast_text, 0).show();
                } else if (CropActivity.this.outputPath != null) {
                    if (FileUtil.fileExists(CropActivity.this.outputPath)) {
                        // Visibility 8 is View.GONE. The reduce-rate and frame-rate rows are
                        // hidden for cropped output.
                        Dialog infoDialog = new AlertDialog.Builder(CropActivity.this, R.style.MyAlertDialog).show();
                        infoDialog.getWindow().setContentView(R.layout.transcode_activity_video_info);
                        infoDialog.setCanceledOnTouchOutside(true);
                        // These TextView fields are filled here and read later by
                        // progressHandler's -100 branch. The delayed message gives the dialog's
                        // content view time to be in place first.
                        CropActivity.this.fileNameText = infoDialog.getWindow().findViewById(R.id.video_info_popup_file_name_text_view_id);
                        CropActivity.this.fileSizeText = infoDialog.getWindow().findViewById(R.id.video_info_popup_file_size_text_view_id);
                        ((TextView) infoDialog.getWindow().findViewById(R.id.video_info_popup_reduce_rate_text_view_id)).setVisibility(8);
                        CropActivity.this.resolutionText = infoDialog.getWindow().findViewById(R.id.video_info_popup_resolution_text_view_id);
                        ((TextView) infoDialog.getWindow().findViewById(R.id.video_info_popup_framerate_text_view_id)).setVisibility(8);
                        CropActivity.this.durationView = infoDialog.getWindow().findViewById(R.id.video_info_popup_duration_text_view_id);
                        CropActivity.this.bpsText = infoDialog.getWindow().findViewById(R.id.video_info_popup_bps_text_view_id);
                        CropActivity.this.dateText = infoDialog.getWindow().findViewById(R.id.video_info_popup_file_date_text_view_id);
                        CropActivity.this.pathText = infoDialog.getWindow().findViewById(R.id.video_info_popup_file_path_text_view_id);
                        // The info views are filled in by the progress handler once the dialog is shown
                        CropActivity.this.progressHandler.sendEmptyMessageDelayed(-100, 100L);
                    } else {
                        Toast.makeText(CropActivity.this.getApplicationContext(), R.string.crop_activity_crop_first_toast_text, 1).show();
                    }
                } else {
                    Toast.makeText(CropActivity.this.getApplicationContext(), R.string.transcode_activity_infile_null_toast_text, 0).show();
                }
            }
        });
        // Shares the output through ACTION_SEND with a content URI and a read grant, under the
        // same state, null and existence checks as the play button.
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.v("CropActivity", "mResultShareVideoBtn onClick");
                if (CropActivity.this.state == 101) {
                    Toast.makeText(CropActivity.this.getApplicationContext(), R.string.crop_activity_doing_toast_text, 0).show();
                } else if (CropActivity.this.outputPath == null) {
                    Toast.makeText(CropActivity.this.getApplicationContext(), R.string.transcode_activity_infile_null_toast_text, 0).show();
                } else if (FileUtil.fileExists(CropActivity.this.outputPath)) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.SEND");
                    intent.putExtra(Intent.EXTRA_STREAM, FileUtil.getContentUri(CropActivity.this, new File(CropActivity.this.outputPath)));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setType("video/*");
                    CropActivity.this.startActivity(Intent.createChooser(intent, CropActivity.this.getResources().getText(R.string.transcode_activity_result_share_btn_text)));
                } else {
                    Toast.makeText(CropActivity.this.getApplicationContext(), R.string.crop_activity_crop_first_toast_text, 1).show();
                }
            }
        });
        this.manageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.v("CropActivity", "mResultManageVoutBtn onClick");
                if (CropActivity.this.state == 101) {
                    Toast.makeText(CropActivity.this.getApplicationContext(), R.string.crop_activity_doing_toast_text, 0).show();
                } else {
                    Intent manageIntent = new Intent(CropActivity.this, ManageVoutActivity.class);
                    manageIntent.setAction("android.intent.action.MAIN");
                    // The "from" extra tells ManageVoutActivity which screen opened it.
                    manageIntent.putExtra("from", "CropActivity");
                    CropActivity.this.startActivity(manageIntent);
                }
            }
        });
        // Idle state is set only after every listener is attached.
        this.state = 100;
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        this.pendingUri = null;
        Log.d("CropActivity", "onCreate ：action is " + action + ",type is " + type);
        // A video shared into the app through ACTION_SEND is not loaded here. Its URI waits in
        // pendingUri until the service connection delivers the binder needed for probing.
        if ("android.intent.action.SEND".equals(action) && type != null) {
            Uri uri = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
            Log.d("CropActivity", "onCreate ：uri is " + uri.getPath().toString());
            this.pendingUri = uri;
            Intent intent2 = new Intent(this, ScreenSplash.class);
            startActivity(intent2);
        }
        // Page collection is set to manual, which is why onPause and onResume report to
        // MobclickAgent themselves.
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "Umeng", 1, "null");
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);
        // On first launch a non-cancellable guide dialog is shown and storage permissions are not
        // requested from this method. Later launches request them straight away.
        if (sharedPreferences.getBoolean("isAppFirstGuide", true)) {
            Dialog alertDialog = new android.app.AlertDialog.Builder(this, R.style.MyAlertDialog).show();
            alertDialog.getWindow().setContentView(R.layout.main_activity_app_first_guide);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            ((Button) alertDialog.getWindow().findViewById(R.id.main_activity_fist_guide_accept_btn_id)).setOnClickListener(new GuideAcceptListener(this, sharedPreferences, alertDialog));
            ((Button) alertDialog.getWindow().findViewById(R.id.main_activity_fist_guide_deny_btn_id)).setOnClickListener(new GuideDenyListener(this, alertDialog));
            TextView textView3 = alertDialog.getWindow().findViewById(R.id.main_activity_fist_guide_text_view_id);
            SpannableString spanString = new SpannableString(getString(R.string.main_activity_fist_guide_text));
            // The guide string must contain both bracketed titles, each six characters long
            // including the brackets, so each span covers index to index + 6. Flag 33 is
            // SPAN_EXCLUSIVE_EXCLUSIVE, and LinkMovementMethod makes the clickable spans respond.
            int firstIndex = getString(R.string.main_activity_fist_guide_text).indexOf("《权限说明》");
            spanString.setSpan(new PermissionPolicySpan(this), firstIndex, firstIndex + 6, 33);
            spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#01bc0d")), firstIndex, firstIndex + 6, 33);
            int secondIndex = getString(R.string.main_activity_fist_guide_text).indexOf("《隐私政策》");
            spanString.setSpan(new PrivacyPolicySpan(this), secondIndex, secondIndex + 6, 33);
            spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#01bc0d")), secondIndex, secondIndex + 6, 33);
            textView3.setText(spanString);
            textView3.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            requestStoragePermissions();
        }
    }

    /**
     * Handles request code 1 from requestStoragePermissions. A refused storage permission disables
     * picking and transcoding. A refused location permission raises a counter, and
     * requestStoragePermissions stops asking once it reaches 3. Phone-state results are ignored
     * here.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (permissions.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        String permission = permissions[i];
                        if (permission.equals("android.permission.READ_EXTERNAL_STORAGE") || permission.equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                            // 0 is PackageManager.PERMISSION_GRANTED, and an empty result array
                            // counts as refused.
                            if (grantResults.length <= 0 || grantResults[i] != 0) {
                                this.permissionGranted = false;
                            }
                        } else if (permission.equals("android.permission.ACCESS_FINE_LOCATION") && (grantResults.length <= 0 || grantResults[i] != 0)) {
                            // The counter stops growing at 3, matching the limit checked when
                            // permissions are next requested.
                            int locationPermissionTimes = getSharedPreferences("CalviTecPreference", 0).getInt("locationPermissionTimes", 0);
                            if (locationPermissionTimes < 3) {
                                int i2 = locationPermissionTimes + 1;
                                SharedPreferences.Editor edit = getSharedPreferences("CalviTecPreference", 0).edit();
                                edit.putInt("locationPermissionTimes", i2);
                                edit.commit();
                            }
                        }
                    }
                    return;
                }
                // An empty permissions array, as when the request is interrupted, is treated as a
                // refusal.
                this.permissionGranted = false;
                return;
            default:
                return;
        }
    }


    /**
     * Sets CalviTec.outputWidth/outputHeight for a target short edge of scale pixels. If the source
     * width or height is still 0 (not probed) or scale is 0, it shows a toast and leaves the
     * previous output size unchanged.
     */
    public static void updateOutputSize(CropActivity activity, int scale) {
        if (CalviTec.videoWidth == 0 || CalviTec.videoHeight == 0 || scale == 0) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.shortcut_activity_error_source_toast), 1).show();
            return;
        }
        // Works on the crop box, not the full frame, so the scaled size keeps the crop's own
        // aspect ratio.
        int w = activity.cropWidth;
        int h = activity.cropHeight;
        Log.d("CropActivity", "updateOutVidSize , w " + w + ", h " + h);
        int min = w;
        if (w > h) {
            min = h;
        }
        // Worked example: a 1280x720 crop at scale 480 gives min 720, outputWidth (1280 × 480 /
        // 720 / 2) × 2 = 852 and outputHeight 480. A 720x1280 crop at the same scale gives
        // 480x852.
        boolean portrait = w < h;
        if (w < h) {
            w = h;
        }
        // Scale the long edge so the short edge matches the chosen size, rounded down to an even
        // value; a portrait crop keeps the long edge as its height
        CalviTec.outputWidth = portrait ? scale : ((w * scale) / min / 2) * 2;
        CalviTec.outputHeight = portrait ? ((w * scale) / min / 2) * 2 : scale;
    }

    /**
     * If the output file already exists, asks whether to overwrite it. Cancel goes to
     * UniqueOutputNameListener and confirm to TranscodeConfirmListener, each given the activity
     * and the dialog.
     */
    public static void showOverwriteDialog(CropActivity activity) {
        File outputFile = new File(activity.outputPath);
        if (outputFile.exists()) {
            CustomDialog dialog = new CustomDialog(activity);
            dialog.show();
            TextView textTitle = dialog.findViewById(R.id.custom_dialog_title_text_view_id);
            TextView textMessage = dialog.findViewById(R.id.custom_dialog_message_text_view_id);
            Button btnCancel = dialog.findViewById(R.id.custom_dialog_cancel_button_id);
            Button btnConfirm = dialog.findViewById(R.id.custom_dialog_confirm_button_id);
            textTitle.setText(activity.getString(R.string.activity_dialog_alert_title));
            textMessage.setText(activity.getString(R.string.transcode_activity_dialog_file_exist));
            btnCancel.setText(activity.getString(R.string.transcode_activity_dialog_cancel));
            btnConfirm.setText(activity.getString(R.string.transcode_activity_dialog_confirm));
            btnCancel.setOnClickListener(new UniqueOutputNameListener(activity, dialog));
            btnConfirm.setOnClickListener(new TranscodeConfirmListener(activity, dialog));
        } else {
            // With no existing file, the status text and state 101 are set before the transcode
            // starts, so the buttons see the busy state at once.
            activity.statusText.setText(R.string.crop_activity_transcoding_text);
            activity.state = 101;
            // The direct doTranscode call is made only when SDK <= 29 or useAppStorage is false.
            if (Build.VERSION.SDK_INT <= 29 || !activity.useAppStorage) {
                activity.doTranscode(activity.inputPath, activity.outputPath);
            }
        }
    }

    /**
     * Builds the ffmpeg argument list in commandArgs and passes it, with its length, to the
     * service binder. With the crop alone, the command has 19 arguments.
     */
    public final void doTranscode(String fileIn, String fileOut) {
        Log.d("CropActivity", "fileIn is " + fileIn + ", fileOut is " + fileOut);
        this.commandIndex = 0;
        // -y lets ffmpeg overwrite an existing output file without prompting.
        this.commandArgs[this.commandIndex++] = "ffmpeg";
        this.commandArgs[this.commandIndex++] = "-y";
        this.commandArgs[this.commandIndex++] = "-threads";
        this.commandArgs[this.commandIndex++] = String.valueOf(threadCount);
        this.commandArgs[this.commandIndex++] = "-i";
        this.commandArgs[this.commandIndex++] = fileIn;
        this.commandArgs[this.commandIndex++] = "-max_muxing_queue_size";
        this.commandArgs[this.commandIndex++] = "1024";
        // ffmpeg's crop filter takes width:height:x:y. A 640x360 box at (100,50) scaled to 852x480
        // yields "crop=640:360:100:50,scale=852:480".
        String subFilter = "crop=" + cropWidth + ":" + cropHeight + ":" + cropX + ":" + cropY;
        if (!keepOriginalSize) {
            subFilter = subFilter + ",scale=" + CalviTec.outputWidth + ":" + CalviTec.outputHeight;
        }
        this.commandArgs[this.commandIndex++] = "-vf";
        this.commandArgs[this.commandIndex++] = subFilter;
        this.commandArgs[this.commandIndex++] = "-c:v";
        this.commandArgs[this.commandIndex++] = "libx264";
        this.commandArgs[this.commandIndex++] = "-preset";
        this.commandArgs[this.commandIndex++] = "medium";
        this.commandArgs[this.commandIndex++] = "-crf";
        this.commandArgs[this.commandIndex++] = "23";
        this.commandArgs[this.commandIndex++] = "-c:a";
        this.commandArgs[this.commandIndex++] = "aac";
        this.commandArgs[this.commandIndex++] = fileOut;
        // Arrays.toString prints all 256 slots, so stale or null entries past commandIndex also
        // show up in the log.
        Log.d("CropActivity", "doTranscode : command line : " + Arrays.toString(this.commandArgs));
        // If the service is not yet bound, the command is built but nothing runs. The progress
        // callback is set before the run starts so the first progress report reaches onProgress.
        if (this.transcodeBinder != null) {
            this.transcodeBinder.setProgressCallback(this);
            this.transcodeBinder.doFFmpegTranscode(this.commandArgs, this.commandIndex);
        }
    }

    /**
     * Called from the placeholder preview tap, with the same gating as the choose-video button.
     */
    public void chooseVidBtnonClick(View v) {
        Log.v("CropActivity", "chooseVidBtnonClick onClick");
        if (!this.permissionGranted) {
            Toast.makeText(getApplicationContext(), getString(R.string.main_activity_permission_deny_toast), 1).show();
        } else if (this.state == 101) {
            showCancelDialog();
        } else {
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            intent.setType("video/*");
            startActivityForResult(intent, 31415);
        }
    }

    /**
     * Builds <base>/cn.calvitec/cropvout/<input base name>_<first 6 hash chars>.mp4, using "_MIO"
     * when there is no hash. Example: hash "1234567890" gives <input base name>_123456.mp4. It
     * also sets outputName (without ".mp4") and mediaType, and creates the directory if needed.
     */
    public final String buildOutputPath(String inputPath) {
        File baseDir;
        String outName;
        // Below SDK 30, or without app storage, output goes under the external storage root.
        // Otherwise it goes under the app's Movies directory, which is also the prefix stripped
        // for display.
        if (Build.VERSION.SDK_INT <= 29 || !this.useAppStorage) {
            baseDir = Environment.getExternalStorageDirectory();
        } else {
            baseDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        }
        File outputDir = new File(baseDir, "cn.calvitec/cropvout/");
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        // The base name comes from the input path. The suffix is the first six characters of
        // CalviTec.fileHash, which message 14 sets.
        String inName = FileUtil.getBaseName(inputPath);
        String outNameBase = outputDir.getAbsolutePath() + "/" + inName;
        String hashText = CalviTec.fileHash;
        if (hashText == null || hashText.length() <= 0) {
            outName = outNameBase + "_MIO";
        } else {
            outName = outNameBase + "_" + CalviTec.fileHash.substring(0, 6);
        }
        String type = FileUtil.getFileType(inputPath);
        String selectedOutFormat = ".mp4";
        Log.v("CropActivity", "type is " + type + ",outfileName is " + outName + ",selectedOutFormat is " + 0);
        this.outputName = outName;
        this.mediaType = type;
        return outName + selectedOutFormat;
    }

    /**
     * Turns a picked or shared URI into a file path, then resets the crop UI, shows the first
     * frame and starts ffprobe. Document URIs are resolved by provider authority, other content
     * URIs by provider-specific rules or the data column, and file URIs by their path.
     */
    public final void loadVideoFromUri(Uri uri) {
        String videoUrlPath;
        Uri uri2;
        if (DocumentsContract.isDocumentUri(this, uri)) {
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                // A document id such as "primary:DCIM/a.mp4" becomes <external root>/DCIM/a.mp4.
                // Ids on any other volume give null.
                if ("primary".equalsIgnoreCase(split[0]))
                    videoUrlPath = Environment.getExternalStorageDirectory() + "/" + split[1];
                else
                    videoUrlPath = null;
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                String id = DocumentsContract.getDocumentId(uri);
                // "raw:" ids carry an absolute path after the prefix. A numeric id is looked up in
                // the public downloads; any other id, such as "msf:42", gives null.
                if (id.startsWith("raw:")) {
                    videoUrlPath = id.replaceFirst("raw:", "");
                } else {
                    try {
                        videoUrlPath = FileUtil.getDataColumn(this, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id)), null, null);
                    } catch (NumberFormatException e) {
                        videoUrlPath = null;
                    }
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // A media document id such as "video:1234" picks the matching MediaStore table and
                // looks up the row whose _id is 1234. An unknown type prefix passes a null table
                // URI.
                String[] split2 = DocumentsContract.getDocumentId(uri).split(":");
                String str = split2[0];
                if ("image".equals(str)) {
                    uri2 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(str)) {
                    uri2 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(str)) {
                    uri2 = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    uri2 = null;
                }
                videoUrlPath = FileUtil.getDataColumn(this, uri2, "_id=?", new String[]{split2[1]});
            } else {
                videoUrlPath = null;
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // For this authority, the last path segment is taken as the file path itself.
            if ("com.google.android.apps.photos.content".equals(uri.getAuthority())) {
                videoUrlPath = uri.getLastPathSegment();
            } else if ("com.tencent.mtt.fileprovider".equals(uri.getAuthority())) {
                // For these two authorities, the file is rebuilt from the part of the URI path
                // after a fixed marker segment, placed under the external storage root. It is kept
                // only if it exists.
                String uriPath = uri.getPath();
                File file = new File(Environment.getExternalStorageDirectory(), uriPath.substring(uriPath.indexOf("/QQBrowser") + "/QQBrowser".length(), uriPath.length()));
                if (file.exists()) {
                    videoUrlPath = file.toString();
                } else {
                    videoUrlPath = null;
                }
            } else if ("com.huawei.hidisk.fileprovider".equals(uri.getAuthority())) {
                String uriPath2 = uri.getPath();
                File file2 = new File(Environment.getExternalStorageDirectory(), uriPath2.substring(uriPath2.indexOf("/storage/emulated/0") + "/storage/emulated/0".length(), uriPath2.length()));
                if (file2.exists()) {
                    videoUrlPath = file2.toString();
                } else {
                    videoUrlPath = null;
                }
            } else {
                // If the data column gives nothing, the path is worked out through the
                // FileProvider that owns the authority. An empty result from the search fails the
                // emptiness check below.
                videoUrlPath = FileUtil.getDataColumn(this, uri, null, null);
                if (videoUrlPath == null || videoUrlPath.length() == 0) {
                    // Fall back to resolving the file through the owning FileProvider's path strategy
                    videoUrlPath = "";
                    try {
                        // 8 is PackageManager.GET_PROVIDERS, so each PackageInfo carries its
                        // declared content providers.
                        List<PackageInfo> packInfos = this.getPackageManager().getInstalledPackages(8);
                        if (packInfos != null) {
                            String providerName = FileProvider.class.getName();
                            int length = packInfos.size();
                            searchPackages:
                            for (int i = 0; i < length; i++) {
                                ProviderInfo[] providers = packInfos.get(i).providers;
                                if (providers != null) {
                                    int arrayLength = providers.length;
                                    for (int i2 = 0; i2 < arrayLength; i2++) {
                                        ProviderInfo info = providers[i2];
                                        // Only a provider whose class is FileProvider is resolved.
                                        // It is asked through reflection for its path strategy,
                                        // and the strategy then maps the URI to a File.
                                        if (uri.getAuthority().equals(info.authority)) {
                                            if (info.name.equalsIgnoreCase(providerName)) {
                                                try {
                                                    Method getPathStrategy = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);
                                                    getPathStrategy.setAccessible(true);
                                                    Object invoke = getPathStrategy.invoke(null, this, uri.getAuthority());
                                                    if (invoke != null) {
                                                        Method privateGetFileForUri = Class.forName(FileProvider.class.getName() + "$PathStrategy").getDeclaredMethod("getFileForUri", Uri.class);
                                                        privateGetFileForUri.setAccessible(true);
                                                        Object invoke2 = privateGetFileForUri.invoke(invoke, uri);
                                                        if (invoke2 instanceof File) {
                                                            videoUrlPath = ((File) invoke2).getAbsolutePath();
                                                            // A successful mapping leaves both loops through the
                                                            // label.
                                                            break searchPackages;
                                                        }
                                                    }
                                                } catch (NoSuchMethodException e) {
                                                    e.printStackTrace();
                                                } catch (InvocationTargetException e2) {
                                                    e2.printStackTrace();
                                                } catch (IllegalAccessException e3) {
                                                    e3.printStackTrace();
                                                } catch (ClassNotFoundException e4) {
                                                    e4.printStackTrace();
                                                }
                                            }
                                            // The first provider whose authority matches ends the
                                            // search within that package, whether or not a path
                                            // came out. The outer loop then goes on to the next
                                            // package.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e5) {
                        // Any failure while listing packages leaves the empty string, which is
                        // reported as an open failure below.
                        e5.printStackTrace();
                        videoUrlPath = "";
                    }
                }
            }
        } else {
            // Plain file URIs use their path. Any other scheme gives null.
            videoUrlPath = "file".equalsIgnoreCase(uri.getScheme()) ? uri.getPath() : null;
        }
        this.videoPath = videoUrlPath;
        Log.d("CropActivity", "getDataString is " + uri.getPath().toString());
        Log.d("CropActivity", "videoUrlPath is " + this.videoPath);
        // On failure the toast is shown and the current video, retriever and crop state stay
        // unchanged.
        if (this.videoPath == null || this.videoPath.isEmpty() || this.videoPath.length() == 0) {
            Toast.makeText(this, R.string.main_activity_open_video_failure_toast_text, 0).show();
            return;
        }
        // Hiding the placeholder also stops its tap from reopening the picker.
        this.previewImage.setVisibility(View.INVISIBLE);
        // The retriever from a previous video is released before it is replaced.
        if (this.frameRetriever != null) {
            try {
                this.frameRetriever.release();
                // close() only exists from Android 10 (API 29) on.
                if (Build.VERSION.SDK_INT >= 29) {
                    this.frameRetriever.close();
                }
            } catch (IOException e) {
                Log.e("CropActivity", "loadVideoFromUri : release " + e);
            }
        }
        this.frameRetriever = new MediaMetadataRetriever();
        this.frameRetriever.setDataSource(this.videoPath);
        // A new Handler is created on each load. showFrameAt posts nothing while frameHandler is
        // still null, so seeking before any load does nothing.
        this.frameHandler = new Handler();
        if (this.videoPath != null && !this.videoPath.isEmpty() && this.videoPath.length() > 0) {
            // Clears the extra stream info left over from any earlier video before the new probe
            // fills it again.
            CalviTec.setExtraStreamInfo("");
            CalviTec.inputFilePath = this.videoPath;
            this.inputPath = CalviTec.inputFilePath;
            this.noInputFile = false;
            // Crop view reset: a 120 px minimum frame, 12 dp handles and an initial frame at 80%
            // of the image. Checking the "any" button also fires the radio listener, which sets
            // FREE again.
            this.cropView.setMinFrameSizeInPx(120);
            this.cropView.setHandleSizeInDp(12);
            this.cropView.setInitialFrameScale(0.8f);
            this.cropView.setCropMode(CropImageView.CropMode.FREE);
            this.radioGroup.check(this.radioAny.getId());
            this.timeSeekBar.setProgress(0);
            // restoreCrop true makes frameUpdater reset the crop frame to FREE once the first
            // frame is drawn.
            showFrameAt(true, 0);

            // The path-based probe sends 7 arguments. Its results arrive asynchronously through
            // onMessage, and this branch returns before the file-descriptor path below.
            if (Build.VERSION.SDK_INT <= 29 || !this.useAppStorage) {
                this.commandIndex = 0;
                this.commandArgs[this.commandIndex++] = "ffprobe";
                this.commandArgs[this.commandIndex++] = "-threads";
                this.commandArgs[this.commandIndex++] = String.valueOf(threadCount);
                this.commandArgs[this.commandIndex++] = "-show_format";
                this.commandArgs[this.commandIndex++] = "-show_streams";
                this.commandArgs[this.commandIndex++] = "-i";
                this.commandArgs[this.commandIndex++] = this.videoPath;
                // Without a bound service the probe is skipped, so frameRate stays 0 and the
                // transcode button reports a parse failure.
                if (this.transcodeBinder != null) {
                    this.transcodeBinder.setMediaInfoCallback(this);
                    this.transcodeBinder.doFFmpegProbe(this.commandArgs, this.commandIndex);
                }
                return;
            }
            // Scoped storage: hand the probe a detached file descriptor instead of a path
            int parcelFd = 0;
            try {
                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                if (parcelFileDescriptor != null) {
                    parcelFd = parcelFileDescriptor.detachFd();
                }
                this.commandIndex = 0;
                this.commandArgs[this.commandIndex++] = "ffprobe";
                this.commandArgs[this.commandIndex++] = "-threads";
                this.commandArgs[this.commandIndex++] = String.valueOf(threadCount);
                this.commandArgs[this.commandIndex++] = "-show_format";
                this.commandArgs[this.commandIndex++] = "-show_streams";
                this.commandArgs[this.commandIndex++] = "-i";
                this.commandArgs[this.commandIndex++] = "file://parcelFd:" + parcelFd;
                if (this.transcodeBinder != null) {
                    this.transcodeBinder.setMediaInfoCallback(this);
                    this.transcodeBinder.doFFmpegProbe(this.commandArgs, this.commandIndex);
                }
            } catch (FileNotFoundException e6) {
                // A URI the content resolver cannot open ends with a toast and no probe. The crop
                // view has already been reset and shows the first frame.
                Toast.makeText(this, R.string.main_activity_open_video_failure_toast_text, 1).show();
            }
        }
    }

    /**
     * Asks only for the permissions not yet granted, and asks for location only while fewer than
     * three refusals are recorded. Before API 23 nothing is requested.
     */
    public void requestStoragePermissions() {
        this.permissionGranted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> permissionList = new ArrayList<>();
            if (checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != 0) {
                permissionList.add("android.permission.READ_EXTERNAL_STORAGE");
            }
            if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                permissionList.add("android.permission.WRITE_EXTERNAL_STORAGE");
            }
            if (checkSelfPermission("android.permission.READ_PHONE_STATE") != 0) {
                permissionList.add("android.permission.READ_PHONE_STATE");
            }
            if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != 0
                    && getSharedPreferences("CalviTecPreference", 0).getInt("locationPermissionTimes", 0) < 3) {
                permissionList.add("android.permission.ACCESS_FINE_LOCATION");
            }
            int size = permissionList.size();
            if (size > 0) {
                // Request code 1 is the one onRequestPermissionsResult handles.
                ActivityCompat.requestPermissions(this, permissionList.toArray(new String[size]), 1);
            }
        }
    }

    /**
     * The progress value becomes message.what. Values -100 and -200 are reserved in
     * progressHandler for the info dialog and for failure, and everything else is read as a
     * percentage.
     */
    @Override
    public void onProgress(int progress) {
        Log.v("CropActivity", "onListener progress is " + progress);
        this.progressHandler.sendEmptyMessage(progress);
    }

    /**
     * Runs on the thread that created the activity. -200 marks failure, -100 fills the info
     * dialog, and any other value is progress, where 100 or more means the transcode finished.
     */
    public Handler progressHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message message) {
            if (message.what == -200) {
                CropActivity.this.statusText.setText(R.string.crop_activity_transcode_failure_text);
                CropActivity.this.state = 102;
                File outFile = new File(CropActivity.this.outputPath);
                // A failed run may leave a zero-length output file. That file is deleted and a
                // media scan is started for its path. Non-empty partial output is kept.
                if (outFile.exists() && outFile.length() <= 0) {
                    outFile.delete();
                    MediaScanHelper scanHelper = new MediaScanHelper(CropActivity.this);
                    scanHelper.file = outFile;
                    scanHelper.mimeType = "video/*";
                    scanHelper.scannerConnection.connect();
                }
            } else if (message.what == -100) {
                // Reads the TextView fields set by the info button, so this branch expects the
                // info dialog to have been opened first.
                String fname = CropActivity.this.getString(R.string.video_info_popup_file_name_text) + FileUtil.getFileName(CropActivity.this.outputPath);
                CropActivity.this.fileNameText.setText(fname);
                File file = new File(CropActivity.this.outputPath);
                if (file.exists()) {
                    String fsize = CropActivity.this.getString(R.string.main_activity_filesize_text) + FileUtil.formatFileSize(file.length());
                    CropActivity.this.fileSizeText.setText(fsize);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String fdate = CropActivity.this.getString(R.string.video_info_popup_file_date_text) + format.format(new Date(file.lastModified()));
                    CropActivity.this.dateText.setText(fdate);
                }
                String fpath = CropActivity.this.getString(R.string.video_info_popup_file_path_text) + CropActivity.this.outputPath;
                CropActivity.this.pathText.setText(fpath);
                if (CropActivity.this.outputPath == null) {
                    Log.v("CropActivity", "getVidInfoDuration : mOutfilePath is null");
                } else {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    // Metadata is read through a descriptor from the canonical path.
                    // Try-with-resources closes the stream, and any IOException falls back to the
                    // last requested output size with no duration.
                    try (FileInputStream fis = new FileInputStream(new File(CropActivity.this.outputPath).getCanonicalPath())) {
                        if (fis.getFD() != null) {
                            mmr.setDataSource(fis.getFD());
                        } else {
                            mmr.setDataSource(CropActivity.this.outputPath);
                        }
                        // Keys 9, 18, 19 and 20 are MediaMetadataRetriever's duration, video
                        // width, video height and bitrate.
                        CropActivity.this.durationText = mmr.extractMetadata(9);
                        String widthStr = mmr.extractMetadata(18);
                        String heightStr = mmr.extractMetadata(19);
                        String bps = mmr.extractMetadata(20);
                        CropActivity.this.bitrate = mmr.extractMetadata(20);
                        mmr.release();
                        Log.v("CropActivity", "getVidInfoDuration 1 :" + widthStr + "," + heightStr + ", bps " + bps);
                        if (widthStr == null || heightStr == null) {
                            // If the metadata has no dimensions, or the file cannot be opened, the
                            // size last requested through CalviTec is shown instead.
                            CropActivity.this.videoWidth = CalviTec.outputWidth;
                            CropActivity.this.videoHeight = CalviTec.outputHeight;
                        } else {
                            CropActivity.this.videoWidth = Integer.parseInt(widthStr);
                            CropActivity.this.videoHeight = Integer.parseInt(heightStr);
                        }
                    } catch (IOException e) {
                        CropActivity.this.durationText = "";
                        CropActivity.this.videoWidth = CalviTec.outputWidth;
                        CropActivity.this.videoHeight = CalviTec.outputHeight;
                    }
                }
                String timeText;
                // Duration in milliseconds is reduced to h:m:s within one day. For example,
                // 3725500 ms gives 3725 s, shown as 01:02:05. Whole days are dropped, so 90000 s
                // shows as 01:00:00.
                if (CropActivity.this.durationText != null && CropActivity.this.durationText.length() > 0) {
                    int totalSeconds = Integer.parseInt(CropActivity.this.durationText) / 1000;
                    int daySeconds = totalSeconds % 86400;
                    long hours = daySeconds / 3600;
                    int hourSeconds = daySeconds % 3600;
                    long minutes = hourSeconds / 60;
                    int seconds = hourSeconds % 60;
                    timeText = String.format("%02d", Long.valueOf(hours)) + ":" + String.format("%02d", Long.valueOf(minutes)) + ":" + String.format("%02d", Integer.valueOf(seconds));
                } else {
                    timeText = "00:00:00";
                }
                CropActivity.this.durationText = CropActivity.this.getString(R.string.video_info_popup_duration_text) + timeText;
                CropActivity.this.durationView.setText(CropActivity.this.durationText);
                String fresolution = CropActivity.this.getString(R.string.video_info_popup_resolution_text) + CropActivity.this.videoWidth + "x" + CropActivity.this.videoHeight;
                CropActivity.this.resolutionText.setText(fresolution);
                // A file without bitrate metadata shows 0 bit/s.
                String fBps = CropActivity.this.getString(R.string.video_info_popup_bps_text) + String.format("%,d", CropActivity.this.bitrate == null ? 0 : Integer.parseInt(CropActivity.this.bitrate)) + " bit/s";
                CropActivity.this.bpsText.setText(fBps);
            } else {
                // Progress values outside 0 to 100 are passed to setProgress as they come. At 100
                // or more the bar is forced to 100.
                CropActivity.this.progressBar.setProgress(message.what);
                if (message.what >= 100) {
                    CropActivity.this.transcodeCancelled = false;
                    CropActivity.this.progressBar.setProgress(100);
                    CropActivity.this.state = 102;
                    CropActivity.this.statusText.setText(R.string.crop_activity_done_transcoding_text);
                    String absOutfilePath = CropActivity.this.outputPath;
                    // The media scan that registers the new file runs only for output outside app
                    // storage.
                    if (Build.VERSION.SDK_INT <= 29 || !CropActivity.this.useAppStorage) {
                        File outputFile = new File(absOutfilePath);
                        if (outputFile.exists()) {
                            MediaScanHelper scanHelper = new MediaScanHelper(CropActivity.this);
                            scanHelper.file = outputFile;
                            scanHelper.mimeType = "video/*";
                            scanHelper.scannerConnection.connect();
                        }
                    }
                    SharedPreferences sp = CropActivity.this.getSharedPreferences("CalviTecPreference", 0);
                    // Both preferences default to true: the phone vibrates for 1000 ms, and the
                    // screen stays on.
                    boolean needVibrator = sp.getBoolean("isVibrator", true);
                    boolean isKeepScreenOn = sp.getBoolean("isKeepScreenOn", true);
                    if (needVibrator) {
                        ((Vibrator) CropActivity.this.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
                    }
                    if (!isKeepScreenOn) {
                        // Set in onCreate. It is cleared after a
                        // finished transcode only when the isKeepScreenOn preference is off.
                        CropActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }
            return false;
        }
    });
    /**
     * Filled by the info button before each -100 message, and null until the info dialog has been
     * opened once.
     */
    public TextView fileNameText;
    public TextView fileSizeText;
    public TextView resolutionText;
    public TextView durationView;
    public TextView bpsText;
    public TextView dateText;
    public TextView pathText;

    /**
     * Probe results keyed by message.what, each carrying its text under "value". They update
     * fields on this activity and static fields on CalviTec.
     */
    public Handler messageHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message message) {
            String messageStr = message.getData().getString("value");
            switch (message.what) {
                // File type is taken from the current video path, not from the message text.
                case 11:
                    String type = FileUtil.getFileType(CropActivity.this.videoPath);
                    if (type != null && type.length() > 0) {
                        CalviTec.setFileType(type);
                    }
                    break;
                // The text must parse as an integer. A positive frame rate is what makes the
                // transcode button go on.
                case 12:
                    CropActivity.this.frameRate = Integer.parseInt(messageStr);
                    break;
                case 14:
                    if (messageStr != null && messageStr.length() > 0) {
                        long totalBytes = Long.parseLong(messageStr);
                        CalviTec.setFileSize(totalBytes);
                        String infoStr = CropActivity.this.getString(R.string.main_activity_filesize_text) + FileUtil.formatFileSize(totalBytes);
                        // The hash is the CRC32, as a decimal string, of the localized size label
                        // plus the formatted size. Files whose formatted sizes match therefore get
                        // the same output name suffix.
                        CRC32 crc = new CRC32();
                        crc.update(infoStr.getBytes());
                        CalviTec.fileHash = String.valueOf(crc.getValue());
                        // The output path can only be built once the hash exists, so it is rebuilt
                        // here and shown with the same prefix stripping as in onCreate.
                        CropActivity.this.outputPath = CropActivity.this.buildOutputPath(CropActivity.this.inputPath);
                        String rootDir = Environment.getExternalStorageDirectory().toString();
                        String ModiesPath = CropActivity.this.getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();
                        String displayPath = CropActivity.this.outputPath;
                        if (CropActivity.this.outputPath.contains(ModiesPath)) {
                            displayPath = CropActivity.this.outputPath.replace(ModiesPath, "");
                        } else if (CropActivity.this.outputPath.contains(rootDir)) {
                            displayPath = CropActivity.this.outputPath.replace(rootDir, "");
                        }
                        CropActivity.this.outputPathEdit.setText(displayPath);
                        // The note text replaces the status line only when a size message arrives.
                        if (CropActivity.this.statusText != null) {
                            CropActivity.this.statusText.setText(CropActivity.this.getString(R.string.crop_activity_do_transcode_note_text));
                            break;
                        }
                    }
                    break;
                // Sets the duration used to map the seek bar. An empty value leaves the previous
                // duration in place.
                case 17:
                    if (messageStr != null && messageStr.length() > 0) {
                        CropActivity.this.durationMs = Integer.parseInt(messageStr);
                        CalviTec.setDuration(CropActivity.this.durationMs);
                        Log.v("CropActivity", "mFFDurationInMs is " + CropActivity.this.durationMs);
                        break;
                    }
                    break;
                // Stream descriptions (20, 30, 33) are stored on CalviTec only when non-empty. An
                // empty message keeps the last value.
                case 20:
                    if (messageStr != null && messageStr.length() > 0) {
                        CalviTec.setVideoStreamInfo(messageStr);
                    }
                    break;
                case 21:
                    // If the probe reports no width, the retriever's width key (18) for the
                    // current video is used instead.
                    if (messageStr == null || messageStr.length() == 0) {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {
                            mmr.setDataSource(CropActivity.this.videoPath);
                            messageStr = mmr.extractMetadata(18);
                            mmr.release();
                        } catch (IllegalArgumentException | IOException e) {
                            Log.e("CropActivity", "handleMessage : 21 , mmr IllegalArgumentException" + e);
                        }
                    }
                    // The width text is kept because message 22 combines it with the height.
                    // Message 21 therefore has to arrive before 22 for the resolution string to
                    // match the video.
                    CropActivity.this.widthText = messageStr;
                    try {
                        // If the width cannot be parsed, CalviTec.videoWidth keeps its previous
                        // value.
                        CropActivity.this.width = Integer.parseInt(messageStr);
                        CalviTec.videoWidth = CropActivity.this.width;
                        break;
                    } catch (NumberFormatException e2) {
                        Log.e("CropActivity", "handleMessage : 21 , parseInt NumberFormatException" + e2);
                        break;
                    }
                // Height uses the same fallback, key 19. When a height text exists, the resolution
                // is stored as width x height, for example "1920x1080".
                case 22:
                    if (messageStr == null || messageStr.length() == 0) {
                        MediaMetadataRetriever mmr2 = new MediaMetadataRetriever();
                        try {
                            mmr2.setDataSource(CropActivity.this.videoPath);
                            messageStr = mmr2.extractMetadata(19);
                            mmr2.release();
                        } catch (IllegalArgumentException | IOException e3) {
                            Log.e("CropActivity", "handleMessage : 22 , mmr IllegalArgumentException" + e3);
                        }
                    }
                    try {
                        CropActivity.this.height = Integer.parseInt(messageStr);
                        CalviTec.videoHeight = CropActivity.this.height;
                    } catch (NumberFormatException e4) {
                        Log.e("CropActivity", "handleMessage : 22 , parseInt NumberFormatException" + e4);
                    }
                    if (messageStr != null && messageStr.length() > 0) {
                        CalviTec.setResolution(CropActivity.this.widthText + "x" + messageStr);
                    }
                    break;
                case 30:
                    if (messageStr != null && messageStr.length() > 0) {
                        CalviTec.setStreamInfo(messageStr);
                    }
                    break;
                case 33:
                    if (messageStr != null && messageStr.length() > 0) {
                        CalviTec.setExtraStreamInfo(messageStr);
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Wraps a probe result in a Message, with the type as what and the text under "value", so
     * messageHandler handles it on its own thread.
     */
    @Override
    public void onMessage(int type, String message) {
        Message end = new Message();
        end.what = type;
        Bundle data = new Bundle();
        data.putString("value", message);
        end.setData(data);
        this.messageHandler.sendMessage(end);
    }

    /**
     * Shows the frame at frameMs in the crop view. def true resets the crop frame, and def false
     * keeps the current one.
     */
    public final void showFrameAt(boolean def, long frameMs) {
        this.restoreCrop = def;
        // Captured before the bitmap changes so a seek can hand the same rectangle back to the
        // view.
        this.cropRect = this.cropView.getActualCropRect();
        // The runnable is built once and reads fields when it runs. If several posts queue up,
        // each draws the latest frameTimeMs.
        if (this.frameUpdater == null) {
            this.frameUpdater = new Runnable() {
                public void run() {
                    // Keep the current crop frame when only seeking within the same video
                    if (!CropActivity.this.restoreCrop) {
                        CropActivity.this.cropView.savedCropRect = CropActivity.this.cropRect;
                    }
                    // Option 2 is MediaMetadataRetriever.OPTION_CLOSEST, the frame nearest the
                    // time asked for. A null frame leaves the current bitmap in place.
                    Bitmap frame = CropActivity.this.frameRetriever.getFrameAtTime(CropActivity.this.frameTimeMs * 1000, 2);
                    if (frame != null) {
                        CropActivity.this.cropView.setImageBitmap(frame);
                        if (CropActivity.this.restoreCrop) {
                            CropActivity.this.cropView.setCropMode(CropImageView.CropMode.FREE);
                        }
                    }
                }
            };
        }
        this.frameTimeMs = frameMs;
        // Nothing is posted before the first successful load, because frameHandler is created in
        // loadVideoFromUri.
        if (!(this.frameHandler == null || this.frameUpdater == null)) {
            this.frameHandler.post(this.frameUpdater);
        }
    }

    /**
     * Receives the service's binder, which is cast straight to TranscodeBinderInterface, and loads
     * any video shared in before the binding finished.
     */
    public class TranscodeServiceConnection implements ServiceConnection {
        public TranscodeServiceConnection() {
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            CropActivity.this.transcodeBinder = (TranscodeBinderInterface) service;
            Log.v("CropActivity", "onServiceConnected , mTranscodeBinder is " + CropActivity.this.transcodeBinder);
            // The shared URI is loaded once and then cleared, so a later reconnect does not reload
            // it.
            if (CropActivity.this.pendingUri != null) {
                CropActivity cropActivity = CropActivity.this;
                cropActivity.loadVideoFromUri(cropActivity.pendingUri);
                CropActivity.this.pendingUri = null;
            }
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Asks whether to stop a running transcode. Cancel only closes the dialog.
     */
    public final void showCancelDialog() {
        CustomDialog builder = new CustomDialog(this);
        builder.show();
        final CustomDialog dialog = builder;
        TextView textView = dialog.findViewById(R.id.custom_dialog_title_text_view_id);
        TextView textView2 = dialog.findViewById(R.id.custom_dialog_message_text_view_id);
        Button cancelBtn = dialog.findViewById(R.id.custom_dialog_cancel_button_id);
        Button confirmBtn = dialog.findViewById(R.id.custom_dialog_confirm_button_id);
        textView.setText(getString(R.string.activity_dialog_alert_title));
        textView2.setText(getString(R.string.crop_activity_dialog_interrupt_transcode));
        cancelBtn.setText(getString(R.string.activity_dialog_cancel));
        confirmBtn.setText(getString(R.string.activity_dialog_confirm));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("CropActivity", "mDialogButtonCancel onClick");
                dialog.dismiss();
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("CropActivity", "mDialogButtonConfirm onClick");
                // Stops ffmpeg through the binder and marks the run cancelled. State stays at 101
                // here, and only progressHandler moves it to 102.
                if (CropActivity.this.transcodeBinder != null) {
                    CropActivity.this.transcodeBinder.exitFFmpegTranscode();
                    CropActivity.this.transcodeCancelled = true;
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Opens WebViewActivity with the help URI and title as extras.
     */
    public static void startHelpWebActivity(CropActivity cropActivity, String cs, String title) {
        Intent intent = new Intent(cropActivity, WebViewActivity.class);
        intent.setAction("android.intent.action.MAIN");
        intent.putExtra("HELP_URI", cs);
        intent.putExtra("HELP_TITLE", title);
        cropActivity.startActivity(intent);
    }


    /**
     * Only the picker's request code 31415 is handled. resultCode is not checked, and a null data
     * intent, as on cancel, is skipped.
     */
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Log.d("CropActivity", "requestCode is " + requestCode + ",resultCode is " + resultCode);
        if (requestCode == 31415 && data != null) {
            loadVideoFromUri(data.getData());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * While a transcode runs, back asks to cancel instead of finishing.
     */
    public void onBackPressed() {
        Log.v("CropActivity", "onBackPressed");
        if (this.state == 101) {
            showCancelDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Releases the service binding and the finish receiver registered in onCreate.
     */
    public void onDestroy() {
        super.onDestroy();
        if (this.serviceConnection != null) {
            unbindService(this.serviceConnection);
        }
        if (this.finishReceiver != null) {
            unregisterReceiver(this.finishReceiver);
        }
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // While a transcode runs, the service is moved to the foreground with this activity's
        // class as it goes to the background, so the work can continue.
        if (this.state == 101 && this.transcodeBinder != null) {
            this.transcodeBinder.startServiceForeground(CropActivity.class);
        }
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Moving back to the foreground takes the service out of foreground mode whether or not a
        // transcode is running.
        if (this.transcodeBinder != null) {
            this.transcodeBinder.stopServiceForeground();
        }
    }
}
