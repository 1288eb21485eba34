/*
 * Runs a two-stage intro screen: a ViewPager of onboarding pages, then a ViewPager of library
 * tutorial pages, sharing one action button and one page indicator. The integer mode read from the
 * launching intent decides which pagers get adapters, which stage appears first, and whether
 * finishing opens the library activity or just closes. The button advances the flow: from
 * onboarding it either switches to the tutorial or opens the library, and from the tutorial it
 * opens the library or closes, each time recording in the background that the stage was shown. The
 * tutorialMode flag is the shared state that picks the current pager, so layout fixes and rotation
 * handling only touch the visible stage.
 */
package com.ralrerix.android.dossier.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralrerix.android.share.TutorialPrefs;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.RotationRestartActivity;
import com.ralrerix.android.ui.view.CirclePageIndicator;

/**
* Onboarding pages followed by the library tutorial pages.
*/
public class OnboardingGettingStartedActivity extends RotationRestartActivity {

    /**
     * The three tutorial arrays are parallel and indexed by page position; the tutorial page count
     * comes from the image array, so the title and description arrays must be at least as long.
     */
    private static final int[] tutorialImages = { DrawableIds.library_tutorial_favorite_img,
        DrawableIds.library_tutorial_group_img,
        DrawableIds.library_tutorial_drawer_img };

    private static final int[] tutorialTitles = { StringResourceIds.FAVORITES_CATEGORY_TITLE,
        StringResourceIds.MY_GROUPS_CATEGORY_TITLE,
        StringResourceIds.LIBRARY_TUTORIAL_TITLE_FOR_SIDEBAR_MENU };

    private static final int[] tutorialDescriptions = { StringResourceIds.LIBRARY_TUTORIAL_DESCRIPTION_FOR_FAVORITE,
        StringResourceIds.LIBRARY_TUTORIAL_DESCRIPTION_FOR_MY_GROUPS,
        StringResourceIds.LIBRARY_TUTORIAL_DESCRIPTION_FOR_SIDEBAR_MENU };

    /**
     * Parallel arrays for the onboarding pages, indexed by position in the same way as the
     * tutorial arrays; the onboarding page count is the length of the image array.
     */
    private static final int[] onboardingImages = { DrawableIds.tablet_onboard_pic1,
        DrawableIds.tablet_onboard_pic2,
        DrawableIds.tablet_onboard_pic3 };

    private static final int[] onboardingTitles = { StringResourceIds.ONBOARDING_PAGE_1_TITLE_NEW,
        StringResourceIds.ONBOARDING_PAGE_2_TITLE_NEW,
        StringResourceIds.ONBOARDING_PAGE_3_TITLE_NEW };

    private static final int[] onboardingDescriptions = { StringResourceIds.ONBOARDING_PAGE_1_SUBTITLE_NEW,
        StringResourceIds.ONBOARDING_PAGE_2_SUBTITLE_NEW,
        StringResourceIds.ONBOARDING_PAGE_3_SUBTITLE_NEW };

    private ViewPager onboardingViewPager;
    private ViewPager tutorialViewPager;
    private TextView getStartedButton;
    private CirclePageIndicator pageIndicator;
    // 0: onboarding then tutorial, 1: onboarding only, 2 and 3: tutorial only;
    // mode 3 closes without opening the library
    private int uiMode = 0;
    /**
     * Becomes true only in showTutorial and is never reset, so once the tutorial shows,
     * getCurrentPager returns the tutorial pager and adjustPageLayout does nothing.
     */
    private boolean tutorialMode = false;

    /**
     * Registered on both pagers, so positions here refer to whichever pager is current.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged (int state)
        {

        }

        @Override
        public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels)
        {

        }

        @Override
        public void onPageSelected (int position)
        {
            adjustPageLayout(position);

            //set tutorial last page according to the tab view mode.
            if (position == tutorialImages.length - 1 && tutorialMode)
            {
                // Fires when the tutorial reaches its last index (2 with three images), replacing
                // the skip label that showTutorial set.
                getStartedButton.setText(StringResourceIds.GOT_IT_IN_CAPITAL);
            }
        }
    };

    @Override
    public void onBackPressed ()
    {
        // The superclass call handles the back press first; the extra call then also finishes
        // every activity below this one in the same task affinity.
        super.onBackPressed();

        // except in mode 3, leave the whole task
        if (uiMode != 3)
        {
            finishAffinity();
        }
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Recomputes the onboarding image and title sizes and the indicator margin from the new
        // orientation, since they are derived from screen height rather than fixed resources.
        adjustPageLayout(getCurrentPager().getCurrentItem());
        updateIndicatorMargin();
        if (tutorialMode)
        {
            //for tutorial mode , we should adjust image weight in runtime.
            TypedValue value = new TypedValue();
            // The weight is stored as a float dimension resource, so it is read through a
            // TypedValue with references resolved instead of getDimension.
            getResources().getValue(DimenRes.library_tutorial_image_weight, value, true);
            float weight = value.getFloat();
            for (int i = 0; i < tutorialImages.length; i++)
            {
                // Pages are tagged with their boxed position in instantiateItem, so this finds
                // page i only while the pager keeps it attached; destroyed pages return null.
                View itemView = getCurrentPager().findViewWithTag(i);

                // the page may not be instantiated
                if (itemView != null)
                {
                    View imageView = itemView.findViewById(ViewIds.library_tutorial_image);
                    LinearLayout.LayoutParams imageLayoutParam = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    imageLayoutParam.weight = weight;
                    imageView.setLayoutParams(imageLayoutParam);
                }
            }
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.getting_started_onboarding);

        // Missing extra defaults to mode 0, the full onboarding-then-tutorial flow.
        uiMode = getIntent().getIntExtra(
                "extra_activity_ui_mode", 0);

        onboardingViewPager = (ViewPager) findViewById(ViewIds.on_board_view_pager);
        tutorialViewPager = (ViewPager) findViewById(ViewIds.tutorial_view_pager);
        getStartedButton = (TextView) findViewById(ViewIds.tv_get_started);
        pageIndicator = (CirclePageIndicator) findViewById(ViewIds.page_indicator);
        updateIndicatorMargin();

        // Modes 0 and 1 show onboarding first and set up the onboarding pager with its fullscreen
        // layout flags; in modes 2 and 3 that pager gets no adapter.
        if (uiMode == 0 || uiMode == 1) {
            // lay the onboarding pages out behind the status bar
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            OnboardingPagerAdapter onboardingPagerAdapter = new OnboardingPagerAdapter();
            onboardingViewPager.setAdapter(onboardingPagerAdapter);
            onboardingViewPager.addOnPageChangeListener(pageChangeListener);

            // Pages are usually not yet attached here, so this may find no view; instantiateItem
            // repeats the adjustment once each page exists.
            adjustPageLayout(getCurrentPager().getCurrentItem());
        }
        // Mode 1 never reaches the tutorial, so its tutorial pager is left without an adapter.
        if (uiMode == 0 || uiMode == 2 || uiMode == 3) {
            LibraryTutorialAdapter libraryTutorialAdapter = new LibraryTutorialAdapter();
            tutorialViewPager.setAdapter(libraryTutorialAdapter);
            tutorialViewPager.addOnPageChangeListener(pageChangeListener);
        }

        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view)
            {
                onGetStartedClicked();
            }
        });

        // Tutorial-only modes switch straight to the tutorial, which also binds the indicator to
        // the tutorial pager; otherwise the indicator starts on the onboarding pager.
        if (uiMode == 2 || uiMode == 3)
        {
            showTutorial();
        }
        else
        {
            pageIndicator.setViewPager(onboardingViewPager);
        }

    }

    /**
     * Disabling the button before finish keeps a second tap from running the flow again while the
     * activity is closing.
     */
    private void finishOnboarding ()
    {
        //in case of user click again.
        getStartedButton.setEnabled(false);

        finish();
    }

    /**
     * Picks the next step from tutorialMode and uiMode: for example mode 0 on onboarding shows the
     * tutorial, mode 1 opens the library, and in the tutorial mode 3 just closes while every other
     * mode opens the library.
     */
    private void onGetStartedClicked ()
    {
        if (tutorialMode)
        {
            if (uiMode != 3)
            {
                openLibrary();
            }
            else
            {
                finishOnboarding();
            }

            // The shown flag is written on TaskExecutor so preference storage does not run on the
            // UI thread; the navigation above does not wait for it.
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run ()
                {
                    TutorialPrefs.setLibraryTutorialShown(true);
                }
            });
        }
        else
        {
            // Only mode 0 has a tutorial stage after onboarding; mode 1 goes straight to the
            // library.
            if (uiMode == 0)
            {
                showTutorial();
            }
            else
            {
                openLibrary();
            }

            TaskExecutor.execute(new Runnable() {
                @Override
                public void run ()
                {
                    TutorialPrefs.setOnBoardingShown();
                }
            });
        }
    }

    /**
     * Reuses the launching intent so its extras are passed on to the library activity, only
     * changing the target class and adding a flag.
     */
    private void openLibrary ()
    {
        Intent intent = getIntent();
        intent.setClass(getApplicationContext(), DossierLibraryActivity.class);
        // With link drilling enabled an existing library activity is brought to the front;
        // otherwise the library is started with the new-task flag.
        intent.addFlags(LinkDrillManager.INSTANCE.isLinkDrillEnabled() ? Intent.FLAG_ACTIVITY_REORDER_TO_FRONT :
            Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
        finishOnboarding();
    }

    /**
     * Bottom margin is a share of screen height minus the navigation bar height; for example a
     * portrait height of 2000 px with a 120 px bar gives 200 - 120 = 80 px, and in landscape the
     * share is 9% instead of 10%.
     */
    private void updateIndicatorMargin ()
    {
        ViewGroup.MarginLayoutParams indicatorLayoutParam = (ViewGroup.MarginLayoutParams) pageIndicator.getLayoutParams();
        if (ScreenUtils.isLandscape(getApplicationContext()))
        {
            indicatorLayoutParam.bottomMargin = (int) (getScreenHeight() * 0.09f) - ScreenUtils.getNavigationBarHeight((Context) this);
        }
        else
        {
            indicatorLayoutParam.bottomMargin = (int) (getScreenHeight() * 0.1f) - ScreenUtils.getNavigationBarHeight((Context) this);
        }

        pageIndicator.setLayoutParams(indicatorLayoutParam);
    }

    /**
     * Switches the screen to the tutorial stage: restores normal system bars, recolors background,
     * button and indicator, and swaps which pager is visible.
     */
    private void showTutorial ()
    {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Must be set before the indicator is rebound and before later layout calls, since
        // getCurrentPager and adjustPageLayout read it.
        tutorialMode = true;
        findViewById(ViewIds.getting_started).setBackgroundColor(getResources().getColor(
                ColorRes.color_primary_popover));

        onboardingViewPager.setVisibility(View.GONE);
        tutorialViewPager.setVisibility(View.VISIBLE);

        getStartedButton.setBackgroundResource(DrawableIds.library_tutorial_action_btn_bg);
        getStartedButton.setTextColor(getResources().getColor(ColorRes.color_primary_popover));
        getStartedButton.setText(StringResourceIds.TUTORIALS_SKIP);

        // the indicator follows the tutorial pager from now on
        pageIndicator.setViewPager(tutorialViewPager);
        pageIndicator.setFillColor(getResources().getColor(ColorRes.color_primary_theme));
        pageIndicator.setPageColor(getResources().getColor(ColorRes.color_primary_theme_20percent));
    }

    /**
     * Chooses the pager by tutorialMode alone, so before showTutorial it returns the onboarding
     * pager even if that pager has no adapter.
     */
    private ViewPager getCurrentPager ()
    {
        return tutorialMode ? tutorialViewPager : onboardingViewPager;
    }

    /**
     * Returns the display height in pixels for the current orientation, which is why the margins
     * and sizes derived from it change after rotation.
     */
    public float getScreenHeight ()
    {
        Display mdisp = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        mdisp.getMetrics(metrics);

        return metrics.heightPixels;
    }

    /**
     * Sizes the onboarding page at the given position for the current orientation; it returns
     * early in tutorial mode, for a negative position, or silently when the page is not attached.
     */
    private void adjustPageLayout (int position)
    {
        if (tutorialMode || position < 0)
        {
            return;
        }

        View pageView = getCurrentPager().findViewWithTag(position);
        View imageWrapper = pageView != null ? pageView.findViewById(ViewIds.onboarding_image) : null;

        if (imageWrapper != null)
        {
            LinearLayout.LayoutParams imageLayoutParams = (LinearLayout.LayoutParams) imageWrapper.getLayoutParams();
            if (ScreenUtils.isLandscape(getApplicationContext()))
            {
                // In landscape the image gets fixed pixel sizes, for example a 800 px tall screen
                // gives a 480 px image and a 48 px top margin; in portrait the image keeps its own
                // height and only the top margin, 14% of the height, is set.
                imageLayoutParams.height = (int) (getScreenHeight() * 0.60f);
                imageLayoutParams.topMargin = (int) (getScreenHeight() * 0.06f);
            }
            else
            {
                imageLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		imageLayoutParams.topMargin = (int) (getScreenHeight() * 0.14f);
            }

            imageWrapper.setLayoutParams(imageLayoutParams);
        }

        View title = pageView != null ? pageView.findViewById(ViewIds.getting_started_title) : null;
        if (title != null)
        {
            ViewGroup.MarginLayoutParams titleLayoutParams = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
            if (ScreenUtils.isLandscape(getApplicationContext()))
            {
                // Title margins come from orientation-specific dimension resources rather than
                // from the screen height.
                titleLayoutParams.topMargin = (int) this.getApplicationContext().getResources().
                        getDimension(DimenRes.library_on_boarding_land_margin_top);
                titleLayoutParams.bottomMargin = (int) this.getApplicationContext().getResources().
                        getDimension(DimenRes.library_on_boarding_land_margin_bottom);
            }
            else
            {
                titleLayoutParams.topMargin = (int) this.getApplicationContext().getResources().
                        getDimension(DimenRes.library_on_boarding_port_margin_top);
                titleLayoutParams.bottomMargin = (int) this.getApplicationContext().getResources().
                        getDimension(DimenRes.library_on_boarding_port_margin_bottom);
            }

            title.setLayoutParams(titleLayoutParams);
        }

    }

    /**
     * Non-static because instantiateItem calls the activity's adjustPageLayout to size each page
     * once it is attached.
     */
    public class OnboardingPagerAdapter extends PagerAdapter
    {
        @Override
        public Object instantiateItem (ViewGroup container, int position)
        {
            View item = LayoutInflater.from(container.getContext()).inflate(LayoutRes.onboarding_getting_started_page,
                container, false);
            ImageView imageView = (ImageView) item.findViewById(ViewIds.onboarding_image);
            imageView.setImageResource(onboardingImages[position]);
            TextView title = (TextView) item.findViewById(ViewIds.getting_started_title);
            title.setText(onboardingTitles[position]);
            TextView description = (TextView) item.findViewById(ViewIds.getting_started_description);
            description.setText(onboardingDescriptions[position]);
            // The position tag is what findViewWithTag matches in adjustPageLayout and
            // onConfigurationChanged.
            item.setTag(position);
            container.addView(item);
            // Called after addView so that findViewWithTag can reach the new page through the
            // pager.
            adjustPageLayout(position);
            return item;
        }

        @Override
        public int getCount ()
        {
            // The page count comes from the image array; the title and description arrays are
            // indexed with the same positions.
            return onboardingImages.length;
        }

        @Override
        public void destroyItem (ViewGroup container, int position, Object object)
        {
            // Removing the view also removes its tag from lookups, so later layout passes skip
            // this page until it is created again.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject (View view, Object object)
        {
            // Each page key is the inflated view itself, as returned by instantiateItem.
            return view == object;
        }
    }

    /**
     * Static because it reads only the static tutorial arrays; the image weight for rotation is
     * applied from onConfigurationChanged, not here.
     */
    private static class LibraryTutorialAdapter extends PagerAdapter
    {
        @Override
        public Object instantiateItem (ViewGroup container, int position)
        {
            View item = LayoutInflater.from(container.getContext()).inflate(LayoutRes.library_tutorial_page_layout,
                container, false);
            ImageView imageView = (ImageView) item.findViewById(ViewIds.library_tutorial_image);
            imageView.setImageResource(tutorialImages[position]);
            TextView title = (TextView) item.findViewById(ViewIds.library_tutorial_title);
            title.setText(tutorialTitles[position]);
            TextView description = (TextView) item.findViewById(ViewIds.library_tutorial_description);
            description.setText(tutorialDescriptions[position]);
            // Tagged with its position so onConfigurationChanged can find the page and update its
            // image weight.
            item.setTag(position);

            container.addView(item);

            return item;
        }

        @Override
        public int getCount ()
        {
            // Tied to the tutorial image array length, which is also the value onPageSelected uses
            // to detect the last tutorial page.
            return tutorialImages.length;
        }

        @Override
        public void destroyItem (ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject (View view, Object object)
        {
            return view == object;
        }
    }
}
