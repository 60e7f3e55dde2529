/*
 * Scans one file into the media store through a scanner connection that this object owns and
 * listens on. file and mimeType must be set before connecting, since the connect callback reads
 * them.
 */
package app.crop.core.common;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Callers set file and mimeType, then connect scannerConnection: once connected, the file is
 * scanned, and the connection is closed when the scan completes.
 */
public class MediaScanHelper implements MediaScannerConnection.MediaScannerConnectionClient {
    public File file;
    public String mimeType;
    public MediaScannerConnection scannerConnection;
    private final Context context;

    public MediaScanHelper(Context context) {
        this.context = context;
        this.scannerConnection = new MediaScannerConnection(context, this);
    }

    @Override
    public void onMediaScannerConnected() {
        // The static scan gets this object as its listener, so its completion comes back to
        // onScanCompleted.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mimeType}, this);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Closing the held connection here ends the cycle that connecting started.
        scannerConnection.disconnect();
    }
}
