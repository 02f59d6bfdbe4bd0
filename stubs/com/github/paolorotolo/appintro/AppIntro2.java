/*
 * Stand-in for AppIntro's AppIntro2 (the AppIntro served here lacks the slide API that the app
 * calls): an activity that shows the added slides one at a time, with a button bar. It has no skip
 * button (the app turns it off), and the vibration and zoom animation settings change nothing.
 */
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro2 extends FragmentActivity {

    private final List<Fragment> slides = new ArrayList<>();
    private int current = -1;
    private FrameLayout container;
    private LinearLayout bar;
    private Button nextButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        container = new FrameLayout(this);
        container.setId(View.generateViewId());
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        bar = new LinearLayout(this);
        nextButton = new Button(this);
        nextButton.setText("Done");
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slides advance only through this button: unlike the library's pager, there is no
                // swiping between slides and no way back to an earlier one.
                if (current + 1 < slides.size()) {
                    showSlide(current + 1);
                } else {
                    onDonePressed(currentSlide());
                }
            }
        });
        bar.addView(nextButton);
        root.addView(bar);
        setContentView(root);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (current < 0 && !slides.isEmpty()) {
            showSlide(0);
        }
    }

    private void showSlide(int position) {
        Fragment oldSlide = currentSlide();
        current = position;
        getSupportFragmentManager().beginTransaction().replace(container.getId(), slides.get(position)).commitNow();
        nextButton.setText(current + 1 < slides.size() ? "Next" : "Done");
        onSlideChanged(oldSlide, currentSlide());
    }

    private Fragment currentSlide() {
        return current < 0 ? null : slides.get(current);
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
    }

    public void setBarColor(int color) {
        bar.setBackgroundColor(color);
    }

    public void showSkipButton(boolean showButton) {
    }

    public void setProgressButtonEnabled(boolean progressButtonEnabled) {
        nextButton.setVisibility(progressButtonEnabled ? View.VISIBLE : View.GONE);
    }

    public void setVibrate(boolean vibrate) {
    }

    public void setVibrateIntensity(int intensity) {
    }

    public void setZoomAnimation() {
    }

    /**
     * Nothing in this stub ever calls this, since it shows no skip button.
     */
    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
    }
}
