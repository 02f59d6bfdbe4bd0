/*
 * Shows the entries of one Dropbox folder, whose path arrives in the EXTRA_PATH extra, in a
 * RecyclerView fed by FilesAdapter. onCreate lists the folder on an AsyncTask, then hands the
 * entries to the adapter on the main thread or shows a toast on failure. A folder row opens a new
 * FilesActivity on that folder's lower-case path, and a file row asks for a rewarded ad.
 * Permission results are turned from request codes back into FileActions and passed to the
 * registered PermissionCallback, so that callback must be set before any result arrives.
 */
package com.caldarel.indian.livery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Toast;

import com.caldarel.indian.livery.utils.DropboxClientFactory;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Lists one Dropbox folder; each file row can be downloaded.
 */
public class FilesActivity extends Activity {

    private static final String TAG = FilesActivity.class.getSimpleName();

    /**
     * Intent key for the folder to list, a Dropbox path in the form listFolder takes, such as
     * "/horns".
     */
    public static final String EXTRA_PATH = "FilesActivity_Path";

    // Placeholders: the app's own ad unit ids go here.
    private static final String REWARDED_AD_UNIT_ID = "REWARDED_AD_UNIT_ID";
    private static final String INTERSTITIAL_AD_UNIT_ID = "INTERSTITIAL_AD_UNIT_ID";

    private FilesAdapter mFilesAdapter;
    private PermissionCallback mPermissionCallback;
    private InterstitialAd mInterstitialAd;

    /**
     * Static overload beside Activity's own getIntent(); the no-argument getIntent() call in
     * onCreate reads back the extra put here.
     */
    public static Intent getIntent(Context context, String path) {
        Intent filesIntent = new Intent(context, FilesActivity.class);
        filesIntent.putExtra(EXTRA_PATH, path);
        return filesIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);

        RecyclerView recyclerView = findViewById(R.id.files_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // An anonymous callback: FilesAdapter already implements a type nested in this class, so
        // this class can't implement one nested in FilesAdapter.
        mFilesAdapter = new FilesAdapter(this, new FilesAdapter.Callback() {
            @Override
            public void onFolderClicked(FolderMetadata folder) {
                // getPathLower gives the path in lower case, e.g. "/horns/sleeper" for the Sleeper
                // folder, which Dropbox matches without regard to case. Each folder opens a new
                // activity, so Back returns to the parent listing.
                startActivity(getIntent(FilesActivity.this, folder.getPathLower()));
            }

            /**
             * Asks for the rewarded ad; the adapter's rows hear how it ends.
             */
            @Override
            public void onFileClicked(FileMetadata file, boolean useLowRes) {
                MobileAds.getRewardedVideoAdInstance(FilesActivity.this).loadAd(REWARDED_AD_UNIT_ID, new AdRequest.Builder().build());
            }
        }, recyclerView, this);
        recyclerView.setAdapter(mFilesAdapter);

        // The one-argument init builds a client only when none exists, so a client already set up
        // on another transport, as the tests do, is kept.
        DropboxClientFactory.init(getString(R.string.dropbox_access_token));
        new AsyncTask<String, Void, ListFolderResult>() {
            // doInBackground cannot throw the checked DbxException, so the failure is kept here
            // for onPostExecute, which runs on the main thread after it.
            private DbxException mException;

            @Override
            protected ListFolderResult doInBackground(String... params) {
                try {
                    return DropboxClientFactory.getClient().files().listFolder(params[0]);
                } catch (DbxException e) {
                    mException = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ListFolderResult result) {
                // A failure leaves result null, so the error test must come first; the adapter
                // then gets no entries.
                if (mException != null) {
                    Log.e(TAG, "Failed to list folder.", mException);
                    Toast.makeText(FilesActivity.this, "An error has occurred! Please try again!", Toast.LENGTH_SHORT).show();
                } else {
                    mFilesAdapter.setFiles(result.getEntries());
                }
            }
        }.execute(getIntent().getStringExtra(EXTRA_PATH));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the adapter's thread pool from taking new work; shutdown still lets tasks already
        // submitted run to the end.
        mFilesAdapter.threadPool.shutdown();
    }

    /**
     * A new ad is built on every call and shown from onAdLoaded, so it appears only once loading
     * succeeds; the tests see this request follow a finished download.
     */
    public void loadInterstitialAd() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(INTERSTITIAL_AD_UNIT_ID);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mInterstitialAd.show();
            }
        });
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void setPermissionCallback(PermissionCallback permissionCallback) {
        mPermissionCallback = permissionCallback;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each FileAction asks for one permission.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // A request code of 0 maps to DOWNLOAD; the callback is used without a null check, so it
        // must be registered before this runs.
        mPermissionCallback.grantPermission(granted, FileAction.fromCode(requestCode));
    }

    public interface PermissionCallback {
        void grantPermission(boolean result, FileAction action);
    }

    /**
     * Each action lists the runtime permissions it needs.
     */
    public enum FileAction {
        DOWNLOAD(WRITE_EXTERNAL_STORAGE),
        UPLOAD(READ_EXTERNAL_STORAGE);

        /**
         * Permissions to ask for this action, e.g. DOWNLOAD needs WRITE_EXTERNAL_STORAGE;
         * getPermissions returns this array itself.
         */
        private final String[] permissions;

        FileAction(String... permissions) {
            this.permissions = permissions;
        }

        /**
         * The code is the ordinal, so reordering the constants changes every code.
         */
        public int getCode() {
            return ordinal();
        }

        public String[] getPermissions() {
            return permissions;
        }

        /**
         * Cached because values() returns a new array on every call.
         */
        private static final FileAction[] values = values();

        public static FileAction fromCode(int code) {
            // Valid codes run from 0 to values.length - 1; anything else throws.
            if (code < 0 || code >= values.length) {
                throw new IllegalArgumentException("Invalid FileAction code: " + code);
            }
            return values[code];
        }
    }
}
