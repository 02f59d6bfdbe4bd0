/*
 * Robolectric tests of the entry screen and the intro screens it leads to. Each test reads the
 * activities it caused to start, in order, through nextStarted, and drives IntroActivity through
 * its slides with slidesShown and button, which find views by their text. The first-time flags are
 * read back with SharedPrefsUtils to show which intros are marked done; Robolectric gives each
 * test a fresh application, so every test starts as a new install.
 */
package com.caldarel.indian.livery;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;

import com.caldarel.indian.livery.utils.SharedPrefsUtils;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The entry screen's buttons and the intros they lead to.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appStartsAtEntryScreenWithBothButtons() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so its layout and buttons
        // exist.
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, launch).setup().get();

        assertEquals(EntryActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("Liveries", ((Button) entry.findViewById(R.id.btn_liveries)).getText().toString());
        assertEquals("Horns", ((Button) entry.findViewById(R.id.btn_horns)).getText().toString());
    }

    @Test
    public void liveriesOnFreshInstallOpensLiveryIntroAndAsksForStorage() {
        // Denied before: Dexter gets past the rationale and asks.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        EntryActivity entry = Robolectric.setupActivity(EntryActivity.class);
        entry.findViewById(R.id.btn_liveries).performClick();

        // Without the permission, Dexter's activity is started before the intro, so the queue
        // yields it first.
        Intent dexter = nextStarted();
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        Intent intro = nextStarted();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals("livery", intro.getStringExtra("EXTRA_INTRO"));
        DexterActivity asking = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        // DexterActivity's request is recorded with code 42; the same code is used to answer it
        // below.
        assertEquals(42, shadowOf(asking).getLastRequestedPermission().requestCode);
        // Denied: only logged.
        asking.onRequestPermissionsResult(42, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});

        // The denial does not stop the livery intro, which still shows six slides.
        assertEquals(6, slidesShown(Robolectric.buildActivity(IntroActivity.class, intro).setup().get()));
    }

    @Test
    public void liveriesOpenBrowserOnceLiveryIntroIsDone() {
        // With storage already granted no Dexter activity starts, so the first started activity is
        // the intro.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        EntryActivity entry = Robolectric.setupActivity(EntryActivity.class);
        entry.findViewById(R.id.btn_liveries).performClick();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, nextStarted()).setup().get();
        slidesShown(intro);
        button(intro, "Done").performClick();

        assertTrue(intro.isFinishing());
        assertFalse(SharedPrefsUtils.getBooleanPreference(app, "is_first_time_livery", true));
        // Done both stores the flag as false and starts the browser, so the second click below
        // skips the intro.
        assertEquals("/livery_updated", nextStarted().getStringExtra(FilesActivity.EXTRA_PATH));

        entry.findViewById(R.id.btn_liveries).performClick();
        Intent files = nextStarted();
        assertEquals(FilesActivity.class.getName(), files.getComponent().getClassName());
        assertEquals("/livery_updated", files.getStringExtra(FilesActivity.EXTRA_PATH));
        // Null means nothing else was started: neither the intro nor a permission request on the
        // second click.
        assertNull(nextStarted());
    }

    @Test
    public void hornsStoreTheirFlagAndOpenBrowserWithoutIntro() {
        EntryActivity entry = Robolectric.setupActivity(EntryActivity.class);
        // Horns go through no intro and no storage request here; the first click already marks the
        // horn flag done.
        entry.findViewById(R.id.btn_horns).performClick();

        Intent files = nextStarted();
        assertEquals(FilesActivity.class.getName(), files.getComponent().getClassName());
        assertEquals("/horns", files.getStringExtra(FilesActivity.EXTRA_PATH));
        assertFalse(SharedPrefsUtils.getBooleanPreference(app, "is_first_time_horn", true));
        assertNull(nextStarted());
    }

    @Test
    public void hornsIntroHasTwoSlidesAndDoneOpensHorns() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class,
                new Intent(app, IntroActivity.class).putExtra("EXTRA_INTRO", "horns")).setup().get();
        assertEquals(2, slidesShown(intro));
        button(intro, "Done").performClick();

        assertTrue(intro.isFinishing());
        assertFalse(SharedPrefsUtils.getBooleanPreference(app, "is_first_time_horn", true));
        assertEquals("/horns", nextStarted().getStringExtra(FilesActivity.EXTRA_PATH));
    }

    @Test
    public void introForAnyOtherValueHasNoSlides() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class,
                new Intent(app, IntroActivity.class).putExtra("EXTRA_INTRO", "other")).setup().get();
        // An unknown EXTRA_INTRO value adds no slide fragments and shows no Next button, so the
        // count stays 0.
        assertEquals(0, slidesShown(intro));
    }

    private Intent nextStarted() {
        // Pops the oldest started activity not yet read; null once all have been read.
        return shadowOf(app).getNextStartedActivity();
    }

    // Counts the slides, clicking Next up to the last.
    private static int slidesShown(IntroActivity intro) {
        // Starts from the fragments attached after setup and adds one per Next click; the loop
        // ends when no visible view holds the text Next.
        int slides = intro.getSupportFragmentManager().getFragments().size();
        for (View next; (next = button(intro, "Next")) != null; slides++) {
            next.performClick();
        }
        return slides;
    }

    private static View button(Activity intro, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text containing the given string without regard to case and
        // skips children that are not visible, so a hidden Next button is not found.
        intro.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }
}
