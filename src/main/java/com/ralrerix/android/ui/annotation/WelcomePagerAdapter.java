/*
 * Fixed three-page adapter for the welcome dialog's ViewPager, with the pages inflated once in the
 * constructor and reused. Tapping the first or second page advances the pager with animation. The
 * start button on the third page dismisses the dialog, first disabling the welcome page if its
 * checkbox is ticked. The page views themselves serve as page keys, so isViewFromObject compares
 * by identity and destroyItem removes the stored view.
 */
package com.ralrerix.android.ui.annotation;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;

import java.util.ArrayList;
import java.util.List;

public class WelcomePagerAdapter extends PagerAdapter {
    private AnnotationActivity activity;
    private Dialog dialog;
    private ViewPager pager;
    /**
     * The list order gives the pager positions, and the click handlers target positions 1 and 2.
     */
    private List<View> pages = new ArrayList<View>();

    public WelcomePagerAdapter(AnnotationActivity activity, ViewPager pager, Dialog dialog) {
        this.pager = pager;
        this.activity = activity;
        this.dialog = dialog;
        addPages();
    }

    private void addPages() {
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View page1 = inflater.inflate(LayoutRes.annotation_welcome_page1, null);
        page1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1, true);

            }
        });
        pages.add(page1);
        View page2 = inflater.inflate(LayoutRes.annotation_welcome_page2, null);
        page2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pager.setCurrentItem(2, true);

            }
        });
        pages.add(page2);
        final View page3 = inflater.inflate(LayoutRes.annotation_welcome_page3, null);
        page3.findViewById(ViewIds.button_start_annotation).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ticking the checkbox turns the welcome page off through the activity; either way
                // the dialog closes.
                CheckBox checkbox = (CheckBox) page3.findViewById(ViewIds.checkbox_show_welcome_page);
                if (checkbox.isChecked()) {
                    activity.disableWelcomePage();
                }
                dialog.dismiss();
            }
        });
        pages.add(page3);
    }

    @Override
    public int getCount() {
        return pages.size();
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The prebuilt view is added instead of inflating a new one, and destroyItem detaches it
        // again when the page leaves the pager.
        View view = pages.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pages.get(position));
    }

}
