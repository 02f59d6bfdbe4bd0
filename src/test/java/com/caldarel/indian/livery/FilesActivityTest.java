/*
 * Robolectric tests of the file browser against LocalDropboxServer, which answers the Dropbox
 * SDK's requests from a temporary folder holding /horns with one 64x40 PNG and an empty Sleeper
 * folder. Each test opens the browser through the entry screen's horns button, so the path comes
 * from the app itself, then idles the main looper to deliver the listing. Downloads are checked by
 * the bytes written to the Downloads folder, the SweetAlert dialogs shown, toasts and MobileAds
 * log lines, and Dexter permission requests are answered by hand through answerDexter.
 */
package com.caldarel.indian.livery;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldarel.indian.livery.stubs.LocalDropboxServer;
import com.caldarel.indian.livery.utils.DropboxClientFactory;
import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The file browser, opened by the horns button on a folder that the Dropbox stand-in serves.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesActivityTest {

    private static final String ERROR = "An error has occurred! Please try again!";

    /**
     * A new root folder for each test, deleted after it, so files from one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder dropbox = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Where DownloadFileTask writes the PNG: the public Downloads folder plus the file's Dropbox
     * name.
     */
    private final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Volvo-B9R_01.png");
    private File horns;
    private File livery;

    @Before
    public void serveDropbox() throws IOException {
        horns = dropbox.newFolder("horns");
        livery = new File(horns, "Volvo-B9R_01.png");
        ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "png", livery);
        new File(horns, "Sleeper").mkdir();
        // The two-argument init replaces any client left from an earlier test; FilesActivity's
        // one-argument init then keeps this one.
        DropboxClientFactory.init("token", new LocalDropboxServer(dropbox.getRoot()));
        // The app's AsyncTasks run at once; their results still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void browserListsFolderWithTitlesThumbnailsAndFolderRow() throws Exception {
        RecyclerView list = openHorns();

        // Entries come sorted by name from the server, so the Sleeper folder is row 0 and the PNG
        // row 1.
        assertEquals(2, list.getChildCount());
        View folder = list.getChildAt(0);
        assertEquals("Sleeper", text(folder));
        assertEquals(View.GONE, folder.findViewById(R.id.btn_download).getVisibility());
        assertEquals(0xFF3F51B5, ((ColorDrawable) folder.getBackground()).getColor());
        assertEquals("VOLVO B9R", text(list.getChildAt(1)));
        ImageView thumbnail = list.getChildAt(1).findViewById(R.id.image);
        // Clearing the image and binding row 1 again starts a fresh thumbnail fetch whose result
        // the test can watch.
        thumbnail.setImageDrawable(null);
        FilesAdapter adapter = (FilesAdapter) list.getAdapter();
        list.getAdapter().bindViewHolder(list.getChildViewHolder(list.getChildAt(1)), 1);
        adapter.threadPool.shutdown();
        // Shutting the pool and waiting up to five seconds makes sure the fetch has finished
        // before the looper is idled.
        assertTrue(adapter.threadPool.awaitTermination(5, SECONDS));
        // Fetched on the pool, set on the main thread.
        assertNull(thumbnail.getDrawable());
        idleMainLooper();
        // The 64x40 image scaled to fit Dropbox's 32x32 thumbnail.
        Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        // The server scales by min(1, 32/64, 32/40) = 0.5, so 64x40 becomes 32x20.
        assertEquals("32x20", bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void missingFolderShowsToastAndEmptyList() {
        // Renaming the folder makes list_folder on /horns answer 409 path/not_found, which reaches
        // onPostExecute as a DbxException.
        assertTrue(horns.renameTo(new File(dropbox.getRoot(), "elsewhere")));
        RecyclerView list = openHorns();

        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void folderClickOpensBrowserOnThatFolder() throws IOException {
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(horns, "Sleeper/Volvo-9600_Sleeper.png"));
        openHorns().getChildAt(0).performClick();

        Intent next = shadowOf(app).getNextStartedActivity();
        // The row's lower-case path is passed on; the server still finds the Sleeper folder
        // because it matches names without regard to case.
        assertEquals("/horns/sleeper", next.getStringExtra(FilesActivity.EXTRA_PATH));
        RecyclerView sleeper = Robolectric.buildActivity(FilesActivity.class, next).setup().get().findViewById(R.id.files_list);
        idleMainLooper();
        assertEquals(1, sleeper.getChildCount());
        assertEquals("VOLVO 9600 SLEEPER.PNG", text(sleeper.getChildAt(0)));
    }

    @Test
    public void fileRowClickHighlightsThatRowAloneAndRequestsAd() {
        RecyclerView list = openHorns();
        list.getChildAt(1).performClick();
        idleMainLooper();

        // Row 0 loses the highlight it had after listing, so only one row is highlighted at a
        // time.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        assertEquals(0xFF3F51B5, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        // The ad request is shown by the MobileAds no-fill log line; a row click alone writes no
        // file.
        assertTrue(adLogged("No fill for rewarded video"));
        assertFalse(saved.exists());
    }

    @Test
    public void permissionResultReachesAdapter() throws Exception {
        RecyclerView list = openHorns();
        ((FilesActivity) list.getContext()).onRequestPermissionsResult(FilesActivity.FileAction.DOWNLOAD.getCode(),
                new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        // permissionGranted is private, so it is read by reflection; code 0 is DOWNLOAD.
        Field granted = FilesAdapter.class.getDeclaredField("permissionGranted");
        granted.setAccessible(true);
        assertTrue(granted.getBoolean(list.getAdapter()));
    }

    @Test
    public void downloadWithPermissionSavesFileAndRequestsInterstitial() throws IOException {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        clickDownload(openHorns());
        idleMainLooper();

        assertArrayEquals(Files.readAllBytes(livery.toPath()), Files.readAllBytes(saved.toPath()));
        // Two dialogs per download, progress then success; later tests count downloads by this.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(SweetAlertDialog.PROGRESS_TYPE, ((SweetAlertDialog) ShadowDialog.getShownDialogs().get(0)).getAlertType());
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, ((SweetAlertDialog) ShadowDialog.getShownDialogs().get(1)).getAlertType());
        assertEquals("Livery downloaded to: " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertTrue(adLogged("No fill for interstitial"));
    }

    @Test
    public void downloadWithoutPermissionAsksDexterAndSavesOnce() {
        clickDownload(openHorns());
        idleMainLooper();
        // The file is written right after the click, before the Dexter request is answered.
        assertTrue(saved.exists());

        answerDexter(PackageManager.PERMISSION_GRANTED);
        // Still two dialogs after the grant arrives, so granting does not start a second download.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void fileThatServerNoLongerHasEndsInErrorToast() throws IOException {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        RecyclerView list = openHorns();
        // Deleted after listing, so the row exists but files/download answers 409 and no file is
        // opened.
        Files.delete(livery.toPath());
        clickDownload(list);
        idleMainLooper();

        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
        assertFalse(saved.exists());
    }

    @Test
    public void rewardedAndCompletedCallbacksEachStartDownloadOnce() {
        RecyclerView list = openHorns();
        FilesAdapter.MetadataViewHolder holder = (FilesAdapter.MetadataViewHolder) list.getChildViewHolder(list.getChildAt(1));

        clickDownload(list);
        // onRewarded is called by hand with a null reward item.
        holder.onRewarded(null);
        answerDexter(PackageManager.PERMISSION_DENIED);
        // delete() returning true proves the first round wrote the file, and clears it for the
        // second round.
        assertTrue(saved.delete());
        clickDownload(list);
        holder.onRewardedVideoCompleted();
        answerDexter(PackageManager.PERMISSION_DENIED);
        assertTrue(saved.exists());
        // Two dialogs for each of the two rounds, so each callback led to exactly one download,
        // even with storage denied.
        assertEquals(4, ShadowDialog.getShownDialogs().size());
    }

    private RecyclerView openHorns() {
        EntryActivity entry = Robolectric.setupActivity(EntryActivity.class);
        entry.findViewById(R.id.btn_horns).performClick();
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Delivers the listing, whose result the AsyncTask posts to the main looper.
        idleMainLooper();
        return files.findViewById(R.id.files_list);
    }

    private static void clickDownload(RecyclerView list) {
        list.getChildAt(1).findViewById(R.id.btn_download).performClick();
    }

    private void answerDexter(int result) {
        Intent dexter = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        // DexterActivity asks with request code 42, so its answer uses the same code; idling then
        // delivers whatever the result posts to the main thread.
        Robolectric.buildActivity(DexterActivity.class, dexter).setup().get()
                .onRequestPermissionsResult(42, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{result});
        idleMainLooper();
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.text)).getText().toString();
    }

    private static boolean adLogged(String start) {
        // ShadowLog keeps every logged line, so this matches any MobileAds message starting with
        // the given text.
        return ShadowLog.getLogsForTag("MobileAds").stream().anyMatch(item -> item.msg.startsWith(start));
    }
}
