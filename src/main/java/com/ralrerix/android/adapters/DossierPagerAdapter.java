/*
 * Supplies a fixed number of tutorial pages, building a new TutorialPageFragment for each position
 * from the matching page of its own DossierModel.
 */
package com.ralrerix.android.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ralrerix.android.dossier.model.DossierModel;
import com.ralrerix.android.dossier.ui.fragment.TutorialPageFragment;

public class DossierPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
    DossierModel model = new DossierModel();
    /**
     * The page count comes from the constructor, not from the model.
     */
    int pageCount;

    public DossierPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    @Override
    public Fragment getItem(final int position) {
        return TutorialPageFragment.newInstance(model.getPage(position));
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
