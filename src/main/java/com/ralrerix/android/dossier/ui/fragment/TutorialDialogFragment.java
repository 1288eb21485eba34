/*
 * Non-cancelable dialog that pages through the tutorial in a ViewPager, with a row of dots marking
 * the current page and a button that reads skip or dismiss. The page count comes from a
 * DossierModel created in onCreate. onCreateView builds the pager, draws the dots for page 0 and
 * wires the button and a scaling page transformer. The page change listener redraws the dots and
 * relabels the button on each selection. onStart and configuration changes resize the window
 * against the display metrics.
 */
package com.ralrerix.android.dossier.ui.fragment;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.ralrerix.android.R;
import com.ralrerix.android.share.TutorialPrefs;
import com.ralrerix.android.adapters.DossierPagerAdapter;
import com.ralrerix.android.dossier.model.DossierModel;
import com.ralrerix.android.utils.StyleUtils;

public class TutorialDialogFragment extends DialogFragment
{
    DossierModel tutorialPages;
    private TextView[] dots;
    private LinearLayout dotsLayout;
    private TextView skipOrNextButton;

    /**
     * On each selection the dots are rebuilt around the new page, and the button reads as dismiss
     * on the last page and skip elsewhere.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageSelected(int i)
        {
            updateDots(i);

            if (i == (tutorialPages.getPageCount() - 1))
            {
                skipOrNextButton.setText(R.string.TUTORIALS_LIBRARY_DISMISS);
            }
            else
            {
                skipOrNextButton.setText(R.string.TUTORIALS_SKIP);
            }
        }

        @Override
        public void onPageScrolled(int i, float v, int i1)
        {

        }

        @Override
        public void onPageScrollStateChanged(int i)
        {

        }
    };

    private void configureWindow()
    {
        // Window sizing for the dialog
        Window window = getDialog().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // Example: 1080 x 1920 px at density 3 gives height 1344 (70% of 1920, under the 1536 px
        // cap) and width 792 (1080 minus 288 px of margin, under the 1842 px cap).
        int windowHeight = (int) (getDisplayMetrics().heightPixels * 0.7);
        int windowWidth = getDisplayMetrics().widthPixels - StyleUtils.roundDpToPx(96.0F, getActivity());

        int maxWindowHeight = StyleUtils.roundDpToPx(512.0F, getActivity());
        int maxWindowWidth = StyleUtils.roundDpToPx(614.0F, getActivity());

        if (windowWidth > maxWindowWidth)
        {
            windowWidth = maxWindowWidth;
        }

        if (windowHeight > maxWindowHeight)
        {
            windowHeight = maxWindowHeight;
        }
        window.setLayout(windowWidth, windowHeight);
    }

    private void updateDots(int activePageNum)
    {
        // Every call discards and recreates all dots, with inactive dots drawn at 30% alpha and
        // the active one at full; activePageNum must be below the page count.
        dots = new TextView[tutorialPages.getPageCount()];

        int colorsActive = getResources().getColor(R.color.color_primary_theme);
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++)
        {
            dots[i] = new TextView(getActivity());
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setPadding(0, dots[i].getPaddingTop(), (int) getResources().getDimension(R.dimen.dossier_tutorial_spacing_between_dots), dots[i].getPaddingBottom());
            dots[i].setTextColor(colorsActive);
            dots[i].setAlpha(.3f);

            dotsLayout.addView(dots[i]);
        }

        // With zero pages no dot exists, so highlighting is skipped.
        if (dots.length > 0)
        {
            dots[activePageNum].setAlpha(1);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        tutorialPages = new DossierModel();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is not shown as a dialog, and window sizing is
        // skipped then.
        if (dialog == null)
        {
            return;
        }
        configureWindow();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Resizing here recomputes the caps against the new display metrics, for example after
        // rotation.
        configureWindow();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
    {
        // requestFeature has to run before the window's content is set, hence before inflating;
        // setCancelable(false) stops back presses and outside touches from dismissing the dialog.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        View view = layoutInflater.inflate(R.layout.dossier_show_tutorials_dialog, viewGroup);

        final ViewPager viewPager = (ViewPager) view.findViewById(R.id.dossier_tutorials_viewpager);
        dotsLayout = (LinearLayout) view.findViewById(R.id.dossier_tutorials_layoutDots);

        final DossierPagerAdapter adapter = new DossierPagerAdapter(getChildFragmentManager(), tutorialPages.getPageCount());
        viewPager.setAdapter(adapter);
        // Dots for page 0 are drawn here because the change listener is added later and only fires
        // on later selections.
        this.updateDots(0);
        viewPager.setCurrentItem(0);

        skipOrNextButton = (TextView) view.findViewById(R.id.dossier_tutorials_skip_or_next);
        skipOrNextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getDialog().dismiss();
                if (viewPager.getCurrentItem() < adapter.getCount() - 1)
                {
                    // Skipped before reaching the last page
                    TutorialPrefs.setLibraryTutorialShown(true);
                }
            }
        });

        viewPager.addOnPageChangeListener(pageChangeListener);

        final float animationMinModifier = 0.5f;

        ViewPager.PageTransformer transformer = new ViewPager.PageTransformer()
        {
            @Override
            public void transformPage(View view, float v)
            {
                // Example: at offset 0 the scale is |0-1|/2+0.5 = 1.0, at ±0.5 it is 0.75, and at
                // ±1 it falls to 0.5, so neighbouring pages shrink toward half size.
                float scale = Math.abs(Math.abs(v) - 1f);
                scale /= 2f;
                scale += animationMinModifier;
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        };
        viewPager.setPageTransformer(false, transformer);

        return view;
    }

    public DisplayMetrics getDisplayMetrics()
    {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }
}
