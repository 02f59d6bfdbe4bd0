/*
 * Shows an entry screen whose two buttons each open a file-browsing activity, one for liveries and
 * one for horns. The livery button reads a stored flag: if it is false, it opens the browser at
 * "/livery_updated"; otherwise it opens the intro screen. Either way it then asks for
 * external-storage write permission through Dexter and only logs the outcome. The horn button
 * writes its own flag as false and always opens the browser at "/horns".
 */
package com.caldarel.indian.livery;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.caldarel.indian.livery.utils.SharedPrefsUtils;

public class EntryActivity extends Activity {


    private final String TAG = EntryActivity.class.getSimpleName();


    /**
     * Preference key read with a default of true, so while nothing has stored false, the livery
     * button leads to the intro screen.
     */
    private final String SHOW_INTRO_LIVERY = "is_first_time_livery";

    /**
     * Key that this activity only writes and never reads.
     */
    private final String SHOW_INTRO_HORN = "is_first_time_horn";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_selector);

        findViewById(R.id.btn_liveries).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // With no key stored yet, the default true makes the condition false and takes the
                // intro branch.
                if (!SharedPrefsUtils.getBooleanPreference(getApplicationContext(), SHOW_INTRO_LIVERY, true)) {
                    SharedPrefsUtils.setBooleanPreference(getApplicationContext(), SHOW_INTRO_LIVERY, false);
                    startActivity(FilesActivity.getIntent(getApplicationContext(), "/livery_updated"));
                } else {//init for first time
                    Intent mainIntent = new Intent(EntryActivity.this, IntroActivity.class);
                    // The string "livery" is the only data passed to the intro screen.
                    mainIntent.putExtra("EXTRA_INTRO", "livery");
                    startActivity(mainIntent);
                }

                // Runs on every tap after either activity has been started, so the permission
                // dialog can appear over the newly launched screen.
                Dexter.withActivity(EntryActivity.this)
                        .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new PermissionListener() {
                            @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                                Log.i(TAG, "Granted");

                            }

                            @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                                Log.i(TAG, "Denied");
                            }

                            @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                Log.i(TAG, "Rationale");
                                // Continuing lets the system dialog appear without any rationale
                                // UI of our own.
                                token.continuePermissionRequest();
                            }


                        })
                        .check();

            }
        });

        findViewById(R.id.btn_horns).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stored on every tap, just before the horn browser opens.
                SharedPrefsUtils.setBooleanPreference(getApplicationContext(), SHOW_INTRO_HORN, false);
                startActivity(FilesActivity.getIntent(getApplicationContext(), "/horns"));

            }
        });


    }

}
