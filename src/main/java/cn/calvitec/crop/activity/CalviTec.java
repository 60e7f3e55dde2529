/*
 * Holds the running Application object and static fields that the screens read and write about the
 * current input and output. onCreate stores the instance before any activity starts. The setters
 * only assign, so values last until changed or until the process ends. prepare creates the output
 * folder under the external storage root.
 */
package cn.calvitec.crop.activity;

import android.app.Application;
import android.os.Environment;

import java.io.File;

/**
 * The application. It holds what is known of the current input and output for the screens.
 */
public class CalviTec extends Application {
    public static CalviTec instance;
    public static String inputFilePath;
    public static String fileHash;
    public static int videoWidth;
    public static int videoHeight;
    public static int outputWidth;
    public static int outputHeight;
    public static String fileType;
    public static long fileSize;
    public static int duration;
    public static String resolution;
    public static String videoStreamInfo;
    public static String streamInfo;
    public static String extraStreamInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so code without a Context can reach the application.
        instance = this;
    }

    public static void setFileType(String type) {
        fileType = type;
    }

    public static void setFileSize(long size) {
        fileSize = size;
    }

    public static void setDuration(int durationMs) {
        duration = durationMs;
    }

    public static void setResolution(String text) {
        resolution = text;
    }

    public static void setVideoStreamInfo(String info) {
        videoStreamInfo = info;
    }

    public static void setStreamInfo(String info) {
        streamInfo = info;
    }

    public static void setExtraStreamInfo(String info) {
        extraStreamInfo = info;
    }

    /**
     * Makes sure the public output folder cn.calvitec/cropvout exists.
     */
    public static void prepare() {
        // mkdirs also creates missing parents and returns false when the folder already exists;
        // that result is ignored.
        new File(Environment.getExternalStorageDirectory(), "cn.calvitec/cropvout").mkdirs();
    }
}
