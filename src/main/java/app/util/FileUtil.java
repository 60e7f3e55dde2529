/*
 * Static helpers for paths, sizes and the media store that the screens share. The path helpers
 * only split strings on the last slash and dot, without touching the disk.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public final class FileUtil {

    private FileUtil() {
    }

    /**
     * The extension without the dot: "/a/b.clip.mp4" gives "mp4". A name without one gives "".
     */
    public static String getFileType(String path) {
        // Working on the name keeps a dot in a folder from counting: "/a.b/c" gives "".
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The last path segment with its extension: "/a/b.mp4" gives "b.mp4".
     */
    public static String getFileName(String path) {
        // With no slash, lastIndexOf gives -1, so the whole string is the name: "b.mp4" gives
        // "b.mp4".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The last path segment without its extension: "/a/b.mp4" gives "b".
     */
    public static String getBaseName(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // A leading dot counts too: ".nomedia" gives "".
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Two decimals in the largest unit that is at least 1: 1572864 gives "1.50MB", 512 gives
     * "512B".
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024.0;
        int unit = 0;
        // The loop stops at TB, so larger sizes stay in TB: 2^50 bytes gives "1024.00TB", and 1024
        // gives "1.00KB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Formatting uses the default locale, so the decimal mark may be a comma.
        return String.format("%.2f", value) + units[unit];
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * Density-independent pixels to pixels on the system display, rounded.
     */
    public static int dpToPx(float dp) {
        // Reads the density from the system resources, so it needs no Context: at density 3, 12 dp
        // gives 36.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The "_data" column of the first row of that query, or null when the query has no row.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // try-with-resources closes the cursor on every path, including the early return.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws if the provider returns no _data column.
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        }
        return null;
    }

    /**
     * The file as a content URI of the app's FileProvider (declared in the manifest with
     * res/xml/file_paths.xml), which players and share targets can open once granted read access.
     */
    public static Uri getContentUri(Context context, File file) {
        return FileProvider.getUriForFile(context, "cn.calvitec.crop.fileprovider", file);
    }

    /**
     * Hands the path to the media scanner, which adds a new file to the media store and drops a
     * deleted one.
     */
    public static void updateMediaStore(Context context, String path) {
        // A null MIME type lets the scanner infer the type from the extension, and no completion
        // callback is given.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
