/*
 * Downloads one Dropbox file off the main thread into the public Downloads folder and reports
 * through Callback. onPreExecute and onPostExecute forward to the callback on the main thread,
 * while updateProgress is called from the worker thread during the copy. A caught failure is kept
 * in mException, so onPostExecute calls onError instead of onDownloadComplete.
 */
package com.caldarel.indian.livery.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads a Dropbox file into the public Downloads folder under its own name.
 */
public class DownloadFileTask extends AsyncTask<FileMetadata, Void, File> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
     */
    private Exception mException;

    public interface Callback {
        void onPreExecute();

        void updateProgress(long downloaded, long totalSize);

        void onDownloadComplete(File result);

        void onError(Exception e);
    }

    public DownloadFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        mCallback.onPreExecute();
    }

    @Override
    protected void onPostExecute(File result) {
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDownloadComplete(result);
        }
    }

    @Override
    protected File doInBackground(FileMetadata... params) {
        // Only the first argument is downloaded; any others are ignored.
        final FileMetadata metadata = params[0];
        try {
            // The request is answered before the file is opened, so a failed one leaves no file.
            DbxDownloader<FileMetadata> downloader = mDbxClient.files().download(metadata.getPathLower(), metadata.getRev());
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            path.mkdirs();
            // The file keeps its Dropbox name, so an earlier download of the same name is
            // overwritten.
            File file = new File(path, metadata.getName());
            // The stream is closed before the file is returned.
            try (OutputStream outputStream = new FileOutputStream(file)) {
                downloader.download(outputStream, new IOUtil.ProgressListener() {
                    @Override
                    public void onProgress(long bytesWritten) {
                        // bytesWritten counts the bytes so far; the total comes from the metadata
                        // passed in, not from the response.
                        mCallback.updateProgress(bytesWritten, metadata.getSize());
                    }
                });
            }
            return file;
        } catch (DbxException | IOException e) {
            mException = e;
        }
        return null;
    }
}
