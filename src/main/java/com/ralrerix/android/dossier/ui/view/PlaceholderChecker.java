/*
 * Listens for dossier clicks from the recommendations adapter, and its click handler takes no
 * action on the selected item or position.
 */
package com.ralrerix.android.dossier.ui.view;

import com.ralrerix.android.adapters.DossierRecommendationsAdapter;
import com.ralrerix.android.dossier.model.DossierItem;

import java.util.Date;

public class PlaceholderChecker implements DossierRecommendationsAdapter.OnDossierClickListener {
    static {
        new Date();
    }

    public boolean isAvailable() {
        throw null;
    }

    public void close() {
        throw null;
    }

    @Override
    public void onItemClick(DossierItem selectDossier, int position) {
    }
}
