/*
 * Starts the app's launcher activity under Robolectric, with the Dropbox client pointed at
 * LocalDropboxServer serving the stubs/dropbox folder, and prints its visible view tree. print
 * walks views depth-first, indenting two spaces per level and adding each TextView's text in
 * quotes. Nothing is asserted; the test passes unless starting or printing throws.
 */
package com.caldarel.indian.livery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldarel.indian.livery.stubs.LocalDropboxServer;
import com.caldarel.indian.livery.utils.DropboxClientFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // stubs/dropbox is relative to the working directory the test runs in.
        DropboxClientFactory.init(context.getString(R.string.dropbox_access_token), new LocalDropboxServer(new File("stubs/dropbox")));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            // Skipping a view also skips everything inside it, so INVISIBLE and GONE subtrees are
            // left out.
            return;
        }
        System.out.println(indent + view.getClass().getSimpleName() + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
