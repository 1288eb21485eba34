package com.ralrerix.android.dossier.ui.view;

import com.ralrerix.android.adapters.DossierRecommendationsAdapter;

import java.util.Date;

public class PlaceholderChecker implements DossierRecommendationsAdapter.OnDossierClickListener {
    static {
        new Date();
    }

    public boolean isAvailable() {
        throw null;
    }
}
