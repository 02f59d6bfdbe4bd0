/*
 * Shows a first-run tutorial whose slides depend on the EXTRA_INTRO string. "livery" gives a
 * banner and five livery steps, while "horns" gives a banner and one horn step. When the user
 * presses Done, the matching first-time preference is set to false and FilesActivity opens on the
 * matching folder path. Any other string adds no slides, and Done then does nothing beyond the
 * base class.
 */
package com.caldarel.indian.livery;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;
import com.caldarel.indian.livery.utils.SharedPrefsUtils;

public class IntroActivity extends AppIntro2 {

    /**
     * Read once in onCreate and compared again in onDonePressed to choose the preference key and
     * path.
     */
    private String introType;
    /**
     * Preference key set to false when the livery tutorial is finished.
     */
    private final String SHOW_INTRO_LIVERY = "is_first_time_livery";
    /**
     * Preference key set to false when the horn tutorial is finished.
     */
    private final String SHOW_INTRO_HORN = "is_first_time_horn";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null && getIntent().hasExtra("EXTRA_INTRO")) {
            introType = getIntent().getStringExtra("EXTRA_INTRO");
            // Livery tutorial: a transparent banner slide with the ad notice, then five steps on
            // the primary color.
            if (introType.equals("livery")) {
                SliderPage banner = new SliderPage();
                banner.setTitle("Welcome to Indian Livery");
                banner.setDescription("We will be showing Ads before all the downloads! Please support the developer!");
                banner.setImageDrawable(R.drawable.new_banner);
                banner.setBgColor(Color.TRANSPARENT);
                addSlide(AppIntroFragment.newInstance(banner));
                addSlide(AppIntroFragment.newInstance("Applying Livery Tutorial", "Click on Garage", R.drawable.click_on_garage, getResources().getColor(R.color.colorPrimary)));
                addSlide(AppIntroFragment.newInstance("Applying Livery Tutorial", "Click on Browse Livery", R.drawable.browse_livery, getResources().getColor(R.color.colorPrimary)));
                addSlide(AppIntroFragment.newInstance("Applying Livery Tutorial", "Select the livery", R.drawable.bussid_browser, getResources().getColor(R.color.colorPrimary)));
                addSlide(AppIntroFragment.newInstance("Applying Livery Tutorial", "Make sure to select Use High and click on Apply button", R.drawable.high_res, getResources().getColor(R.color.colorPrimary)));
                addSlide(AppIntroFragment.newInstance("Applying Livery Tutorial", "Click on Apply \n Enjoy!!!", R.drawable.final_apply, getResources().getColor(R.color.colorPrimary)));
            } else if (introType.equals("horns")) {
                SliderPage banner = new SliderPage();
                banner.setTitle("Welcome to Indian Livery");
                banner.setImageDrawable(R.drawable.new_banner);
                banner.setBgColor(Color.TRANSPARENT);
                addSlide(AppIntroFragment.newInstance(banner));
                addSlide(AppIntroFragment.newInstance("Applying Horn Tutorial", "Click on Garage", R.drawable.click_on_garage, getResources().getColor(R.color.colorPrimary)));
            }
        }

        // Override bar/separator color.
        setBarColor(getResources().getColor(R.color.colorPrimary));

        // Hide Skip button.
        showSkipButton(false);
        setProgressButtonEnabled(true);
        setVibrate(false);
        setVibrateIntensity(30);
        setZoomAnimation();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // finish runs before startActivity so the intro leaves the back stack; the preference is
        // cleared first so the next check of that key reads false.
        if (introType.equals("livery")) {
            SharedPrefsUtils.setBooleanPreference(getApplicationContext(), SHOW_INTRO_LIVERY, false);
            finish();
            startActivity(FilesActivity.getIntent(getApplicationContext(), "/livery_updated"));
        } else if (introType.equals("horns")) {
            SharedPrefsUtils.setBooleanPreference(getApplicationContext(), SHOW_INTRO_HORN, false);
            finish();
            startActivity(FilesActivity.getIntent(getApplicationContext(), "/horns"));
        }
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);

    }
}
