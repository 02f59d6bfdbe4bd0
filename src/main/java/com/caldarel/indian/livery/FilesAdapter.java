/*
 * Lists the entries of a Dropbox folder in a RecyclerView and fetches a small thumbnail for each
 * file on a thread pool. It also lets the user download a file once storage permission is held.
 * Row clicks go out through Callback. The download button stores the chosen file in mSelectedFile.
 * performAction then consumes it from whichever path reaches it first: permission already held, a
 * Dexter grant, or a rewarded-ad event. downloadFile hands the file to DownloadFileTask and drives
 * one shared progress dialog from its callbacks. selectedPos marks the highlighted row, and both
 * binding and clicks read and write it.
 */
package com.caldarel.indian.livery;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.caldarel.indian.livery.FilesActivity.FileAction;
import com.caldarel.indian.livery.utils.DownloadFileTask;
import com.caldarel.indian.livery.utils.DropboxClientFactory;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Adapter and activity are linked both ways: the constructor registers this adapter as the
 * activity's PermissionCallback, and holders call into the activity for UI-thread work, dialogs
 * and ads.
 */
public class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.MetadataViewHolder> implements FilesActivity.PermissionCallback {

    private static final String TAG = FilesAdapter.class.getSimpleName();
    /**
     * Receives every row click; for the download button it is notified before the download starts.
     */
    private final Callback mCallback;
    private Context context;
    /**
     * Used to walk the currently attached rows when a row click clears the old highlight.
     */
    private RecyclerView mRecyclerView;
    /**
     * Adapter position of the highlighted row; it starts at 0, so the first row is highlighted
     * before any click.
     */
    private int selectedPos = 0;
    /**
     * Null until setFiles is called, which getItemCount treats as an empty list.
     */
    private List<Metadata> mFiles;
    /**
     * Fixed pool of 50 threads. Each bind of a file row submits one thumbnail fetch. FilesActivity
     * shuts it down at destroy.
     */
    ExecutorService threadPool = Executors.newFixedThreadPool(50);
    /**
     * Shared by all holders: each holder constructor replaces it and makes itself the listener, so
     * the most recently created holder receives the ad events.
     */
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Progress dialog of the current download, created in onPreExecute and dismissed on completion
     * or error; one field serves every download.
     */
    private SweetAlertDialog pDialog;

    /**
     * File waiting to be downloaded; the download button sets it and performAction clears it, so
     * later triggers for the same selection find it null and do nothing.
     */
    private FileMetadata mSelectedFile;
    private FilesActivity activity;
    /**
     * Last result passed to grantPermission.
     */
    private boolean permissionGranted;
    private boolean mRewardedVideoAdLoaded = false;

    /**
     * Registers with filesActivity right away, so a permission result from the activity reaches
     * grantPermission even before any files are set.
     */
    public FilesAdapter(Context context, Callback listener, RecyclerView recyclerView, FilesActivity filesActivity) {
        mCallback = listener;
        this.context = context;
        mRecyclerView = recyclerView;
        this.activity = filesActivity;
        filesActivity.setPermissionCallback(this);

    }

    public void setFiles(List<Metadata> files) {
        // Copies into an unmodifiable list, so later changes to the caller's list do not show
        // until setFiles is called again; a null argument throws from the ArrayList constructor.
        mFiles = Collections.unmodifiableList(new ArrayList<>(files));
        notifyDataSetChanged();
    }

    @Override
    public void grantPermission(boolean result, FilesActivity.FileAction action) {
        // Only the result is stored; the action argument is not used.
        this.permissionGranted = result;
    }

    @Override
    public MetadataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without attaching, leaving the RecyclerView to add the row itself.
        View view = inflater.inflate(R.layout.livery_list_item, parent, false);
        return new MetadataViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so RecyclerView only reuses a holder for the type
        // it was created with and never shares holders between positions.
        return position;
    }

    @Override
    public void onViewRecycled(MetadataViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(MetadataViewHolder holder, int position) {
        holder.bind(mFiles.get(position));
        // The background is set on every bind so that only the row at selectedPos carries the
        // primary color.
        if (selectedPos == position) {
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the hash of the lower-case path, so an entry keeps its id across
        // setFiles calls while its path is unchanged.
        return mFiles.get(position).getPathLower().hashCode();
    }

    @Override
    public int getItemCount() {
        return mFiles == null ? 0 : mFiles.size();
    }

    /**
     * This adapter passes false for useLowRes on every file click.
     */
    public interface Callback {
        void onFileClicked(FileMetadata file, boolean useLowRes);

        void onFolderClicked(FolderMetadata folder);
    }

    /**
     * One row, which is also the listener for the shared rewarded ad; its clicks set the
     * adapter-wide selection and pending download.
     */
    public class MetadataViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RewardedVideoAdListener {

        private final ImageView mImageView;
        private final TextView mTextView;

        private Metadata mItem;
        private Button mDownloadButton;
        private Toast toast;

        @Override
        public void onRewardedVideoAdLoaded() {
            Log.i(TAG, "onRewardedVideoAdLoaded");
            // Sets the adapter-wide flag and shows the ad at once, provided the shared instance
            // reports it is loaded.
            mRewardedVideoAdLoaded = true;
            if (mRewardedVideoAd.isLoaded()) {
                mRewardedVideoAd.show();
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {
            Log.i(TAG, "onRewardedVideoAdOpened()");
        }

        @Override
        public void onRewardedVideoStarted() {
            Log.i(TAG, "onRewardedVideoAdStarted()");
        }

        @Override
        public void onRewardedVideoAdClosed() {
            Log.i(TAG, "onRewardedVideoAdClosed()");

        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            Log.i("Ads", "onRewarded()");
            // Posted to the UI thread because downloadFile creates dialogs on the activity.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    performAction(FileAction.DOWNLOAD);
                }
            });

        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            Log.i("Ads", "onRewardedVideoAdLeftApplication()");

        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            Log.i("Ads", "onRewardedVideoAdFailedToLoad()");
            // When no ad can be loaded, the activity falls back to an interstitial and the pending
            // download still runs.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.loadInterstitialAd();
                    performAction(FileAction.DOWNLOAD);
                }
            });


        }

        @Override
        public void onRewardedVideoCompleted() {
            // Runs on the calling thread; if an earlier callback already consumed mSelectedFile,
            // this only logs that no file is selected.
            performAction(FileAction.DOWNLOAD);
        }

        /**
         * The download button and the whole row share this holder as click listener, and onClick
         * tells them apart by view id.
         */
        public MetadataViewHolder(View itemView) {
            super(itemView);

            mImageView = itemView.findViewById(R.id.image);
            mTextView = itemView.findViewById(R.id.text);
            mTextView.setSelected(true);
            mDownloadButton = itemView.findViewById(R.id.btn_download);
            mDownloadButton.setOnClickListener(this);

            // An empty Toast, used only so onDownloadComplete can cancel it.
            toast = new Toast(context);

            itemView.setOnClickListener(this);
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
            mRewardedVideoAd.setRewardedVideoAdListener(this);
        }

        /**
         * Files get a cleaned display name and a thumbnail fetched off the UI thread. Folders get
         * the folder icon and lose the download button. Other Metadata types leave the row
         * untouched.
         */
        public void bind(Metadata item) {
            if (item instanceof FileMetadata) {

                mItem = item;
                // Example: bus-livery_01.png becomes bus livery_01.png, then bus livery_.png, then
                // bus livery .png, and after dropping " .png" and upper-casing, BUS LIVERY. Every
                // 01 in the name is removed, not only a trailing one.
                String name = mItem.getName().replaceAll("-", " ");
                if (name.contains("01")) {
                    name = name.replace("01", "");
                }
                name = name.replaceAll("_", " ").replace(" .png", "").toUpperCase().trim();
                mTextView.setText(name);
                // The pool thread fetches the thumbnail and posts the bitmap back to this holder's
                // image view.
                FilesAdapter.this.threadPool.submit(new ThumbnailRunnable((FileMetadata) item, mImageView));
            } else if (item instanceof FolderMetadata) {
                mImageView.setImageResource(R.drawable.ic_folder_black_24dp);
                mDownloadButton.setVisibility(View.GONE);
                mItem = item;
                String name = mItem.getName();
                mTextView.setText(name);
            }

        }

        @Override
        public void onClick(View v) {
            Log.i(TAG, "onClick");
            // Selection is recorded before dispatch for folders and files alike, whichever view
            // was clicked.
            selectedPos = getAdapterPosition();
            if (mItem instanceof FolderMetadata) {
                mCallback.onFolderClicked((FolderMetadata) mItem);
            } else {
                switch (v.getId()) {
                    case R.id.btn_download:
                        mDownloadButton = (Button) v;
                        // The callback hears about the click first; mSelectedFile is then set so
                        // that performAction, from any path below or an ad callback, knows what to
                        // download.
                        mCallback.onFileClicked((FileMetadata) mItem, false);
                        mSelectedFile = (FileMetadata) mItem;
                        // With permission already held the download starts at once; otherwise
                        // Dexter asks for WRITE_EXTERNAL_STORAGE and the download starts only on
                        // grant.
                        if (hasPermissionsForAction(FilesActivity.FileAction.DOWNLOAD)) {
                            performAction(FileAction.DOWNLOAD);
                        } else {
                            Dexter.withActivity(activity)
                                    .withPermission(WRITE_EXTERNAL_STORAGE)
                                    .withListener(new PermissionListener() {
                                        @Override
                                        public void onPermissionGranted(PermissionGrantedResponse response) {
                                            Log.i(TAG, "Granted");
                                            performAction(FileAction.DOWNLOAD);
                                        }

                                        // Denial only logs; the rationale asks again. mSelectedFile
                                        // stays set until the next performAction.
                                        @Override
                                        public void onPermissionDenied(PermissionDeniedResponse response) {
                                            Log.i(TAG, "Denied");
                                        }

                                        @Override
                                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                            Log.i(TAG, "Rationale");
                                            // Continuing the token lets the system permission
                                            // dialog show, instead of leaving the request pending.
                                            token.continuePermissionRequest();
                                        }
                                    }).check();
                        }
                        break;
                    default:
                        // Row click: clears the background of every attached row, not only the
                        // previous selection, then highlights the clicked view.
                        int size = mRecyclerView.getChildCount();

                        for (int i = 0; i < size; i++) {
                            RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                        }
                        v.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                        selectedPos = getAdapterPosition();
                        if (mItem instanceof FolderMetadata) {
                            mCallback.onFolderClicked((FolderMetadata) mItem);
                        } else if (mItem instanceof FileMetadata) {
                            mCallback.onFileClicked((FileMetadata) mItem, false);
                        }
                        break;
                }
            }
        }

        /**
         * Returns false at the first denied permission of the action; an action with no
         * permissions counts as allowed.
         */
        private boolean hasPermissionsForAction(FilesActivity.FileAction action) {
            for (String permission : action.getPermissions()) {
                int result = ContextCompat.checkSelfPermission(activity, permission);
                if (result == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Because mSelectedFile is consumed here, the several triggers (direct, permission grant,
         * ad events) download one selection at most once.
         */
        private void performAction(FileAction action) {
            switch (action) {
                case DOWNLOAD:
                    if (mSelectedFile != null) {
                        downloadFile(mSelectedFile);
                        mSelectedFile = null;
                    } else {
                        Log.e(TAG, "No file selected to download.");
                    }
                    break;
                default:
                    Log.e(TAG, "Can't perform unhandled file action: " + action);
            }
        }

        public class ThumbnailRunnable implements Runnable {
            ImageView view;
            FileMetadata item;

            public ThumbnailRunnable(FileMetadata item, ImageView view) {
                this.view = view;
                this.item = item;
            }

            @Override
            public void run() {
                final String SCHEME = "dropbox";
                final String HOST = "dropbox";
                // Only getPath of this Uri reaches the request; the scheme and host are not sent.
                Uri uri = new Uri.Builder()
                        .scheme(SCHEME)
                        .authority(HOST)
                        .path(item.getPathLower())
                        .build();
                DbxClientV2 dbxClient = DropboxClientFactory.getClient();
                try {
                    // Requests a 32x32 JPEG thumbnail; the network call blocks this pool thread
                    // until it returns.
                    DbxDownloader<FileMetadata> downloader = dbxClient.files()
                            .getThumbnailBuilder(uri.getPath())
                            .withFormat(ThumbnailFormat.JPEG)
                            .withSize(ThumbnailSize.W32H32)
                            .start();
                    InputStream is = downloader.getInputStream();
                    // Decoded before close, since closing the downloader ends the stream. If
                    // decoding fails the bitmap is null and the image view is cleared.
                    final Bitmap bitmap = BitmapFactory.decodeStream(is);
                    downloader.close();
                    // Views may only be touched on the UI thread, so the bitmap is set there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                } catch (DbxException e) {
                    // On a Dropbox error the row keeps whatever image it had.
                    e.printStackTrace();
                }
            }
        }

        /**
         * Starts DownloadFileTask for one file; the callbacks below report progress and the result
         * with dialogs and toasts on the activity.
         */
        private void downloadFile(FileMetadata file) {
            new DownloadFileTask(context, DropboxClientFactory.getClient(), new DownloadFileTask.Callback() {
                @Override
                public void updateProgress(final long downloaded, final long totalSize) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Percent of bytes received is only logged; for example, 512 of 2048
                            // gives 25.0. With float division, a totalSize of 0 gives Infinity or
                            // NaN instead of an exception.
                            float percent = (downloaded / (float) totalSize) * 100;
                            Log.i(TAG, "updateProgress" + percent);
                        }
                    });

                }

                @Override
                public void onPreExecute() {
                    // Not cancelable, so the dialog stays up until onDownloadComplete or onError
                    // dismisses it.
                    pDialog = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE);
                    pDialog.getProgressHelper().setBarColor(activity.getResources().getColor(R.color.blue_btn_bg_color));
                    pDialog.setTitleText("Downloading!!");
                    pDialog.setCancelable(false);
                    pDialog.show();
                }

                @Override
                public void onDownloadComplete(File result) {
                    // The null and showing checks skip a dialog that was never created or is
                    // already gone.
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismissWithAnimation();
                    }

                    // The success dialog is a separate instance that shows the saved path.
                    new SweetAlertDialog(activity, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText("Success!")
                            .setContentText("Downloaded to: " + result.getAbsolutePath())
                            .show();
                    pDialog.setTitleText("Downloaded to: " + result.getAbsolutePath());
                    // Cancels the holder's own toast before showing the long toast with the path.
                    toast.cancel();
                    Toast.makeText(context, "Livery downloaded to: " + result.getAbsolutePath(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onError(Exception e) {
                    // mSelectedFile was already cleared by performAction, so retrying after an
                    // error needs another tap of the download button.
                    Log.e(TAG, "Failed to download file.", e);
                    Toast.makeText(context,
                            "An error has occurred! Please try again!",
                            Toast.LENGTH_SHORT)
                            .show();
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismissWithAnimation();
                    }
                }
            }).execute(file);
        }
    }
}
