/*
 * Shows a swipeable set of photos, one PhotoFragment per image path, starting at a chosen position
 * and tracked by a circle page indicator. onCreate reads the path list, caption list and start
 * position from the intent and builds the pager adapter; onConfigurationChanged rebuilds the
 * adapter while keeping the current page.
 */
package com.ralrerix.android.ui.activity;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.fragment.PhotoFragment;
import com.ralrerix.android.ui.view.CirclePageIndicator;

import java.util.ArrayList;

public class PhotoViewerActivity extends MstrActivity {

    private ArrayList<String> imagePaths;
    private ArrayList<String> imageDescs;
    private PagerAdapter pagerAdapter;
    private ViewPager pager;
    private int selectedPosition;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Assign a new adapter to the pager and keep the current page.
        int currentItem = pager.getCurrentItem();
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(currentItem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.photo_viewer);

        imagePaths = getIntent().getStringArrayListExtra("com.ralrerix.android.webapp.ImagePath");
        imageDescs = getIntent().getStringArrayListExtra("com.ralrerix.android.webapp.ImageDesc");
        // Without a position extra the viewer starts at the first photo.
        selectedPosition = getIntent().getIntExtra("com.ralrerix.android.webapp.SelectedPosition", 0);

        pager = (ViewPager) findViewById(ViewIds.pager);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        pager.setCurrentItem(selectedPosition);
        CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(ViewIds.indicator);
        circleIndicator.setViewPager(pager);
    }

    @Override
    protected boolean shouldShowOfflineIndicator() {
        return false;
    }

    private class PhotoPagerAdapter extends FragmentPagerAdapter {
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Captions are matched to photos by index; a photo past the end of the caption list
            // gets an empty caption. The page count comes from the path list alone.
            return PhotoFragment.newInstance(
                imagePaths.get(position),
                (position < imageDescs.size()) ? imageDescs.get(position) : "");
        }

        @Override
        public int getCount() {
            return imagePaths.size();
        }
    }

}
